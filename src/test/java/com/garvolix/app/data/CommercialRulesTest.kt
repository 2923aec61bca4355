/*
 * Exercises CommercialRules and PaymentRules as plain functions on cent amounts and status
 * strings, with no backend. It covers the invoice tax split, commission withholding, invoice type
 * and title checks, which payment methods show and which is the default, and the refund window and
 * order-state checks.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tax breakdowns, invoice and payment-method rules, and the refund window. */
class CommercialRulesTest {

    @Test
    fun invoiceTotalsSplitIntoNetAndTax() {
        // At the default 6%, 10600 cents splits as 10600 / 1.06 = 10000 net plus 600 tax.
        val b = CommercialRules.calculateInvoiceTaxBreakdown(10_600)
        assertEquals(listOf(10_000L, 600L, 10_600L), listOf(b.exclTaxCents, b.taxCents, b.totalCents))
        assertEquals("6%（示例）", b.rateLabel)
        assertEquals(10_000L, CommercialRules.calculateInvoiceTaxBreakdown(10_600, rate = 6.0).exclTaxCents)
        // An explicit 6.0 and a negative rate both give the default's net, and a negative total
        // comes out as 0.
        assertEquals(10_000L, CommercialRules.calculateInvoiceTaxBreakdown(10_600, rate = -1.0).exclTaxCents)
        assertEquals(0L, CommercialRules.calculateInvoiceTaxBreakdown(-5).totalCents)
    }

    @Test
    fun commissionTaxIsEstimatedByBracketUnlessTheServerGaveIt() {
        assertEquals(0L, CommercialRules.calculateCommissionTaxBreakdown(80_000).withholdingCents)
        assertEquals(24_000L, CommercialRules.calculateCommissionTaxBreakdown(200_000).withholdingCents)
        assertEquals(80_000L, CommercialRules.calculateCommissionTaxBreakdown(500_000).withholdingCents)
        // With a server-given 300000, more than the 200000 amount, the expected breakdown is
        // (200000, 200000, 0) rather than the bracket estimate of 24000.
        assertEquals(
            CommissionTaxBreakdown(200_000, 200_000, 0),
            CommercialRules.calculateCommissionTaxBreakdown(200_000, taxWithheldCents = 300_000),
        )
    }

    @Test
    fun personalTitlesGetNoSpecialInvoiceAndCompanyTitlesNeedATaxNumber() {
        assertFalse(CommercialRules.canIssueInvoiceType("personal", "electronic_special"))
        assertTrue(CommercialRules.canIssueInvoiceType("company", "electronic_special"))
        // A 3-character tax number fails, the 18-character one passes, and a personal title passes
        // with none.
        val bad = CommercialRules.validateInvoiceTitleInput("company", "某公司", "123", "a@b.cn")
        assertFalse(bad.valid)
        assertTrue(CommercialRules.validateInvoiceTitleInput("company", "某公司", "91310000mA1fL0000x", "a@b.cn").valid)
        assertTrue(CommercialRules.validateInvoiceTitleInput("personal", "王五", "", "a@b.cn").valid)
    }

    @Test
    fun bankTransferIsOnlyShownToVerifiedEnterprises() {
        val options = listOf(
            PaymentMethodOption("ALIPAY"),
            PaymentMethodOption("bank_transfer"),
            PaymentMethodOption("WECHAT_MINI_PROGRAM", enabled = false),
        )
        // Without enterprise verification, bank_transfer is hidden. ALIPAY is absent in both
        // lists, while the disabled WeChat option stays listed.
        assertEquals(listOf("WECHAT_MINI_PROGRAM"), PaymentRules.visibleMethods(options, false).map { it.method })
        assertEquals(listOf("bank_transfer", "WECHAT_MINI_PROGRAM"), PaymentRules.visibleMethods(options, true).map { it.method })
        assertEquals(PaymentRules.METHOD_BANK_TRANSFER, PaymentRules.defaultMethod(options, true))
        assertEquals(PaymentRules.METHOD_WECHAT_MINI_PROGRAM, PaymentRules.defaultMethod(options, false))
    }

    @Test
    fun refundsCanBeAskedForWithinSeventyTwoHoursOfPayment() {
        val paid = 1_000_000L
        // The window includes its last millisecond, and a null payment time means closed. One hour
        // after payment, 71h0m of the 72 remain.
        assertTrue(PaymentRules.isRefundWindowOpen(paid, paid + PaymentRules.REFUND_WINDOW_MS))
        assertFalse(PaymentRules.isRefundWindowOpen(paid, paid + PaymentRules.REFUND_WINDOW_MS + 1))
        assertFalse(PaymentRules.isRefundWindowOpen(null, paid))
        assertTrue(PaymentRules.refundWindowText(paid, paid + 3_600_000L).startsWith("退款窗口剩余 71小时0分"))
        assertFalse(PaymentRules.canPay("PAID"))
        assertFalse(PaymentRules.canSwitch("PENDING_PAYMENT", "SUCCEEDED"))
    }
}
