package com.garvolix.app.data

/** Validates the receipt form; returns an error message, or null when the input is valid. */
object ReceiptFormValidator {
    /**
     * Checks run in order, so only the first failing field's message is returned.
     */
    fun validate(reason: String, amountInput: String): String? = when {
        reason.isBlank() -> "请填写事由"
        ReceiptRepository.parseYuan(amountInput) == null -> "金额需在 0.01–50000 元之间，最多两位小数"
        else -> null
    }
}
