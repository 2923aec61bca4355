package com.garvolix.app.ui.screens

import android.app.Application
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.ApiClient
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
 * The participant's own record actions on the listening-confirm screen: only one of the modify and
 * reject panels is open at a time, and a blank restatement is refused before anything is sent; a
 * refresh keeps what is known of the open agreement.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ListeningConfirmViewModelTest {
    private val store = SessionStore(RuntimeEnvironment.getApplication())
    private val vm = ListeningConfirmViewModel(AgreementRepository(ApiClient.create(store), store))

    @Test
    fun modifyAndRejectPanelsExcludeEachOtherAndABlankRestatementIsRefused() {
        vm.startModify("r1", "我借给小王两千元")
        vm.startReject("r1")
        assertNull(vm.state.value.editingRecordKey)
        assertEquals("r1", vm.state.value.rejectRecordKey)

        vm.cancelReject()
        vm.startModify("r1", "我借给小王两千元")
        vm.updateEditingText("   ")
        vm.submitModify("r1", 0)
        assertEquals("改口内容不能为空；如果只是确认，请点“对，就是这个意思”。", vm.state.value.error)
        assertFalse(vm.state.value.busy)

        vm.cancelModify()
        assertNull(vm.state.value.editingRecordKey)
        assertEquals("", vm.state.value.editingText)
    }

    @Test
    fun refreshKeepsAnOpenCompletedAgreementCompleted() {
        vm.open("ag1", completed = true, title = "借条", evidenceSha = "abc")
        vm.refresh()
        assertTrue(vm.state.value.selectedCompleted)
        assertEquals("借条" to "abc", vm.state.value.selectedTitle to vm.state.value.selectedEvidenceSha)
    }
}
