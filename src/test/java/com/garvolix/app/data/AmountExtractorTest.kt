/*
 * Pins down ChineseNumber.parse and AmountExtractor. Numeral words become whole yuan, and
 * extracted amounts come out in cents with flags for a currency word and for a reference price.
 * Spoken corrections are paired up, while floors, areas, head counts and dates yield nothing.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AmountExtractorTest {

    @Test
    fun chineseNumeralsReadAsYuan() {
        assertEquals(3000L, ChineseNumber.parse("三千"))
        assertEquals(3500L, ChineseNumber.parse("三千五"))
        // A trailing digit counts one unit below the last unit: 两万三 is 2×10000 + 3×1000 = 23000,
        // just as 三千五 is 3500.
        assertEquals(23_000L, ChineseNumber.parse("两万三"))
        assertEquals(1005L, ChineseNumber.parse("一千零五"))
        assertEquals(15L, ChineseNumber.parse("十五"))
        assertEquals(120_000_000L, ChineseNumber.parse("一亿两千万"))
        assertEquals(2024L, ChineseNumber.parse("二零二四"))
        // A digit run followed by a unit, or a unit with no digit, is rejected with null.
        assertNull(ChineseNumber.parse("三五百"))
        assertNull(ChineseNumber.parse("万"))
    }

    @Test
    fun extractsArabicAndChineseAmountsInCents() {
        val hits = AmountExtractor.extract("押金三千五元，维修费 800 元，另付1,200.50")
        // Cents are yuan × 100: 三千五 → 3500 → 350000; the last amount has no 元 after it, so
        // currencyMarked is false.
        assertEquals(listOf(350_000L, 80_000L, 120_050L), hits.map { it.cents })
        assertEquals(listOf(true, true, false), hits.map { it.currencyMarked })
        assertEquals(listOf(3_000_000L, 150_000_000L), AmountExtractor.extract("先付3万元，总价150万").map { it.cents })
    }

    @Test
    fun quantitiesDatesAndSmallBareNumbersAreNotAmounts() {
        assertTrue(AmountExtractor.extract("住在第35楼，租了800平，二十四个人，2024年5月").isEmpty())
    }

    @Test
    fun referencePricesAndCorrectionsAreMarked() {
        val hits = AmountExtractor.extract("原价5000元的手机，上周摔坏了屏幕，商量后赔2000元")
        assertEquals(listOf(true, false), hits.map { it.isReference })
        assertTrue(AmountExtractor.extract("修一下要300块钱左右").single().isReference)
        assertEquals(
            listOf(CorrectionPair(300_000, 350_000, "不对")),
            AmountExtractor.correctionPairs("一共3000元，不对，应该是3500元"),
        )
    }
}
