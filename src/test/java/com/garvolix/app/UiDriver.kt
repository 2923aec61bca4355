package com.garvolix.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.random.Random

/** Reads and drives the Compose screen of an activity under Robolectric through its semantics tree. */
class UiDriver(private val activity: Activity) {
    private fun root(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    /** The activity's nodes, then those of the dialogs it shows (an AlertDialog has a window of its own). */
    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val windows = listOf(activity.window) + ShadowDialog.getShownDialogs()
            .filter { it.isShowing }.mapNotNull { it.window }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        windows.mapNotNull { root(it.decorView)?.semanticsOwner }
            .forEach { walk(if (merged) it.rootSemanticsNode else it.unmergedRootSemanticsNode) }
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

    fun hasTag(tag: String) = nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Waits until [condition] holds, or fails naming [what] with what the screen shows. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what never held; screen: ${texts()}" }
            idle()
        }
    }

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

    /** Clicks the enabled node tagged [tag] (Modifier.testTag): for a control whose label the code doesn't spell out plainly. */
    fun clickTag(tag: String) {
        fun node() = nodes(merged = true).lastOrNull { n ->
            n.config.getOrNull(SemanticsProperties.TestTag) == tag && SemanticsActions.OnClick in n.config.map { it.key } &&
                SemanticsProperties.Disabled !in n.config.map { it.key }
        }
        waitUntil("an enabled node tagged '$tag'") { node() != null }
        node()!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Whether the node holding [text] (a chip, a tab) is selected. */
    fun selected(text: String): Boolean =
        nodes(merged = true).last { n -> n.strings().any { text in it } }.config.getOrNull(SemanticsProperties.Selected) == true

    /** The on/off states of the switches and checkboxes on screen, in tree order. */
    fun toggles(): List<Boolean> =
        nodes(merged = true).mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }.map { it == ToggleableState.On }

    /** Clicks the [n]-th switch or checkbox on screen (tree order). */
    fun toggle(n: Int) {
        nodes(merged = true).filter { SemanticsProperties.ToggleableState in it.config.map { e -> e.key } }[n]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Scrolls the tallest scrollable list step by step (down, and back up from the end) until [text] is composed. */
    fun scrollTo(text: String, maxSteps: Int = 40) {
        var dy = 300f
        repeat(maxSteps) {
            if (has(text)) return
            val list = nodes(merged = true).filter { SemanticsActions.ScrollBy in it.config.map { e -> e.key } }
                .maxByOrNull { it.boundsInRoot.height } ?: return@repeat idle()
            val range = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            if (range != null && (if (dy > 0) range.value() >= range.maxValue() else range.value() <= 0f)) dy = -dy
            list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
            idle()
        }
        waitFor(text)
    }

    /** The activity's window as drawn now (drawn content needs @GraphicsMode(NATIVE)). */
    fun screenshot(): Bitmap {
        val view = activity.window.decorView.rootView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Answers the system picker the screen opened last with [file], as a user choosing it there would. */
    fun pick(file: File) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Presses the system Back button. */
    fun back() {
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Types into the text field whose label or current text holds [label]. */
    fun type(label: String, value: String) {
        mergedNodeWith(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Types into the text field tagged [tag] (Modifier.testTag): for fields that share a label. */
    fun typeTag(tag: String, value: String) {
        waitUntil("a text field tagged '$tag'") { nodes(merged = true).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
        nodes(merged = true).last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Draws a stroke with a finger across the node tagged [tag] (a signature pad), scrolled into view first. */
    fun drawOn(tag: String) {
        fun node() = nodes(merged = false).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        val view = root(activity.window.decorView)!!.view
        generateSequence(node()) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config.map { e -> e.key } }
            ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, node().positionInRoot.y + node().size.height / 2f - view.height / 2f)
        idle(1_000)
        val b = node().boundsInRoot
        val t = SystemClock.uptimeMillis()
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, action, b.left + b.width * (0.2f + 0.06f * i), b.center.y + i % 3 * 8f, 0))
            idle(16)
        }
    }
}

/** A phone number of its own for each test: the stub's state is shared by every test in the run. */
fun newPhone() = "139" + Random.nextInt(10_000_000, 99_999_999)

private val started = mutableListOf<ActivityController<MainActivity>>()
private var appOfLastStart: Application? = null

/** Starts MainActivity as the launcher does; the first start of a test first clears what earlier tests left. */
fun startApp(): UiDriver {
    val app = RuntimeEnvironment.getApplication()
    if (app !== appOfLastStart) {
        appOfLastStart = app
        started.clear()
        unstickComposeMainDispatcher()
    }
    return UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get())
}

/**
 * Ends every MainActivity the test started and lets their last frames run; test classes call it in
 * their @After, so no app of theirs keeps working into the next test.
 */
fun closeApps() {
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/**
 * Compose's main-thread dispatcher is one per process, but Robolectric empties the main looper
 * between tests: work an earlier test left queued (a spinner's next frame, a late reply) leaves the
 * dispatcher waiting for a message that is gone, and this test's app would never compose. Drops
 * that work and the dispatcher's waiting flags.
 */
private fun unstickComposeMainDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("lock").get(dispatcher)) {
        (field("toRunTrampolined").get(dispatcher) as MutableList<*>).clear()
        (field("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    }
}

/**
 * Signs [phone] in through the app's own repository with the code the stub issued and accepts the
 * current legal versions (what J1 and J2 do on screen).
 */
fun signIn(phone: String) {
    runBlocking {
        val repo = Graph.repository
        repo.requestOtp(phone).getOrThrow()
        repo.login(phone, StubBackend.otpCode(phone)).getOrThrow()
        val versions = repo.legal().getOrThrow().versions
        repo.acceptLegal(versions.terms, versions.privacy, versions.ai).getOrThrow()
    }
}

/** Signs [phone] in ([signIn]), then starts MainActivity, which opens home. */
fun startSignedIn(phone: String = newPhone()): UiDriver {
    signIn(phone)
    return startApp().apply { waitFor("你好") }
}

/** Logs [phone] in on the login screen with the code the stub issued. */
fun UiDriver.logIn(phone: String) {
    type("手机号", phone)
    click("发送验证码")
    waitFor("验证码已发送")
    type("验证码", StubBackend.otpCode(phone))
    click("验证并登录")
}
