package com.garvolix.app.ui.screens

import android.app.Application
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.ApiClient
import com.garvolix.app.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The guest's in-person confirmation on the initiator's phone: it is refused on the device, with
 * nothing sent, until the guest gives a name of two characters or more and ticks the declaration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InPersonAgreementViewModelTest {
    private val store = SessionStore(RuntimeEnvironment.getApplication())
    private val vm = InPersonAgreementViewModel(AgreementRepository(ApiClient.create(store), store), "token-1")

    @Test
    fun confirmNeedsATwoCharacterNameAndTheTick() {
        vm.onName("王")
        vm.confirm()
        assertEquals("请填写您的称呼（至少 2 个字，方便发起人核对）", vm.state.value.error)

        vm.onName("王五")
        vm.onPhone("138-0013 8000")
        assertEquals("13800138000", vm.state.value.phone)
        vm.confirm()
        assertEquals("请勾选“我已阅读并确认以上内容，是本人操作”", vm.state.value.error)
        assertFalse(vm.state.value.submitting)
    }
}
