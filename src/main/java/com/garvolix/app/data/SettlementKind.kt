/*
 * Resolves a stored key to a settlement kind and its display title.
 */
package com.garvolix.app.data

enum class SettlementKind(
    val key: String,
    val title: String
) {
    GOODS("goods", "货款结算确认"),
    DEPOSIT("deposit", "押金退还确认");

    companion object {
        /**
         * A null or unknown key, such as "refund", falls back to GOODS.
         */
        fun fromKey(key: String?): SettlementKind =
            entries.firstOrNull { it.key == key } ?: GOODS
    }
}
