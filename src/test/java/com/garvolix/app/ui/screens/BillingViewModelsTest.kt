/*
 * Tests InvoiceCenterViewModel against a GarvoLixApi built with a reflection proxy, which records
 * every call and answers it from a map keyed by method name. A method missing from the map throws,
 * so the view model may call only the listed endpoints. Each action is followed by idling the main
 * looper so the view model's work finishes before the recorded calls and state are checked.
 */
package com.garvolix.app.ui.screens

import android.app.Application
import android.os.Looper
import com.garvolix.app.data.BillingOkResponse
import com.garvolix.app.data.BillingOrderListResponse
import com.garvolix.app.data.CommercialRepository
import com.garvolix.app.data.CreateInvoiceTitleRequest
import com.garvolix.app.data.GarvoLixApi
import com.garvolix.app.data.InvoiceListResponse
import com.garvolix.app.data.InvoiceTitle
import com.garvolix.app.data.InvoiceTitleListResponse
import com.garvolix.app.data.InvoiceTitleResponse
import com.garvolix.app.data.SessionStore
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The invoice-center view model against a recorded API: editing a title as save-new then
 * delete-old (J37).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingViewModelsTest {
    /**
     * Each entry is a method name paired with its arguments minus the continuation; assertions
     * read the latest matching entry.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()

    /** An API whose suspend calls answer at once from [answers] (by method name) and are recorded. */
    private fun repo(answers: Map<String, (List<Any?>) -> Any>): CommercialRepository {
        // Through a proxy, a suspend method shows up with a Continuation as its last argument;
        // returning a plain value gives the result at once, without suspending.
        val api = Proxy.newProxyInstance(GarvoLixApi::class.java.classLoader, arrayOf(GarvoLixApi::class.java)) { _, m, args ->
            val a = args.orEmpty().toList().dropLast(1) // the continuation
            calls += m.name to a
            (answers[m.name] ?: error("unexpected call ${m.name}"))(a)
        } as GarvoLixApi
        return CommercialRepository(api, SessionStore(RuntimeEnvironment.getApplication()))
    }

    /**
     * This runs queued main-thread work, so anything the view model posted completes before the
     * asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun editingATitleSavesANewOneAndDeletesTheOldOnlyWhenAsked() {
        val old = InvoiceTitle(id = "t1", kind = "personal", name = "张三丰", email = "z***@example.cn")
        val vm = InvoiceCenterViewModel(repo(mapOf(
            "listInvoiceTitles" to { _ -> InvoiceTitleListResponse(items = listOf(old)) },
            "listBillingOrders" to { _ -> BillingOrderListResponse() },
            "listInvoices" to { _ -> InvoiceListResponse() },
            "createInvoiceTitle" to { _ -> InvoiceTitleResponse(title = InvoiceTitle(id = "t2", kind = "personal", name = "张三丰")) },
            "deleteInvoiceTitle" to { _ -> BillingOkResponse() },
        )))
        vm.load()
        idle()

        vm.beginEditTitle(old)
        vm.set { it.copy(formEmail = "zs@example.cn") }
        vm.saveTitle()
        idle()
        // The create request holds the edited form: kind taken from the old title and the new
        // email.
        val created = calls.last { it.first == "createInvoiceTitle" }.second.single() as CreateInvoiceTitleRequest
        assertEquals("personal", created.kind)
        assertEquals("zs@example.cn", created.email)
        // Without deleteOldAfterSave, saving an edit creates the new title and leaves the old one.
        assertFalse(calls.any { it.first == "deleteInvoiceTitle" })

        vm.beginEditTitle(old)
        vm.set { it.copy(formEmail = "zs@example.cn", deleteOldAfterSave = true) }
        vm.saveTitle()
        idle()
        // With the flag set, delete receives only the old id, and the editing id is cleared once
        // the save completes.
        assertEquals(listOf<Any?>("t1"), calls.last { it.first == "deleteInvoiceTitle" }.second)
        assertEquals(null, vm.state.value.editingTitleId)
    }
}
