/*
 * Tests the settlement rules for goods payments and deposits, built on the same record evidence as
 * receipts. Every record belongs to the counterparty and is already confirmed. The blockers helper
 * fixes every argument except the kind, the records, the amount and the explicit flag, and returns
 * only the blocker ids.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettlementEvidenceTest {
    private val me = DraftParticipant("me", "张三", ParticipantRole.INITIATOR_RECORDER)
    private val cp = DraftParticipant("cp", "李四")
    private val people = listOf(me, cp)

    private fun confirmed(vararg texts: String) = texts.map { text ->
        ListenSession.newRecord(people, "cp", UtteranceSource.ORIGINAL, text).copy(confirmedByName = "李四")
    }

    private fun blockers(kind: SettlementKind, records: List<UtteranceRecord>, amount: String, explicit: Boolean = false) =
        SettlementEvidence.coreBlockers(
            kind, records, people, "李四", AmountEvidence.candidates(records), null, true, amount,
            FieldEvidence.methodCandidates(records), null, false, "", "确认单", "本期结算", explicit,
        ).map { it.id }

    @Test
    fun goodsNeedPaidRemainingDueDateAndBatchAndBlockOnReturns() {
        val records = confirmed(
            "这是2026年11月供货批次的货款。",
            "已付10000元，剩余5000元，2026年12月31日前付清。微信转账。",
        )
        // With paid 10000 and remaining 5000 against the entered 15000, plus a due date, a batch
        // and a method, nothing blocks.
        assertTrue(blockers(SettlementKind.GOODS, records, "15000").isEmpty())
        assertEquals(
            listOf("settlement-paid-missing", "settlement-remaining-missing", "settlement-due-date-missing"),
            blockers(SettlementKind.GOODS, records.take(1) + confirmed("微信转账。"), "15000"),
        )
        assertEquals(
            listOf("settlement-deduction-escalated"),
            blockers(SettlementKind.GOODS, records + confirmed("有一箱退货要扣款。"), "15000"),
        )
    }

    @Test
    fun depositNeedsTheRefundMethodChosenByThePersonAndOffersPathOptions() {
        val records = confirmed(
            "押金原额3000元，验收无损坏，全额退还。",
            "2026年7月1日原路退回租客账户。",
            "本确认只结清押金，其他争议另行协商。微信转账付的押金。",
        )
        // The refund method counts only when the explicit flag marks it as chosen by the person;
        // with the flag set, the same records clear.
        assertEquals(listOf("deposit-refund-method-unconfirmed"), blockers(SettlementKind.DEPOSIT, records, "3000"))
        assertTrue(blockers(SettlementKind.DEPOSIT, records, "3000", explicit = true).isEmpty())
        // The first option combines the original-route refund with the recipient and the recorded
        // method; the second is the method alone, noting that no route was stated.
        assertEquals(
            listOf("原路退回（租客账户，微信转账）", "微信转账（未写退回路径）"),
            SettlementEvidence.refundMethodOptions(records, FieldEvidence.methodCandidates(records)).map { it.label },
        )
    }
}
