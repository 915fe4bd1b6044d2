/*
 * Checks the report screens by seeding sales records and reading back their bar charts as
 * label-to-value pairs. Each call to sale() files one block. seed() registers two sellers and
 * spreads their sales over today, yesterday and two sales times, so the date range and the
 * sales-time filter each change which bars appear. Compose screens are driven through semantics
 * nodes, and the date picker through its dialog.
 */
import android.app.DatePickerDialog
import android.content.DialogInterface
import com.github.mikephil.charting.charts.BarChart
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.LedgerSummaryActivity
import com.valbetia.admin.SellerBlockEngineActivity
import com.valbetia.admin.ui.seller.SellerReportsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.BlockCache
import unnamed.SalesBlock
import unnamed.SellerRepository
import unnamed.VoucherLine
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReportsTest : AppTest() {
    /**
     * Captured once per test instance, so seeded dates and expected keys agree.
     */
    private val today = LocalDate.now()

    private fun sale(seller: String, date: LocalDate, vararg lines: Pair<String, Int>, time: String = "morning") =
        BlockCache.addRecord(seller, listOf(SalesBlock("slip", lines.sumOf { it.second }, lines.map { VoucherLine(it.first, it.second, false) })), date.toString(), time)

    /** Each chart's bars as label to value. */
    private fun android.app.Activity.charts() = window.decorView.all().filterIsInstance<BarChart>().map { c ->
        c.data!!.dataSet.entries.map { c.xAxis.valueFormatter!!.getFormattedValue(it.x) to it.y }
    }

    private fun seed() {
        // The commission screen's seller list must hold both sellers for the report to name them.
        CommissionActivity.sellers.addAll(listOf(addSeller("Aung"), addSeller("Bo")))
        sale("1", today, "123" to 300, "456" to 100)
        sale("1", today.minusDays(1), "123" to 150, "123" to 50) // both bets count in the payout
        sale("2", today.minusDays(1), "789" to 700)
        sale("2", today, "123" to 50, time = "evening")
    }

    @Test fun reportsOverDateRangeAndSalesTime() {
        seed()
        prefs("winning_numbers_store").edit().putString("winning_numbers", """{"morning":"123"}""").commit()
        val a = launch<SellerReportsActivity>()
        // The default view shows only today's morning sales. The second seller's sale today is in
        // the evening, so that bar is 0.
        assertEquals(listOf("Aung" to 400f, "Bo" to 0f), a.charts()[0])
        a.nodes().first { it.text() == "Elegir" }.click()
        ShadowDialog.getLatestDialog().cancel() // a cancelled picker opens again
        idle()
        a.nodes().first { it.text() == "Elegir" }.click()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months are zero-based, so monthValue − 1 would be this month and
            // monthValue − 2 is one month back.
            updateDate(today.year, today.monthValue - 2, today.dayOfMonth) // one month back
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        val (sellers, payouts, numbers) = a.charts()
        // Over the wider range the first seller has 400 + 150 + 50 = 600 and the second has 700,
        // with the larger one first.
        assertEquals(listOf("Bo" to 700f, "Aung" to 600f), sellers)
        // Only bets on the winning 123 pay out: stakes of 300 + 150 + 50 = 500, multiplied by 80.
        assertEquals(listOf("Aung" to 500 * 80f), payouts)
        // Amounts are summed per number across sellers and sorted from largest to smallest.
        assertEquals(listOf("123" to 500f, "789" to 700f, "456" to 100f).sortedByDescending { it.second }, numbers)
        a.nodes().first { it.text() == "မနက်" }.popupClick()
        a.nodes().last { it.text() == "Todos" }.popupClick()
        idle()
        // With every sales time included, the second seller adds the evening 50 to reach 750.
        assertEquals("Bo" to 750f, a.charts()[0][0])
    }

    @Test fun ledgerShowsTopFiveNumbers() {
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        sale("1", today, "111" to 10, "222" to 20, "333" to 30, "444" to 40, "555" to 50, "666" to 60)
        sale("2", today, "111" to 100)
        sale("2", today.minusDays(1), "999" to 900)
        val chart = launch<LedgerSummaryActivity>().charts().single()
        // Worked: 111 totals 10 + 100 = 110. 222 ranks sixth and is cut, and yesterday's 999 falls
        // outside the day.
        assertEquals(listOf("111" to 110f, "666" to 60f, "555" to 50f, "444" to 40f, "333" to 30f), chart)
    }

    @Test fun blockEngineSendsSelectionToBroker() {
        prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()
        val a = launch<SellerBlockEngineActivity>()
        // Types the recipient name into the last editable field.
        a.nodes().last { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.SetText) }.type("Dine")
        a.node("ပို့မည်").click()
        // Sending with no row toggled shows no toast text and stores no snapshot.
        assertEquals("", ShadowToast.getTextOfLatestToast())
        assertNull(prefs("break_snapshot_store").getString("first_${today}_morning", null))
        // Toggles the first selectable row.
        a.nodes().first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) }.click()
        a.node("ပို့မည်").click()
        assertEquals("Dine သို့ စာရင်းပို့ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        assertTrue(SellerRepository.getAll().any { it.name == "Dine" })
        // The assignment key joins the name, date and sales-time id with bars, and its entry lists
        // the sent sales time.
        assertEquals(listOf("morning"), SellerRepository.assignments["Dine|$today|morning"]!!.map { it.id })
        assertNotNull(prefs("break_snapshot_store").getString("first_${today}_morning", null))
        // The sent counter now shows one.
        assertNotNull(a.nodes().firstOrNull { it.text() == "ပို့ပြီး: 1" })
    }
}
