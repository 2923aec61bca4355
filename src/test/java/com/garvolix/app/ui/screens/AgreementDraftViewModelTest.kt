/*
 * Tests drive AgreementDraftViewModel through open(), and every draft in a test shares one
 * SessionStore, ApiClient and DraftSessionStore, so a later draft reads what an earlier one left.
 * The first test edits a draft, clears its ViewModelStore, then reopens with the same or different
 * keys and compares what comes back. The second test calls submit repeatedly on one draft and
 * checks the error text after each gate, with no network answer involved.
 */
package com.garvolix.app.ui.screens

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.ApiClient
import com.garvolix.app.data.DraftGateStore
import com.garvolix.app.data.DraftSessionStore
import com.garvolix.app.data.ReceiptRepository
import com.garvolix.app.data.RecordInputMode
import com.garvolix.app.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The draft's local rules: the session snapshot kept per account, mode and space, and the gates
 * submit applies before anything is sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgreementDraftViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SessionStore(app)
    private val api = ApiClient.create(store)
    /**
     * This is the one draft-session store for every open() in a test; JUnit makes a new test
     * instance per method, so each test starts with fresh fields.
     */
    private val sessions = DraftSessionStore(app)

    /** Opens a draft in its own ViewModelStore; clearing the store runs onCleared, as leaving the screen does. */
    private fun open(owner: ViewModelStore, mode: String, space: String, accountKey: String): AgreementDraftViewModel =
        ViewModelProvider(
            owner,
            viewModelFactory {
                // ViewModelProvider runs this initializer only the first time an owner asks for
                // the class, so each open() uses a new ViewModelStore to get a new draft.
                initializer {
                    // The third string comes back as the first participant's name, ahead of any
                    // participant added later.
                    AgreementDraftViewModel(
                        AgreementRepository(api, store), ReceiptRepository(api, store), DraftGateStore(app), sessions,
                        mode, space, "我", accountKey,
                    )
                }
            },
        )[AgreementDraftViewModel::class.java]

    @Test
    fun listenedDraftIsRestoredOnlyForTheSameAccountModeAndSpaceUntilRestarted() {
        val first = ViewModelStore()
        open(first, "c2c_loan", "personal", "13800000001").apply {
            startAddParticipant()
            updateNewParticipantName("小王")
            confirmAddParticipant()
            addTranscriptCard("我借给小王两千元，三个月内还清。", RecordInputMode.TYPED)
            assertEquals(1, state.value.records.size)
        }
        // The first draft is ended before the reopen, so the second one can only get its records
        // and participants from the stored session.
        first.clear()

        val again = ViewModelStore()
        val restored = open(again, "c2c_loan", "personal", "13800000001")
        assertTrue(restored.state.value.restoredFromLocal)
        assertEquals(listOf("我", "小王"), restored.state.value.participants.map { it.name })
        assertEquals(1, restored.state.value.records.size)
        // The same mode with another account key, and then another mode with the same key, both
        // open empty: the snapshot is not shared across either.
        assertTrue(open(ViewModelStore(), "c2c_loan", "personal", "13800000002").state.value.records.isEmpty())
        assertTrue(open(ViewModelStore(), "c2c_service", "personal", "13800000001").state.value.records.isEmpty())

        // This draft has a participant but no record, and it is still restored with both names.
        val noWordsYet = ViewModelStore()
        open(noWordsYet, "c2c_loan", "personal", "13800000003").apply {
            startAddParticipant()
            updateNewParticipantName("小李")
            confirmAddParticipant()
        }
        noWordsYet.clear()
        assertEquals(listOf("我", "小李"), open(ViewModelStore(), "c2c_loan", "personal", "13800000003").state.value.participants.map { it.name })

        // The snapshot is cleared before the store is; the later open for the same account, mode
        // and space finds no records.
        restored.restartFromScratch()
        again.clear()
        assertTrue(open(ViewModelStore(), "c2c_loan", "personal", "13800000001").state.value.records.isEmpty())
    }

    @Test
    fun submitStopsRemoteWithoutTheInitiatorAndInPersonAboveFiveThousand() {
        // Enterprise space has no listen stage, so no listening blockers stand in the way.
        val vm = open(ViewModelStore(), "c2c", "enterprise", "13800000003")
        // This stays null unless a submit gets far enough to report a created id.
        var created: String? = null
        vm.updateTitle("装修尾款")
        vm.updateReason("按原话：装修尾款月底付清")
        vm.update { it.copy(counterparty = "老李") }
        vm.updateAmount("6000")

        vm.submit(true) { created = it }
        assertEquals("远程签署前请先由发起人本人确认这份内容（无需代对方确认）。", vm.state.value.error)

        vm.confirmDocumentAsHolder()
        // With the holder confirmed, the next gate is reached; in_person signing plus the 6000 set
        // above trips the amount limit.
        vm.updateSigningMode("in_person")
        vm.submit(true) { created = it }
        assertTrue(vm.state.value.error!!.startsWith("金额超过当面确认适用范围"))
        // Both refusals come before saving starts, so busySave stays false and the callback never
        // runs.
        assertFalse(vm.state.value.busySave)
        assertEquals(null, created)
    }
}
