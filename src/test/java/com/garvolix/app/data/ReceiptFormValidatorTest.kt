/*
 * Checks that the receipt form reports a blank reason before it looks at the amount, then accepts
 * amounts from 0.01 to 50000 with at most two decimals; surrounding spaces are trimmed and both
 * ends of the range are inclusive.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReceiptFormValidatorTest {

    @Test
    fun reasonFirstThenAmountBetweenOneCentAndFiftyThousandYuan() {
        assertEquals("请填写事由", ReceiptFormValidator.validate(" ", "abc"))
        val amountError = "金额需在 0.01–50000 元之间，最多两位小数"
        listOf("", "abc", "0", "-5", "0.001", "50000.01").forEach {
            assertEquals(it, amountError, ReceiptFormValidator.validate("修水管", it))
        }
        listOf("0.01", "12.3", " 50000 ").forEach { assertNull(it, ReceiptFormValidator.validate("修水管", it)) }
    }
}
