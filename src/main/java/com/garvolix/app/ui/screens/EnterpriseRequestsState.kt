/*
 * Holds one immutable snapshot of the enterprise requests screen: two lists of
 * EnterpriseRequestView, the active tab, separate errors for each list and the form, a
 * conversation of RequestRecord entries, and structured form fields. Every field has a default, so
 * EnterpriseRequestsState() is a complete starting state with loading true and tab "create".
 */
package com.garvolix.app.ui.screens

import com.garvolix.app.data.EnterpriseRequestView

/**
 * Numeric inputs such as days, amountYuan, termDays and docCount are stored as raw String text, so
 * any parsing or validation happens outside this class. A null selected means no request is chosen
 * for detail.
 */
data class EnterpriseRequestsState(
    // 加载与提示
    val loading: Boolean = true,
    val mine: List<EnterpriseRequestView> = emptyList(),
    val todo: List<EnterpriseRequestView> = emptyList(),
    val tab: String = "create",
    /** mine/todo 的独立错误。 */
    val mineError: String? = null,
    val todoError: String? = null,
    /** 表单专属错误。 */
    val formError: String? = null,
    val error: String? = null,
    val message: String? = null,
    val busy: Boolean = false,

    // 发起新申请 · 对话
    val appType: String = "leave",
    val speaker: String = "我",
    val counterpart: String = "",
    val input: String = "",
    val records: List<RequestRecord> = emptyList(),
    val organizing: Boolean = false,

    // 发起新申请 · 结构化表单
    val title: String = "",
    val titleEdited: Boolean = false,
    val days: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val amountYuan: String = "",
    val detail: String = "",
    val poNumber: String = "",
    val termDays: String = "",
    val docCount: String = "",
    val fileType: String = "",
    val sealType: String = "",
    val note: String = "",

    // 详情
    val decideNote: String = "",
    val selected: EnterpriseRequestView? = null,
)
