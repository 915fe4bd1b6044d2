/*
 * Checks the paste flow, which turns a typed slip into a saved sales record for one seller.
 * paste() sets the morning sales time, opens the paste screen for commission id 7, types into its
 * first text field and presses its first button. The test answers the dialogs the save raises, and
 * then saved() reads the single stored record back. Text rules, closed numbers and per-number
 * breaks are seeded beforehand, because the save applies them.
 */
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.valbetia.admin.PasteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.BlockCache
import unnamed.ModeHolder
import unnamed.SalesBlock
import unnamed.SellerRepository
import unnamed.TextReplacementStore
import unnamed.TextRule
import unnamed.VoucherLine
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PasteTest : AppTest() {
    private fun paste(slip: String): PasteActivity {
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        val a = launch<PasteActivity>(Intent(app, PasteActivity::class.java).putExtra("commissionId", "7"))
        a.window.decorView.all().filterIsInstance<EditText>().first().setText(slip)
        a.window.decorView.all().filterIsInstance<Button>().first().performClick()
        // Runs pending main-looper work so that the dialogs raised by the button press are showing
        // before the test answers them.
        idle()
        return a
    }

    /**
     * single() fails if the seller has no record or more than one.
     */
    private fun saved() = BlockCache.getRecords("7").single()

    @Test fun slipWithRulesIsSavedForTheSeller() {
        // The rule turns every asterisk into a space before the slip is split.
        TextReplacementStore.saveRules(app, listOf(TextRule("1", "*", " ")))
        // The blank line is skipped, which gives two blocks. 123 and 456 each take 500 and 789
        // takes 200, so the total is 1,200.
        val a = paste("123*456 500\n\n789 200")
        dialog().click()
        val r = saved()
        assertEquals(listOf("123 456 500", "789 200"), r.blocks.map { it.label })
        assertEquals(1200, r.total)
        // The record lands under today's date and the morning sales time set by paste().
        assertEquals(LocalDate.now().toString() to "morning", r.date to r.timeOfDay)
        assertEquals("စာရင်းတင်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test fun closedNumberIsHeldBack() {
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        ModeHolder.saveCloseNumbers(app, linkedMapOf("456" to 0))
        paste("123 456 500")
        dialog().click() // blocked-numbers dialog: go on without them
        dialog().click() // confirm
        // Only the 123 line survives, because the closed 456 is dropped from the block.
        assertEquals(listOf(VoucherLine("123", 500, false)), saved().blocks.single().lines)
    }

    @Test fun breakCutsOneAmountAndDropsAnother() {
        // Breaks cap 123 at 300 and 456 at 100 for the morning.
        SellerRepository.saveBreaks(app, "morning", mapOf("123" to 300, "456" to 100))
        // Another seller already holds 100 on 456 today, which uses up that number's break.
        BlockCache.addRecord("1", listOf(SalesBlock("456 100", 100, listOf(VoucherLine("456", 100, false)))), LocalDate.now().toString(), "morning")
        paste("123 500\n456 50\n789 40")
        dialog().click()
        // 123 500 is cut to 300 and 456 50 is dropped. 789 40 has no break, so it passes
        // unchanged.
        assertEquals(listOf("123 300", "789 40"), saved().blocks.map { it.label })
    }

    @Test fun amountChangeRewritesLastGroupOfLabel() {
        SellerRepository.saveBreaks(app, "morning", mapOf("123" to 300, "456" to 300))
        // Both numbers share one amount, so cutting it to 300 rewrites the trailing amount in the
        // label.
        paste("123 456 500")
        dialog().click()
        assertEquals("123 456 300", saved().blocks.single().label)
    }
}
