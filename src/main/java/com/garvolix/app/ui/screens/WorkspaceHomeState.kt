package com.garvolix.app.ui.screens

import com.garvolix.app.data.Agreement

/** 首页列表视图状态。 */
data class WorkspaceHomeState(
    val loading: Boolean = true,
    val items: List<Agreement> = emptyList(),
    val query: String = "",
    val filter: String = "all",
    val error: String? = null,
    val unauthorized: Boolean = false,
)
