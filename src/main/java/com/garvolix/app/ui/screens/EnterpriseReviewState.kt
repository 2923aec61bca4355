package com.garvolix.app.ui.screens

import com.garvolix.app.data.CertAppealView
import com.garvolix.app.data.CertMaterialView
import com.garvolix.app.data.EnterpriseMeResponse

/**
 * 企业审核页状态：资料列表、申诉列表、上传 / 删除 / 预览目标、声明确认与提交、申诉输入及提示信息。
 */
data class EnterpriseReviewState(
    val loading: Boolean = true,
    val me: EnterpriseMeResponse? = null,
    val materials: List<CertMaterialView> = emptyList(),
    val materialsError: String? = null,
    val appeals: List<CertAppealView> = emptyList(),
    val uploading: Boolean = false,
    val uploadKind: String = "business_license",
    val deleteTarget: CertMaterialView? = null,
    val previewTarget: CertMaterialView? = null,
    val declarationAccepted: Boolean = false,
    val submitting: Boolean = false,
    val appealReason: String = "",
    val appealBusy: Boolean = false,
    val actionError: String? = null,
    val message: String? = null,
)
