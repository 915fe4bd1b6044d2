/*
 * Calls standalone helpers directly, without launching screens. The helpers cover the model
 * factory, package signatures, sales-time settings, card and window insets, span deletion,
 * closed-number storage and its dialog, a flow collector that restarts work for each value, the
 * keypad's long press, text-rule storage and the printer's bitmap output. Most calls go through
 * ModeHolder and read the current sales-time id from the seller settings preferences, so current()
 * is set before anything that depends on it.
 */
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Selection
import android.text.Spanned
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.valbetia.admin.SalesTime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppState
import unnamed.BlockedEntry
import unnamed.BluetoothPrinter
import unnamed.CardBackgroundDrawable
import unnamed.CardViewHolder
import unnamed.ChildCancellationException
import unnamed.DefaultRetainedModel
import unnamed.DeletableSpan
import unnamed.InsetsSnapshot
import unnamed.LongClickHandler
import unnamed.ModeHolder
import unnamed.NumberKeypad
import unnamed.PaddingState
import unnamed.SalesTimeRepository
import unnamed.ScopedFlow
import unnamed.ScopedFlowCollector
import unnamed.StateRetainingModel
import unnamed.TextReplacementStore
import unnamed.TextRule
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class PublicPiecesTest : AppTest() {
    /**
     * commit() writes synchronously, so the next call already sees the value.
     */
    private fun current(id: String) = prefs("seller_settings_prefs").edit().putString("current_sales_time_id", id).commit()

    @Test fun modelFactoryRetainsStateForMode23Only() {
        // Only mode 23 yields a model that retains state, while the shared modeTwo instance yields
        // the default one.
        assertTrue((ModeHolder(23).create(null) as StateRetainingModel).retainState)
        assertTrue(ModeHolder.modeTwo.create(null) is DefaultRetainedModel)
    }

    @Test fun packageSignaturesOfInstalledPackagesOnly() {
        // Asking for the app's own package must not throw.
        ModeHolder.modeTwo.getPackageSignatures(app.packageManager, app.packageName)
        assertThrows(PackageManager.NameNotFoundException::class.java) { ModeHolder.modeTwo.getPackageSignatures(app.packageManager, "no.such.app") }
    }

    @Test fun salesTimeLimitAndRatioOfCurrentSalesTime() {
        // Constructed before the lookups below, which take no context argument of their own.
        AppState(app)
        SalesTimeRepository.saveSalesTimes(app, listOf(SalesTime("night", "ည", limit = 25, ratio = 70f)))
        current("night")
        assertEquals(25 to 70f, ModeHolder.modeTwo.getSalesTimeLimit() to ModeHolder.modeTwo.getSalesTimeRatio())
        current("none")
        // An unknown id falls back to a limit of 10 and a ratio of 80.
        assertEquals(10 to 80f, ModeHolder.modeTwo.getSalesTimeLimit() to ModeHolder.modeTwo.getSalesTimeRatio())
    }

    @Test fun cardInsetsFollowElevationAndCompatPadding() {
        val card = CardView(app)
        val holder = CardViewHolder(card, CardBackgroundDrawable(Color.WHITE, 10f))
        card.useCompatPadding = true
        // 4 is the elevation, and with compat padding the card's background takes it as its
        // padding.
        ModeHolder.modeTwo.applyCardInsets(4f, holder)
        assertEquals(4f, holder.background.padding)
        // With radius 10, the expected 7 and 9 match CardView's usual shadow padding. The sides
        // get ceil(4 + (1 − cos 45°) × 10) = ceil(6.93) = 7, and the top and bottom get ceil(4 ×
        // 1.5 + 2.93) = ceil(8.93) = 9.
        assertEquals(android.graphics.Rect(7, 9, 7, 9), holder.shadowPadding)
        card.useCompatPadding = false
        ModeHolder.modeTwo.applyCardInsets(4f, holder)
        // Without compat padding, no shadow space is reserved and the background is not inset.
        assertTrue(holder.shadowPadding.isEmpty)
        assertFalse(holder.background.insetForPadding)
    }

    @Test fun windowInsetsAddToPaddingSwappedForRtl() {
        val view = View(app)
        ModeHolder.modeTwo.onApplyInsets(view, InsetsSnapshot(3, 0, 5, 7), PaddingState(1, 2, 1, 1))
        // Each side is its inset plus its base padding: start 3 + 1 = 4, top 0 + 2 = 2, end 5 + 1
        // = 6 and bottom 7 + 1 = 8.
        assertEquals(listOf(4, 2, 6, 8), listOf(view.paddingStart, view.paddingTop, view.paddingEnd, view.paddingBottom))
        view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        ModeHolder.modeTwo.onApplyInsets(view, InsetsSnapshot(3, 0, 5, 7), PaddingState(1, 2, 1, 1))
        // In right-to-left layout the two side insets swap, so start gets 5 + 1 = 6 and end gets 3
        // + 1 = 4.
        assertEquals(listOf(6, 4), listOf(view.paddingStart, view.paddingEnd))
    }

    @Test fun deletionAroundCursorRemovesTouchedSpanWhole() {
        val text = SpannableStringBuilder("ab@mention cd")
        // The span covers "@mention", from offset 2 to offset 10.
        text.setSpan(DeletableSpan(), 2, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(text, 10)
        val connection = BaseInputConnection(View(app), true)
        // With the cursor at the span's end, deleting one character before it removes all of
        // "@mention". That leaves "ab cd", and the call returns true.
        assertTrue(ModeHolder.deleteSpanAtCursor(connection, text, 1, 0, false))
        assertEquals("ab cd", text.toString())
        Selection.setSelection(text, 1, 2)
        // With a non-empty selection over plain text, the call reports false.
        assertFalse(ModeHolder.deleteSpanAtCursor(connection, text, 1, 0, true))
    }

    @Test fun closedNumbersAreStoredPerSalesTime() {
        current("morning")
        ModeHolder.saveCloseNumbers(app, linkedMapOf("123" to 0))
        current("evening")
        // Switching the sales time hides the morning list, so each sales time keeps its own closed
        // numbers.
        assertTrue(ModeHolder.loadCloseNumbers(app).isEmpty())
        current("morning")
        assertEquals(setOf("123"), ModeHolder.loadCloseNumbers(app).keys)
    }

    @Test fun blockedNumbersDialogListsClosedOnesAndCancelKeepsNothing() {
        current("morning")
        ModeHolder.saveCloseNumbers(app, linkedMapOf("456" to 0))
        var passed: List<BlockedEntry>? = null
        // Of the two entries, only 456 is closed.
        ModeHolder.showBlockedNumbersDialog(app, arrayListOf(BlockedEntry("123", 5), BlockedEntry("456", 9))) { passed = it }
        val lines = dialog().window!!.decorView.all().filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        // Only closed entries are listed, each written as number = amount.
        assertTrue("456 = 9" in lines && "123 = 5" !in lines)
        dialog().click(android.app.AlertDialog.BUTTON_NEGATIVE)
        // Cancelling never calls the callback.
        assertEquals(null, passed)
    }

    @Test fun newValueCancelsAndJoinsRunningTransform() = runBlocking {
        val events = mutableListOf<String>()
        val owner = object : ScopedFlow {
            override suspend fun <T> transform(collector: FlowCollector<T>, value: T) {
                events += "start $value"
                // Suspends until it is cancelled, and logs the cancellation before rethrowing it.
                // The event order therefore shows that the old run ended before the next one
                // began.
                try { awaitCancellation() } catch (e: ChildCancellationException) { events += "cancelled $value"; throw e }
            }
        }
        // The collector keeps its running job here, which lets the test cancel it.
        val job = Ref.ObjectRef<Job?>()
        val scope = this
        val collector = ScopedFlowCollector(job, scope, owner, FlowCollector<Int> {})
        // yield() lets the launched transform start before the next emit.
        collector.emit(1); yield()
        collector.emit(2); yield()
        // The second value cancelled the first transform, and that transform finished before the
        // second one started.
        assertEquals(listOf("start 1", "cancelled 1", "start 2"), events)
        // The last transform never ends on its own, so it is cancelled to let runBlocking return.
        job.element!!.cancel()
    }

    @Test fun keypadLongPressHandsOverNumber() {
        val keypad = NumberKeypad()
        var got: String? = null
        keypad.onNumberClick = { got = it }
        // A long press reports itself as handled and passes the key's digit to onNumberClick.
        assertTrue(LongClickHandler(0, keypad, "7").onLongClick(View(app)))
        assertEquals("7", got)
    }

    @Test fun textRulesSavedAndLoadedBrokenStoreLoadsNone() {
        TextReplacementStore.saveRules(app, listOf(TextRule("1", "a", "b"), TextRule("2", "*", " ")))
        // Rules round-trip with their order kept.
        assertEquals(listOf(TextRule("1", "a", "b"), TextRule("2", "*", " ")), TextReplacementStore.loadRules(app))
        prefs("text_replacement_store").edit().putString("rules", """[{"id":"1"}]""").commit()
        // A single entry missing its fields makes the whole load return an empty list rather than
        // a partial one.
        assertTrue(TextReplacementStore.loadRules(app).isEmpty())
    }

    @Test fun printBitmapSendsResetThenRasterBands() {
        val bitmap = Bitmap.createBitmap(10, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Puts two black pixels on the first row, one in the first column and one in the last.
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(9, 0, Color.BLACK)
        val out = ByteArrayOutputStream()
        BluetoothPrinter.printBitmap(out, bitmap)
        val b = out.toByteArray()
        // After the two-byte reset comes a raster header giving a width of 2 bytes (10 pixels
        // rounded up to 16 bits) and a height of 256 rows. Row one's bytes are 0x80 for pixel 0
        // and 0x40 for pixel 9, which is the second bit of the second byte.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 0, 1, 0x80.toByte(), 0x40), b.copyOf(12))
        // The first band ends after the 2-byte reset, its 8-byte header and 256 rows of 2 bytes
        // each.
        val second = 2 + 8 + 256 * 2
        // The second band covers the remaining 300 − 256 = 44 rows.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 44, 0), b.copyOfRange(second, second + 8))
        // Nothing follows the second band's 44 × 2 data bytes.
        assertEquals(second + 8 + 44 * 2, b.size)
    }
}
