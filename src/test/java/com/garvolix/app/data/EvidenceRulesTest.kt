/*
 * Tests the evidence rules that turn utterance records into amount candidates, payment-method
 * candidates, source tags and the receipt's blocking checks. Records are built with
 * ListenSession.newRecord; the confirmed ones also carry the subject's name in confirmedByName,
 * the field these rules read as the speaker having confirmed their words. The assertions fix the
 * order of results, so a change to sorting or merging shows up as a failure.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Amount and method evidence, source tags and the receipt's core blockers. */
class EvidenceRulesTest {
    private val me = DraftParticipant("me", "张三", ParticipantRole.INITIATOR_RECORDER)
    private val cp = DraftParticipant("cp", "李四")
    private val people = listOf(me, cp)

    private fun said(id: String, subject: String, text: String) =
        ListenSession.newRecord(people, subject, UtteranceSource.ORIGINAL, text, id = id)

    private fun confirmed(id: String, subject: String, text: String) =
        said(id, subject, text).copy(confirmedByName = people.first { it.id == subject }.name)

    @Test
    fun amountsAreGroupedWithTheirSourcesAndReferencesDoNotCount() {
        val records = listOf(
            confirmed("r1", "cp", "原价5000元的手机，上周摔坏了屏幕，商量后赔2000元"),
            said("r2", "me", "赔2000元就行"),
        )
        // Candidates follow the order of mention, with the AI figure last: 5000 and 2000 yuan from
        // the texts become 500000 and 200000 cents, and the AI's 300000 is added as a third,
        // AI-only entry.
        val candidates = AmountEvidence.candidates(records, aiCents = 300_000)
        assertEquals(listOf(500_000L, 200_000L, 300_000L), candidates.map { it.cents })
        // The 5000 yuan original price is flagged as a reference, not an agreed amount.
        assertEquals(listOf(true, false, false), candidates.map { it.isReference })
        // Both records say 2000 yuan, so that one candidate holds two sources, and only the first
        // is confirmed by its speaker.
        assertEquals(listOf(true, false), candidates[1].sources.map { it.confirmedBySpeaker })
        assertTrue(candidates[2].aiOnly)
        // Three candidates give a distinct count of 2 because the reference does not count,
        // leaving 2000 and 3000.
        assertEquals(2, AmountEvidence.distinctCount(candidates))
    }

    @Test
    fun paymentMethodsComeOnlyFromConfirmedWords() {
        // The unconfirmed cash record yields nothing, while one confirmed record that names two
        // methods yields two candidates in the order they are said.
        val methods = FieldEvidence.methodCandidates(listOf(confirmed("r1", "cp", "微信支付宝都行"), said("r2", "me", "现金")))
        assertEquals(listOf("微信转账", "支付宝转账"), methods.map { it.method })
        assertTrue(methods.all { it.speakerConfirmed })
    }

    @Test
    fun onlyConfirmedWordsBecomeConfirmedSources() {
        val records = listOf(
            confirmed("r1", "cp", "我收到了三千元维修费"),
            said("r2", "me", "周五前付清"),
            confirmed("r3", "cp", "什么时候付？"),
        )
        val clauses = DraftSources.clausesFromRecords(records)
        // r2 is unconfirmed and r3 is a confirmed question, so only r1 becomes a clause.
        assertEquals(listOf("r1"), clauses.map { it.recordId })
        assertTrue(clauses.single().confirmedSource)
        // A value found in a confirmed record's text is tagged as confirmed original words; the
        // same text from an unconfirmed record falls back to user input, or to app-inferred when
        // inferred is true.
        assertEquals(SourceKind.ORIGINAL_CONFIRMED, DraftSources.tagForValue("三千元维修费", records, inferred = false).kind)
        assertEquals(SourceKind.USER_INPUT, DraftSources.tagForValue("周五前付清", records, inferred = false).kind)
        assertEquals(SourceKind.APP_INFERRED, DraftSources.tagForValue("周五前付清", records, inferred = true).kind)
        // A two-character fragment that also occurs in r1 is still tagged user input, so a short
        // substring hit does not link a value to a record.
        assertEquals(SourceKind.USER_INPUT, DraftSources.tagForValue("维修", records, inferred = false).kind)
        // A confirmed record holding only an ellipsis gives no source either.
        assertEquals(SourceKind.USER_INPUT, DraftSources.tagForValue("周五前付清", listOf(confirmed("r4", "cp", "……")), inferred = false).kind)
        // An AI-written clause is not a confirmed source, even though its text contains r2's
        // words.
        assertFalse(DraftSources.clauseFromAi("付款", "周五前付清全部款项", records).confirmedSource)
    }

    @Test
    fun receiptBlocksOnConflictingAmountsUntilOneIsChosen() {
        val records = listOf(
            confirmed("r1", "cp", "付款日期是2025年3月1日。对应维修项目是换水管。微信转账收到3000元。"),
            confirmed("r2", "me", "我记得是3500元。"),
        )
        val amounts = AmountEvidence.candidates(records)
        val methods = FieldEvidence.methodCandidates(records)
        // This local helper varies only the amount choice, the entered amount, the title and the
        // reason; every other argument stays the same across calls.
        fun blockers(choice: String?, amount: String, title: String, reason: String) = ReceiptEvidence.coreBlockers(
            records, people, "李四", amounts, choice, false, amount, methods, null, false, "", title, reason,
        )
        // With no choice made, the confirmed 3000 and 3500 conflict, and the empty title and
        // reason add their own blockers; of the three, only the conflict asks for a confirmation.
        val open = blockers(null, "", "", "")
        assertEquals(listOf("amount-conflict", "title-missing", "reason-missing"), open.map { it.id })
        assertEquals(listOf("amount-conflict"), open.filter { it.needsConfirmation }.map { it.id })
        // Choosing the 3500 candidate clears every blocker; its id is amt- plus its cents (3500
        // yuan → 350000 → amt-350000), and amount, title and reason are all filled.
        assertTrue(blockers("amt-350000", "3500", "维修款收条", "换水管").isEmpty())
        // With the same texts but no confirmations, date, method and subject matter no longer
        // count as found, and the counterparty is reported unconfirmed.
        val said = records.map { it.copy(confirmedByName = null) }
        val unconfirmed = ReceiptEvidence.coreBlockers(
            said, people, "李四", amounts, "amt-350000", false, "3500",
            FieldEvidence.methodCandidates(said), null, false, "", "维修款收条", "换水管",
        ).map { it.id }
        assertEquals(
            listOf("payment-date-missing", "method-missing", "subject-matter-missing", "counterparty-unconfirmed"),
            unconfirmed,
        )
    }
}
