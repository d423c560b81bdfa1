package codes.swistak.batterymonitor.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import kotlin.coroutines.cancellation.CancellationException

/**
 * Compose under Robolectric without ui-test (what ComposeTestRule does, by hand):
 * - window Recomposers get an InfiniteAnimationPolicy that ends infinite animations (rememberInfiniteTransition in
 *   CircularProgressIndicator, the position-polling loop of Popup used by TooltipBox), which otherwise ask for a
 *   frame on every frame forever, and MotionDurationScale 0 (drawer open/close, ripples, fades finish in one frame);
 * - Robolectric's Choreographer is paused: frames run only when settle() advances the clock, so a screen that
 *   keeps asking for frames makes settle() fail after maxFrames instead of spinning in setup()/idle() forever.
 */
@OptIn(InternalComposeUiApi::class)
object ComposeRobolectric {
    private val endInfiniteAnimations = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
            throw CancellationException("infinite animations are disabled under Robolectric")
    }
    val instantAnimations = object : MotionDurationScale { override val scaleFactor = 0f }

    /** Every Compose root created since install() (activity content, popups, dialogs). */
    val roots = mutableListOf<ViewRootForTest>()

    /** Call before building the activity (e.g. in @Before). */
    fun install(stopInfiniteAnimations: Boolean = true, instant: Boolean = true) {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        var context: kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
        if (stopInfiniteAnimations) context += endInfiniteAnimations
        if (instant) context += instantAnimations
        WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(context) }
        ShadowChoreographer.setPaused(true)
    }

    /** Call after the test (e.g. in @After): destroys the activity and delivers any frame still pending, so the next test starts clean. */
    fun uninstall(controller: ActivityController<*>?) {
        try { controller?.close() } finally {
            val looper = shadowOf(Looper.getMainLooper())
            repeat(10) { if (ShadowChoreographer.getNextVsyncTimeNanos() != 0L) looper.idleFor(ShadowChoreographer.getFrameDelay()) }
            looper.idle()
            WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
            ViewRootForTest.onViewCreatedCallback = null
            roots.clear()
        }
    }
}

/**
 * Runs due main-looper tasks, frames (advancing the clock one frame delay, 15 ms, each) and Compose's pending
 * measure/layout (Robolectric does not draw, and Compose applies placement-only changes such as a drawer's offset
 * when drawing) until nothing is pending. Fails after [maxSteps]. Returns the steps run.
 */
fun settle(maxSteps: Int = 100): Int {
    val looper = shadowOf(Looper.getMainLooper())
    var steps = 0
    while (true) {
        looper.idle()
        val needLayout = ComposeRobolectric.roots.filter { it.view.isAttachedToWindow && it.hasPendingMeasureOrLayout }
        val frameDue = ShadowChoreographer.getNextVsyncTimeNanos() != 0L
        if (needLayout.isEmpty() && !frameDue) return steps
        if (steps++ >= maxSteps) throw AssertionError("UI did not settle in $maxSteps steps: something keeps requesting frames")
        if (needLayout.isNotEmpty()) needLayout.forEach { it.measureAndLayoutForTest() }
        else looper.idleFor(ShadowChoreographer.getFrameDelay())
    }
}

/** buildActivity(cls).setup() + settle(); call ComposeRobolectric.install() first. */
fun <A : ComponentActivity> launchSettled(cls: Class<A>, maxSteps: Int = 100): ActivityController<A> =
    Robolectric.buildActivity(cls).setup().also { settle(maxSteps) }

private fun composeRoot(view: View): ViewRootForTest? {
    if (view is ViewRootForTest) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
    return null
}

fun ComponentActivity.semanticsRoot(): SemanticsNode =
    (composeRoot(window.decorView) ?: error("no Compose content in $this")).semanticsOwner.unmergedRootSemanticsNode

fun SemanticsNode.descendants(): Sequence<SemanticsNode> = sequence { yield(this@descendants); children.forEach { yieldAll(it.descendants()) } }

/** Has a non-empty part inside the window (a closed ModalNavigationDrawer's items are composed, but off screen). */
fun SemanticsNode.isOnScreen(): Boolean = boundsInWindow.let { it.width > 0f && it.height > 0f }

fun SemanticsNode.labels(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** SemanticsProperties.Text values in tree order; [onScreenOnly] drops off-screen nodes. */
fun ComponentActivity.texts(onScreenOnly: Boolean = true): List<String> = semanticsRoot().texts(onScreenOnly)

private fun SemanticsNode.texts(onScreenOnly: Boolean): List<String> =
    descendants().filter { !onScreenOnly || it.isOnScreen() }
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.toList()

/** Clicks the on-screen node with text or content description [label] (or its nearest ancestor with SemanticsActions.OnClick), then settles. */
fun ComponentActivity.click(label: String, maxSteps: Int = 100) {
    val node = semanticsRoot().descendants().firstOrNull { it.isOnScreen() && label in it.labels() }
        ?: throw AssertionError("no on-screen node '$label' in ${texts(false)}")
    clickNode(node, label, maxSteps)
}

private fun clickNode(found: SemanticsNode, label: String, maxSteps: Int) {
    var node: SemanticsNode? = found
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    val onClick = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("'$label' has no OnClick")
    check(onClick()) { "OnClick of '$label' returned false" }
    settle(maxSteps)
}

/** Every attached Compose root since install() (the activity's content, dialogs, popups), in creation order. */
fun attachedRoots(): List<ViewRootForTest> = ComposeRobolectric.roots.filter { it.view.isAttachedToWindow }

/** On-screen SemanticsProperties.Text values of every attached Compose root, one list per root. */
fun allTexts(): List<List<String>> = attachedRoots().map { it.semanticsOwner.unmergedRootSemanticsNode.texts(true) }

/** Like [click], but looks in every attached Compose root, the last created (topmost) first, e.g. a dialog's button. */
fun clickAnywhere(label: String, maxSteps: Int = 100) {
    val node = attachedRoots().reversed().asSequence().mapNotNull { root ->
        root.semanticsOwner.unmergedRootSemanticsNode.descendants().firstOrNull { it.isOnScreen() && label in it.labels() }
    }.firstOrNull() ?: throw AssertionError("no on-screen node '$label' in ${allTexts()}")
    clickNode(node, label, maxSteps)
}
