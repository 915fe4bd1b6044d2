/*
 * Support code shared by the Robolectric tests. AppTest empties the app's static caches before
 * each test, gives access to shared preferences, and launches activities fully set up with the
 * main looper drained. The top-level helpers flatten view trees and press dialog buttons. They
 * also gather the Compose semantics nodes of every open window and run their click and text
 * actions directly, idling the looper afterwards so the results can be checked.
 */
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valbetia.admin.CommissionActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.BlockCache
import unnamed.SellerRepository

/** Clears the app's in-memory copies, which outlive a test in Robolectric's sandbox. */
abstract class AppTest {
    /**
     * The application of the current Robolectric sandbox, which is new for each test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun clearStores() {
        // Static objects outlive the sandbox, so their caches and the sellers list are reset here
        // before any activity starts.
        dropMemory()
        CommissionActivity.sellers.clear()
    }

    /** Forgets the sellers and records read from the store, as a new start of the app does. */
    fun dropMemory() = listOf(BlockCache, SellerRepository).forEach { it.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.set(it, null) }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    fun prefs(name: String) = app.getSharedPreferences(name, 0)

    /** The activation the app itself never writes. */
    fun activate() = prefs("license_prefs").edit().putBoolean("activated", true).commit()

    /**
     * Adds a broker and returns the first stored seller with that name. If the add stored nothing,
     * first() throws.
     */
    fun addSeller(name: String) = SellerRepository.run { addBroker(name); getAll().first { it.name == name } }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible. idle()
     * then runs whatever those steps posted.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Reified, so callers write launch<X>(). A null intent becomes a plain explicit intent for T.
     */
    inline fun <reified T : Activity> launch(intent: Intent? = null): T = start(T::class.java, intent ?: Intent(app, T::class.java))
}

/**
 * Runs every task currently due on the main looper.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Fails when no alert dialog has been shown yet, because the cast then gets null.
 */
fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/**
 * Presses the positive button unless told otherwise, then drains the looper so the dialog's
 * effects are visible.
 */
fun AlertDialog.click(which: Int = AlertDialog.BUTTON_POSITIVE) { getButton(which).performClick(); idle() }

/**
 * Pre-order, depth-first: a view comes before its children. That is why first() and index lookups
 * follow on-screen tree order.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** Compose nodes (merged) of every shown window: the screen and its popups. */
@Suppress("UNCHECKED_CAST", "UnusedReceiverParameter")
fun Activity.nodes(): List<SemanticsNode> {
    // Pre-order over the semantics tree, so a parent precedes its children.
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    val global = Class.forName("android.view.WindowManagerGlobal")
    // The hidden WindowManagerGlobal lists the root view of every window, popups included, so the
    // receiver activity is not needed.
    val roots = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
    return roots.flatMap { it.all() }.filterIsInstance<RootForTest>().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
}

/**
 * Gives an empty string for a node without text, so comparisons never see null.
 */
fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: ""

/**
 * Throws NoSuchElementException when no node has exactly this text.
 */
fun Activity.node(text: String) = nodes().first { it.text() == text }

/**
 * Invokes the node's click action directly instead of a touch. It fails when the node has no
 * OnClick action.
 */
fun SemanticsNode.click() { config[SemanticsActions.OnClick].action!!(); idle() }

/** A click that opens or closes a popup menu, which never lets the looper go idle here: its steps run one at a time. */
fun SemanticsNode.popupClick() { config[SemanticsActions.OnClick].action!!(); repeat(40) { shadowOf(Looper.getMainLooper()).runOneTask() } }

/**
 * The new text is given as an AnnotatedString. Idling lets recomposition show it.
 */
fun SemanticsNode.type(s: String) { config[SemanticsActions.SetText].action!!(AnnotatedString(s)); idle() }
