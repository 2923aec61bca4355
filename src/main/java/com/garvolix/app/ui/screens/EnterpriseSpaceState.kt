package com.garvolix.app.ui.screens

import com.garvolix.app.data.Agreement
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo

/**
 * 企业空间状态：企业资料加载情况、当前企业与成员信息、当前角色以及协议列表。
 */
data class EnterpriseSpaceState(
    val loading: Boolean = true,
    val profileLoaded: Boolean = false,
    val profileError: String? = null,
    val enterprise: EnterpriseEntity? = null,
    val enterpriseMember: EnterpriseMemberInfo? = null,
    val activeRole: String = "business",
    val items: List<Agreement> = emptyList(),
    val error: String? = null,
)
