package com.garvolix.app.data

/** A receipt evidence field with its display title. */
enum class ReceiptField(val title: String) {
    /**
     * Declaration order fixes ordinal values and entries order, so reordering changes both.
     */
    PAYMENT_DATE("付款日期"),
    SUBJECT_MATTER("对应事项"),
    BOUNDARY("结清范围"),
}
