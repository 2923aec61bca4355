/*
 * Tests the listening session's rules over utterance records: who may confirm, revise, relay,
 * choose an amount version or reassign a record, and when the gate that holds back signing opens.
 * Each operation returns an outcome whose cases the tests check with is and as, so an unexpected
 * case fails at a cast and not at an assertion. The last test builds a cloud sync request from
 * participants, records and clauses.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ListenSessionTest {
    private val me = DraftParticipant("me", "张三", ParticipantRole.INITIATOR_RECORDER)
    private val cp = DraftParticipant("cp", "李四")
    private val people = listOf(me, cp)

    /**
     * A fixed now of 1 keeps the record timestamps stable.
     */
    private fun record(id: String, subject: String, text: String, source: UtteranceSource = UtteranceSource.ORIGINAL) =
        ListenSession.newRecord(people, subject, source, text, id = id, now = 1L)

    /**
     * The result is cast straight to Confirmed, so a rejected confirmation fails the calling test
     * at this cast.
     */
    private fun confirm(records: List<UtteranceRecord>, id: String, by: String) =
        (ListenSession.confirm(records, people, id, by) as ConfirmOutcome.Confirmed).records

    @Test
    fun onlyTheSubjectConfirmsAndAnEditTakesTheConfirmationBack() {
        val records = listOf(record("r1", "cp", "我收到3000元维修费。"))
        // The recorder cannot confirm the counterparty's words; only the participant the record is
        // about can.
        assertTrue(ListenSession.confirm(records, people, "r1", "me") is ConfirmOutcome.RejectedNotSelf)
        val confirmed = confirm(records, "r1", "cp")
        assertEquals("李四", confirmed.single().confirmedByName)
        // Revising is likewise limited to the subject. A successful revision clears the
        // confirmation, keeps the earlier text as the first restatement and records who saved the
        // new one.
        assertTrue(ListenSession.revise(confirmed, people, "r1", "me", "我收到3500元。") is ReviseOutcome.RejectedNotSelf)
        val revised = ListenSession.revise(confirmed, people, "r1", "cp", "我收到3500元。") as ReviseOutcome.Revised
        assertFalse(revised.record.confirmed)
        assertEquals(listOf("我收到3000元维修费。", "我收到3500元。"), revised.record.restatements.map { it.text })
        assertEquals("李四", revised.record.current.savedByName)
    }

    @Test
    fun onlyTheRecorderRelaysAndOnlyForSomeoneElse() {
        // canAddRecord returns non-null for a refusal and null for an allowed record: the
        // one-person case with no subject, a relay by the counterparty and a relay the recorder
        // makes about themself are all refused.
        assertNotNull(ListenSession.canAddRecord(listOf(me), "me", false, "", "话"))
        assertNotNull(ListenSession.canAddRecord(people, "cp", true, "me", "话"))
        assertNotNull(ListenSession.canAddRecord(people, "me", true, "me", "话"))
        assertNull(ListenSession.canAddRecord(people, "me", true, "cp", "话"))
        val relayed = record("r1", "cp", "他说收到了", UtteranceSource.RELAYED)
        // A relayed record about cp is said by the recorder, so saidById and subjectId differ.
        assertEquals("me" to "cp", relayed.saidById to relayed.subjectId)
    }

    @Test
    fun gateStaysShutUntilEveryoneConfirmedTheirOwnWords() {
        // An empty record list keeps the gate shut, so nothing can be signed on no words at all.
        assertTrue(ListenSession.gate(emptyList(), listOf(me)).blocked)
        val records = listOf(record("r1", "me", "我付了3000元。"), record("r2", "cp", "我收到了。"))
        val gate = ListenSession.gate(records, people)
        assertTrue(gate.blocked)
        assertEquals(listOf("r1", "r2"), gate.pendingRecordIds)
        // Pending labels number the records from 1 in list order and add the subject's name.
        assertEquals(listOf("第 1 条（张三）", "第 2 条（李四）"), gate.pendingLabels)
        val one = confirm(records, "r1", "me")
        // Once r1 is confirmed, the summaries, in participant order, show 0 pending for the
        // recorder and 1 for the counterparty.
        assertEquals(listOf(0, 1), ListenSession.summaries(one, people).map { it.pending })
        val open = ListenSession.gate(confirm(one, "r2", "cp"), people)
        assertFalse(open.blocked)
        // Once the gate is open, each summary has its single record confirmed.
        assertTrue(open.summaries.all { it.allConfirmed && it.total == 1 })
    }

    @Test
    fun onlyTheSpeakerPicksBetweenTheAmountsTheySaid() {
        // One utterance that says 3000 and then corrects itself to 3500 needs its speaker to pick
        // which amount stands.
        val records = listOf(record("r1", "cp", "一共3000元，不对，应该是3500元"))
        assertTrue(records.single().needsAmountVersionChoice)
        assertTrue(ListenSession.chooseAmountVersion(records, people, "r1", "me", 350_000) is ChooseAmountOutcome.RejectedNotSelf)
        // An amount the record never says (1000 yuan, 100000 cents) is invalid even when the
        // subject picks it.
        assertTrue(ListenSession.chooseAmountVersion(records, people, "r1", "cp", 100_000) is ChooseAmountOutcome.Invalid)
        val chosen = ListenSession.chooseAmountVersion(records, people, "r1", "cp", 350_000) as ChooseAmountOutcome.Chosen
        assertEquals(350_000L, chosen.record.chosenAmountCents)
        assertFalse(chosen.record.needsAmountVersionChoice)
        val reassigned = ListenSession.reassign(chosen.records, people, "r1", "me")
        // Reassigning the record to another subject drops the chosen amount, so the new subject
        // must choose again.
        assertTrue(reassigned is ReassignOutcome.Reassigned && reassigned.record.chosenAmountCents == null)
        // One speaker's choice leaves the other's change of amount blocking the signature.
        val both = chosen.records + record("r2", "me", "我付了3000元，不对，是3200元")
        // Only ids starting with amount-version are kept, so the other blockers from these bare
        // arguments do not matter; the id is amount-version- plus the record id.
        val blockers = DraftSources.signBlockers(both, people, emptyList(), null, false, "3500", emptyList(), "李四", "借条", "借款")
        assertEquals(listOf("amount-version-r2"), blockers.map { it.id }.filter { it.startsWith("amount-version") })
    }

    @Test
    fun cloudSyncNeedsDistinctPhonesAndSendsOnlyLinkedClauses() {
        val withPhone = listOf(me, cp.copy(phone = "13800000002"))
        // Sync stays off while the counterparty has no phone, and also when their phone equals the
        // signed-in one.
        assertFalse(ListeningSync.canEnable(people, "13800000001"))
        assertFalse(ListeningSync.canEnable(withPhone, "13800000002"))
        val clauses = listOf(DraftClause("c1", "金额", "收到3000元", recordId = "r1"), DraftClause("c2", "备注", "无来源"))
        val request = ListeningSync.build(withPhone, listOf(record("r1", "cp", "收到3000元")), clauses, "13800000001")!!
        // The signed-in phone is bound to the recorder, who is listed first.
        assertEquals(listOf("13800000001", "13800000002"), request.participants.map { it.boundPhone })
        assertEquals("cp", request.records.single().subjectParticipantKey)
        // Only c1 has a recordId, so it alone becomes a source linked to r1; the unsourced c2 is
        // left out.
        assertEquals(listOf("c1" to listOf("r1")), request.sources.map { it.targetKey to it.sourceRecordKeys })
    }
}
