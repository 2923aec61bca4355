/*
 * Parses Chinese numerals into a Long in one left-to-right pass. It keeps a pending digit, a
 * running section below ten thousand, and a total of finished 万/亿 sections. Text made only of
 * digit characters is read digit by digit instead.
 */
package com.garvolix.app.data

/**
 * 中文小写数字 → 整数（元）。供 [AmountExtractor] 抓中文金额用。
 *
 * - 带单位："三千" 3000、"二十四" 24、"十万" 100000、"一千零五" 1005、"一亿两千万" 120000000；
 * - 口语省略末位单位："三千五" 3500、"两万三" 23000、"一百五" 150；
 * - 不带单位的逐位读法："二零二四" 2024。
 *
 * 读不成一个数（"三五百"、单独的"万"）时返回 null。纯 Kotlin，不依赖 Android。
 */
object ChineseNumber {

    private val digits = mapOf(
        '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
        '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
    )
    private val units = mapOf('十' to 10L, '百' to 100L, '千' to 1000L)
    private val sections = mapOf('万' to 10_000L, '亿' to 100_000_000L)

    fun parse(text: String): Long? {
        if (text.isEmpty()) return null
        // Digit-only text is read positionally, so 二零二四 becomes 2024.
        if (text.all { it in digits }) return text.fold(0L) { acc, c -> acc * 10 + digits.getValue(c) }
        var total = 0L      // 已结束的 万/亿 段
        var section = 0L    // 当前段（万以下）
        var digit = -1      // 还没乘单位的数字
        var lastUnit = 1L   // 上一个单位；口语"三千五"的"五"按它的十分之一计
        for (c in text) {
            val d = digits[c]
            if (d != null) {
                if (d == 0) { lastUnit = 1L; continue }   // "一千零五"：零之后的数字是个位
                if (digit >= 0) return null
                digit = d
                continue
            }
            val u = units[c]
            if (u != null) {
                // "十五"：十前没有数字时按一十算。
                section += (if (digit < 0) 1 else digit) * u
                digit = -1
                lastUnit = u
                continue
            }
            // Any other character makes the text unreadable. A 万 or 亿 with an empty section before
            // it, as in 一亿万, also gives null.
            val s = sections[c] ?: return null
            if (digit >= 0) section += digit
            if (section == 0L) return null
            total += section * s
            section = 0L
            digit = -1
            lastUnit = s
        }
        // A trailing digit takes a tenth of the last unit. For 两万三, lastUnit is 10000, so 3 × 1000
        // gives 23000.
        if (digit >= 0) section += digit * (if (lastUnit > 1) lastUnit / 10 else 1)
        return total + section
    }
}
