/*
 * Enumerates receipt statuses, each paired with a Chinese label string, and maps raw status text
 * onto those entries.
 */
package com.garvolix.app.data

enum class ReceiptStatus(val label: String) {
    DRAFT("草稿"),
    INVITED("待对方确认"),
    GUEST_CONFIRMED("对方已确认"),
    INITIATOR_CONFIRMED("你已确认"),
    COMPLETED("已完成"),
    WITHDRAWN("已撤回"),
    EXPIRED("已过期"),
    REVIEWING("审核中"),
    PENDING_APPROVAL("待审批"),
    PENDING_LEGAL_SIGN("待法代确认（未盖章）"),
    LEGAL_SIGNED("法代已确认（未盖章/电子签未核验）"),
    SEALED("用印已登记（不实际用印）"),
    DECLINED("已拒签"),
    RETURNED("已退回");

    companion object {
        /**
         * Matching compares entry names with the uppercased input, so "completed" yields
         * COMPLETED; unrecognised text such as "foo" falls back to DRAFT.
         */
        fun of(raw: String): ReceiptStatus =
            entries.firstOrNull { it.name == raw.uppercase() } ?: DRAFT
    }
}
