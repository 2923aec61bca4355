package com.garvolix.app

import com.garvolix.stubs.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/**
 * The stand-in backend (stubs/) for the app's tests. Surefire registers this listener (app/pom.xml):
 * before the first test it starts the stub in-process on a free port and names it in
 * garvolix.baseUrl, so BuildConfig.BASE_URL, read once, points the app at it whatever test runs
 * first. A garvolix.baseUrl given on the command line is kept (a stub started alone).
 */
class StubBackend : RunListener() {
    private var server: StubServer? = null

    override fun testRunStarted(description: Description?) {
        if (System.getProperty(PROPERTY) != null) return
        server = StubServer().also { System.setProperty(PROPERTY, it.start()) }
    }

    override fun testRunFinished(result: Result?) {
        server?.stop()
    }

    companion object {
        const val PROPERTY = "garvolix.baseUrl"

        /**
         * Sets the lifetimes (seconds) of the tokens the stub issues from now on; no argument puts
         * the default back. Tests reach the stub over HTTP, as the app does, through its own control.
         */
        fun setTokenLifetimes(accessSec: Long? = null, refreshSec: Long? = null) {
            control(
                "/_stub/token-lifetimes",
                listOfNotNull(accessSec?.let { "\"accessSec\":$it" }, refreshSec?.let { "\"refreshSec\":$it" })
                    .joinToString(",", "{", "}"),
            )
        }

        /** The sign-in code the stub issued to [phone], as its SMS would bring it. */
        fun otpCode(phone: String): String =
            Regex("\"code\":\"(\\d+)\"").find(control("/_stub/otp-code?phone=$phone"))!!.groupValues[1]

        /** Publishes [version] of one legal document ("terms", "privacy", "ai"). */
        fun publishLegalVersion(kind: String, version: String) {
            control("/_stub/legal-version", "{\"kind\":\"$kind\",\"version\":\"$version\"}")
        }

        /** Puts a message in [phone]'s inbox, as another area's event would. */
        fun postMessage(phone: String, kind: String, title: String) {
            control("/_stub/message", "{\"phone\":\"$phone\",\"kind\":\"$kind\",\"title\":\"$title\"}")
        }

        /**
         * Switches the stub's commercial services and providers: "billingDisabled", "promoterDisabled",
         * "paymentChannelConfigured", "invoiceProviderConfigured", "payoutConfigured".
         */
        fun commerceGates(vararg flags: Pair<String, Boolean>) {
            control("/_stub/commerce-gates", flags.joinToString(",", "{", "}") { "\"${it.first}\":${it.second}" })
        }

        /** Moves [phone]'s service-fee orders (payment and refund windows, commissions) [hours] into the past. */
        fun elapseOrders(phone: String, hours: Long) {
            control("/_stub/commerce-elapse", "{\"phone\":\"$phone\",\"hours\":$hours}")
        }

        /** Marks service-fee order [orderId] paid, which no call of the app can do (tests only). */
        fun payOrder(orderId: String) {
            control("/_stub/pay-order", "{\"orderId\":\"$orderId\"}")
        }

        /** Calls the stub's own control: a POST with [json], or a GET without. */
        private fun control(path: String, json: String? = null): String {
            val request = Request.Builder().url(BuildConfig.BASE_URL + path)
                .apply { if (json != null) post(json.toRequestBody("application/json".toMediaType())) }
                .build()
            return OkHttpClient().newCall(request).execute().use {
                check(it.isSuccessful) { "stub: ${it.code}" }
                it.body!!.string()
            }
        }
    }
}
