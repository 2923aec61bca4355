package com.garvolix.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.random.Random

/** Reads and drives the Compose screen of an activity under Robolectric through its semantics tree. */
class UiDriver(private val activity: Activity) {
    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val owner = root(activity.window.decorView)?.semanticsOwner ?: return emptyList()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.strings(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    /** Advances the main looper while OkHttp's threads answer. */
    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(10)
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes(merged = false).flatMap { it.strings() }

    /** Idles until the texts on screen stop changing for a second (or [timeoutMs] passes). */
    fun settle(timeoutMs: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var last = texts()
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1_000) {
            idle()
            val now = texts()
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
        }
    }

    fun has(text: String) = texts().any { text in it }

    /** Waits until [text] shows, or fails with what the screen shows. */
    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "'$text' never showed; screen: ${texts()}" }
            idle()
        }
    }

    /** The enabled node holding [text] that takes [action], waiting for it as a user would. */
    private fun mergedNodeWith(text: String, action: Any): SemanticsNode {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            nodes(merged = true).lastOrNull { n ->
                n.strings().any { text in it } && action in n.config.map { it.key } &&
                    SemanticsProperties.Disabled !in n.config.map { it.key }
            }?.let { return it }
            check(System.currentTimeMillis() < end) { "no enabled node with '$text' takes $action; screen: ${texts()}" }
            idle()
        }
    }

    fun click(text: String) {
        mergedNodeWith(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field whose label or current text holds [label]. */
    fun type(label: String, value: String) {
        mergedNodeWith(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}

/** A phone number of its own for each test: the stub's state is shared by every test in the run. */
fun newPhone() = "139" + Random.nextInt(10_000_000, 99_999_999)

/** Starts MainActivity as the launcher does. */
fun startApp() = UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())

/**
 * Signs [phone] in through the app's own repository with the code the stub issued and accepts the
 * current legal versions (what J1 and J2 do on screen), then starts MainActivity, which opens home.
 */
fun startSignedIn(phone: String = newPhone()): UiDriver {
    runBlocking {
        val repo = Graph.repository
        repo.requestOtp(phone).getOrThrow()
        repo.login(phone, StubBackend.otpCode(phone)).getOrThrow()
        val versions = repo.legal().getOrThrow().versions
        repo.acceptLegal(versions.terms, versions.privacy, versions.ai).getOrThrow()
    }
    return startApp().apply { waitFor("你好") }
}
