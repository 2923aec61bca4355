package com.garvolix.app.ui.screens

import android.app.Application
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.ApiClient
import com.garvolix.app.data.B2bPocRecordView
import com.garvolix.app.data.B2bPocRelationshipView
import com.garvolix.app.data.EnterpriseMeResponse
import com.garvolix.app.data.EnterpriseStateView
import com.garvolix.app.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Enterprise rules the jobs rest on: an internal request is organized only from confirmed lines and
 * its refusals reach the form (J29); a B2B POC record is accepted by the counterparty and confirmed
 * or declined only by an authorized signer of one of its two enterprises (J33).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnterpriseRulesTest {
    private val store = SessionStore(RuntimeEnvironment.getApplication())

    @Test
    fun requestIsOrganizedFromConfirmedLinesAndRefusalsShowOnTheForm() {
        val vm = EnterpriseRequestsViewModel(AgreementRepository(ApiClient.create(store), store))
        vm.set { copy(input = "我周三周四请假两天") }
        vm.addRecord()
        vm.startOrganize()
        assertEquals("请先逐段确认所有原话", vm.state.value.formError)
        assertFalse(vm.state.value.organizing)

        vm.confirmRecord(0)
        vm.startOrganize()
        assertTrue(vm.state.value.organizing)
        assertEquals("请假申请", vm.state.value.title)
        // The default title is not yet the user's own, so nothing is sent.
        vm.submit(true)
        assertEquals("标题仍是系统默认：请先核对/修改标题，确认这是你的内容再提交", vm.state.value.formError)
        assertFalse(vm.state.value.busy)
    }

    @Test
    fun pocActionsFollowSideRoleAndStatus() {
        fun member(enterpriseId: String, role: String) =
            B2bPocState(me = EnterpriseMeResponse(enterprise = EnterpriseStateView(id = enterpriseId, myRole = role)))
        val sent = B2bPocRecordView(id = "r1", relationship = B2bPocRelationshipView(initiatorEnterpriseId = "A", counterpartyEnterpriseId = "B"))
        val signerB = member("B", "authorized_signer")

        assertTrue(canAccept(signerB, sent))
        assertFalse(canAccept(member("A", "authorized_signer"), sent))
        assertFalse(canConfirm(signerB, sent))
        assertNull(sideOf(member("C", "admin"), sent))

        val accepted = sent.copy(relationship = sent.relationship.copy(acceptedAt = "2026-07-01T10:00:00Z"))
        assertTrue(canConfirm(signerB, accepted))
        assertFalse(canConfirm(member("B", "admin"), accepted))
        assertFalse(canConfirm(signerB, accepted.copy(counterpartyConfirmedAt = "2026-07-01T11:00:00Z")))
        assertTrue(canDecline(signerB, accepted))
        assertFalse(canDecline(signerB, accepted.copy(status = "declined")))
    }
}
