/*
 * Holds one extracted amount with its span in the source text, its currency marker, and its
 * reference classification.
 */
package com.garvolix.app.data

/**
 * 聊天气泡里抽出的一个金额，附它在气泡原文里的位置。
 * [raw] 是原文片段（如“800”、“三千元”），[cents] 是换算成分的金额。
 */
data class AmountHit(
    val cents: Long,
    val raw: String,
    val start: Int,
    val end: Int,
    /** 原话是否带“元/块”字样。*/
    val currencyMarked: Boolean,
    /** 是否可能是参考金额（购买价/估价）而非赔偿金额，默认按赔偿。*/
    val context: AmountContext = AmountContext.TRANSACTION,
    /** 参考金额的说明文字；赔偿金额为 null。*/
    val contextLabel: String? = null
) {
    /**
     * Converts cents to yuan. For example, 350000 cents gives 3500.0.
     */
    val yuan: Double get() = cents / 100.0
    val isReference: Boolean get() = context == AmountContext.REFERENCE
}
