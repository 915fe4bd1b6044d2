/*
 * Drives the seller home screen through Robolectric and checks what it shows and which screens it
 * opens. Every test except the one that proves an unactivated launch is turned away calls
 * activate() first. Tests then seed the shared stores (the sales-record cache, the sales-time list
 * and named preference files) before launching, because the screen reads them when it is created.
 * record() and text() keep seeding and reading short, and dates default to today so that the
 * screen's default day sees the records.
 */
import android.view.View
import android.widget.TextView
import com.triplekingkeygen.R
import com.valbetia.admin.LicenseActivationActivity
import com.valbetia.admin.PasteActivity
import com.valbetia.admin.SalesTime
import com.valbetia.admin.SellerMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import unnamed.BlockCache
import unnamed.SalesBlock
import unnamed.SalesTimeRepository
import unnamed.VoucherLine
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * Stores one record for the seller. It holds a single block labelled "123 <amount>" whose only
     * line bets that amount on 123, filed under today and the morning sales time unless the caller
     * says otherwise.
     */
    private fun record(seller: String, amount: Int, time: String = "morning", date: String = LocalDate.now().toString()) =
        BlockCache.addRecord(seller, listOf(SalesBlock("123 $amount", amount, listOf(VoucherLine("123", amount, false)))), date, time)

    private fun SellerMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun failedSecurityCheckShowsUncancellableDialogThatClosesTheApp() {
        activate()
        // A fingerprint that looks like an emulator makes the security check fail on launch.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator")
        val activity = launch<SellerMainActivity>()
        val d = dialog()
        // The dialog cannot be dismissed, so its button is the only way out, and pressing it
        // finishes the activity.
        assertFalse(shadowOf(d).isCancelable)
        assertTrue(shadowOf(d).message.contains("Emulator"))
        d.click()
        assertTrue(activity.isFinishing)
    }

    @Test fun withoutActivationOpensActivationScreenAndCloses() {
        // There is no activate() call here, so creating the screen must finish it and hand over to
        // license activation.
        val activity = Robolectric.buildActivity(SellerMainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(LicenseActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun summaryOfCurrentSalesTime() {
        activate()
        // Morning carries a 20 percent commission, and evening is given no percent.
        SalesTimeRepository.saveSalesTimes(app, listOf(SalesTime("morning", "မနက်", percent = 20.0), SalesTime("evening", "ညနေ")))
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        record("1", 12_345)
        // This evening sale must be left out, since only the current sales time is summed.
        record("1", 500, time = "evening")
        val a = launch<SellerMainActivity>()
        // Worked numbers: 12,345 in sales at 20 percent gives a commission of 2,469, and 12,345 −
        // 2,469 leaves 9,876.
        assertEquals("12,345", a.text(R.id.tvTotalSales))
        assertEquals("2,469 ( 20% )", a.text(R.id.tvCommission))
        assertEquals("9,876", a.text(R.id.tvTotal))
        assertTrue(a.text(R.id.tvDate).contains("ဒီနေ့ - မနက်"))
    }

    @Test fun commissionIsTenPercentWhenNoSalesTimeMatches() {
        activate()
        // With no sales times saved, the current id matches nothing.
        SalesTimeRepository.saveSalesTimes(app, emptyList())
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "gone").commit()
        record("1", 1000, time = "gone")
        val a = launch<SellerMainActivity>()
        // The fallback rate is 10 percent, so 1,000 in sales gives 100.
        assertEquals("100 ( 10% )", a.text(R.id.tvCommission))
        // The date label still names a sales time even though none is saved.
        assertTrue(a.text(R.id.tvDate).contains("မနက်"))
    }

    @Test fun calendarPickIsStoredAndShown() {
        activate()
        val a = launch<SellerMainActivity>()
        a.findViewById<View>(R.id.ivCalendar).performClick()
        val d = dialog()
        // The picker lists 30 days. Index 27 is expected to be two days before today, so index 29
        // is today.
        assertEquals(30, d.listView.adapter.count)
        shadowOf(d).clickOnItem(27)
        idle()
        val picked = LocalDate.now().minusDays(2)
        // The pick is stored under selected_date as an ISO date string.
        assertEquals(picked.toString(), prefs("seller_settings_prefs").getString("selected_date", null))
        // The label starts with the picked day as dd.MM.yyyy, followed by " ( ".
        assertTrue(a.text(R.id.tvDate).startsWith("%02d.%02d.%04d ( ".format(picked.dayOfMonth, picked.monthValue, picked.year)))
    }

    @Test fun dateLabelTapRedrawsSummary() {
        activate()
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        val a = launch<SellerMainActivity>()
        // This sale is recorded after launch, so the summary can only show it once something
        // redraws it.
        record("1", 700)
        // Tapping the date label opens the same 30-day list as the calendar icon.
        a.findViewById<View>(R.id.tvDate).performClick()
        assertEquals(30, dialog().listView.adapter.count)
        // Index 29 is today, and picking it must redraw the totals so that the 700 appears.
        shadowOf(dialog()).clickOnItem(29)
        idle()
        assertEquals("700", a.text(R.id.tvTotalSales))
    }

    @Test fun clipboardPicksSellerForPaste() {
        activate()
        val a = launch<SellerMainActivity>()
        a.findViewById<View>(R.id.ivClipboard).performClick()
        // With no sellers, the button only shows a toast and opens nothing.
        assertEquals("ကော်မရှင် စာရင်းမရှိပါ", ShadowToast.getTextOfLatestToast())
        addSeller("Mg Mg")
        val seller = addSeller("Aye Aye")
        a.findViewById<View>(R.id.ivClipboard).performClick()
        // Index 1 is the second seller added, so the paste screen must receive that seller's
        // commission id rather than the first seller's.
        shadowOf(dialog()).clickOnItem(1)
        idle()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PasteActivity::class.java.name, next.component!!.className)
        assertEquals(seller.commissionId, next.getStringExtra("commissionId"))
    }

    @Test fun permutationCardForThreeDigitWinningNumber() {
        activate()
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        // Winning numbers are stored as JSON keyed by sales-time id.
        prefs("winning_numbers_store").edit().putString("winning_numbers", """{"morning":"112"}""").commit()
        val a = launch<SellerMainActivity>()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardPermutations).visibility)
        // Collects every non-empty TextView under the rows container, in layout order.
        val shown = a.findViewById<View>(R.id.llPermutationRows).all().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }
        // For the winning number 112, the card lists exactly these five numbers in this order.
        assertEquals(listOf("121", "211", "112", "113", "111"), shown)
        // With no saved name, the name field shows ST.
        assertEquals("ST", a.text(R.id.etPermName))
        prefs("winning_numbers_store").edit().putString("winning_numbers", """{"morning":"12"}""").commit()
        // On a fresh launch, a two-digit winning number hides the card.
        launch<SellerMainActivity>().let { assertEquals(View.GONE, it.findViewById<View>(R.id.cardPermutations).visibility) }
    }

    @Test fun blankPermNameSavesAsST() {
        activate()
        val a = launch<SellerMainActivity>()
        // Input made only of spaces counts as blank.
        a.findViewById<TextView>(R.id.etPermName).text = "  "
        a.findViewById<View>(R.id.btnSavePermName).performClick()
        assertEquals("ST", prefs("perm_table_prefs").getString("perm_name", null))
        a.findViewById<TextView>(R.id.etPermName).text = "Table A"
        a.findViewById<View>(R.id.btnSavePermName).performClick()
        // Any other text is stored exactly as typed.
        assertEquals("Table A", prefs("perm_table_prefs").getString("perm_name", null))
    }

    @Test fun buttonsOpenTheirScreens() {
        activate()
        val a = launch<SellerMainActivity>()
        // Each entry pairs a button or icon with the class name, relative to the app package, that
        // tapping it must start.
        mapOf(
            R.id.btnSales to "SellerSalesActivity", R.id.btnUsers to "SellerBlockEngineActivity",
            R.id.btnInventory to "LedgerSummaryActivity", R.id.btnFinance to "TextReplacementActivity",
            R.id.btnReports to "ui.seller.SellerReportsActivity", R.id.btnSettings to "MoreFeaturesActivity",
            R.id.ivSettings to "SellerSettingsActivity"
        ).forEach { (id, screen) ->
            a.findViewById<View>(id).performClick()
            // Loading the class by name also proves that the started class exists.
            val cls = Class.forName(shadowOf(a).nextStartedActivity.component!!.className)
            assertEquals("com.valbetia.admin.$screen", cls.name)
            // Started on its own, each target screen must stay open.
            assertFalse(start(cls.asSubclass(android.app.Activity::class.java)).isFinishing)
        }
    }
}
