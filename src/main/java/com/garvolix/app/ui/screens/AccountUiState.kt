package com.garvolix.app.ui.screens

/** 账号设置页 UI 状态：导出 / 注销都有「进行中」「结果」「错误」三态。 */
data class AccountUiState(
    val exporting: Boolean = false,
    val deleting: Boolean = false,
    val error: String? = null,
    /** 导出得到的 JSON 文本。 */
    val exported: String? = null,
    /** 注销成功后置 true。 */
    val deleted: Boolean = false,
)
