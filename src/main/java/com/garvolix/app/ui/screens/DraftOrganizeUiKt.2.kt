package com.garvolix.app.ui.screens

import com.garvolix.app.data.SourceKind
import com.garvolix.app.data.SourceTag

// Builds the source tag that explains where the currently chosen amount came from.
private fun amountSourceTag(state: AgreementDraftState): SourceTag {
    val current = state.amountCandidates.firstOrNull { it.id == state.amountChoiceId }
    // No matching candidate: the manual flag alone separates user input from undecided.
    if (current == null) {
        return if (state.amountManual) {
            SourceTag(
                SourceKind.USER_INPUT,
                "来源：记录人填写，还没有本人确认",
                listOf("这个金额是记录人填的，不是原话里确认过的数。"),
            )
        } else {
            SourceTag(SourceKind.NEEDS_CONFIRM, "来源：还没确定金额（没听到 / 待确认）", emptyList())
        }
    }
    // Matches on cents, not candidate id, so any record choosing the same amount counts.
    val pickedOnTape = state.records.any { it.chosenAmountCents == current.cents }
    return SourceTag(
        SourceKind.ORIGINAL_CONFIRMED,
        "来源：" + (current.sources.firstOrNull()?.label ?: "原话") +
            if (pickedOnTape) "（本人在「听」里选定为当前版本）" else "（理页明确选定为当前版本）",
        current.sources.map { s -> "原话：" + s.label + (s.note?.let { " · $it" } ?: "") },
    )
}
