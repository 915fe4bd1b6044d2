/*
 * Launches one activity under Robolectric and prints what it shows. The activity's class name
 * comes from the "activity" system property and falls back to a default. After the main looper
 * drains, dump walks the visible view tree, and compose prints the semantics tree of any Compose
 * root inside it. The latest open dialog, the latest toast and the next started activity are then
 * printed after the screen.
 */
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** mvn -q test -Dtest=Start [-Dactivity=<activity class>]: start it under Robolectric, print what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val name = System.getProperty("activity") ?: "com.valbetia.admin.SellerMainActivity"
        // Class.forName fails on an unknown name, and asSubclass fails on a class that is not an
        // Activity.
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        // As Android does, an activity that finishes in onCreate is not started or resumed.
        val controller = Robolectric.buildActivity(cls).create()
        // visible() attaches the window, so views report isShown and dump prints them.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        val activity = controller.get()
        // Runs the work posted during start-up, such as dialogs or Compose frames, before
        // printing.
        shadowOf(Looper.getMainLooper()).idle()
        println("started ${cls.name}")
        dump(activity.window.decorView)
        // A dialog that was already dismissed is not printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog:"); dump(it.window!!.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // An intent without a component is printed whole.
        shadowOf(activity).nextStartedActivity?.let { println("next activity: ${it.component?.className ?: it}") }
    }

    private fun dump(v: View) {
        // A hidden view is skipped together with everything under it.
        if (!v.isShown) return
        // The branches are tried in order, so EditText and Button, both TextViews, must come
        // before the TextView case.
        when (v) {
            is EditText -> println("EditText: ${v.text}")
            is Button -> println("Button: ${v.text}")
            is TextView -> if (v.text.isNotEmpty()) println("TextView: ${v.text}")
            is AdapterView<*> -> for (i in 0 until v.count) println("item: ${v.getItemAtPosition(i)}")
            is RootForTest -> compose(v.semanticsOwner.rootSemanticsNode)
        }
        // An AdapterView's children are its row views, and its items are already printed from the
        // adapter, so they are not walked again.
        if (v is ViewGroup && v !is AdapterView<*>) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }

    // Compose: merged semantics tree, e.g. "Button: Click", "Text: Hello"
    private fun compose(n: SemanticsNode) {
        val c = n.config
        val edit = c.getOrNull(SemanticsProperties.EditableText)
        // A node may carry several text parts; they are joined with spaces.
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        if (edit != null) println("EditText: $edit")
        else if (text != null) println("${c.getOrNull(SemanticsProperties.Role) ?: "Text"}: $text")
        // Children are visited even after a node prints, so nested texts print as well.
        n.children.forEach(::compose)
    }
}
