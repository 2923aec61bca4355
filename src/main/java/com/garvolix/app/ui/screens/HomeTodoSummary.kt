package com.garvolix.app.ui.screens

/** ホーム画面のtodo集計。未処理件数の合計と、有効な項目・空の項目を保持する。 */
data class HomeTodoSummary(
    val totalPending: Int,
    val activeItems: List<HomeTodoItem>,
    val emptyItems: List<HomeTodoItem>,
)
