/*
 * Robolectric tests of the settings screens. Each test launches an activity through
 * AppTest.launch, finds widgets by walking its view tree or its Compose nodes, and answers
 * dialogs. It then checks the latest toast, the activity's fields, and what the stores and shared
 * preferences hold. Screens that keep data per sales time need morning() first, because it commits
 * the current sales time before the activity is created. RecyclerViews must be measured and laid
 * out by hand before their rows exist.
 */
import android.content.ClipboardManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.BrakeSettingsActivity
import com.valbetia.admin.CloseNumberActivity
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.LicenseGeneratorActivity
import com.valbetia.admin.MoreFeaturesActivity
import com.valbetia.admin.SellerSettingsActivity
import com.valbetia.admin.TextReplacementActivity
import com.valbetia.admin.TopCloseNumberActivity
import com.valbetia.admin.license.LicenseManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CloseNumberStore
import unnamed.ModeHolder
import unnamed.SalesTimeRepository
import unnamed.SellerRepository
import unnamed.TextReplacementStore
import unnamed.TextRule

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Matches the whole label exactly and takes the first such Button in tree order. It throws
     * NoSuchElementException when no button has that text.
     */
    private fun android.app.Activity.button(text: String) = window.decorView.all().filterIsInstance<Button>().first { it.text == text }

    /** Types into the shown dialog's fields and presses its positive button. */
    private fun answer(vararg texts: String) {
        // The latest alert dialog is used, so the caller must have just opened it.
        val d = dialog()
        // Pairs the dialog's EditTexts with the texts in tree order. Fields beyond the texts keep
        // their content, and texts beyond the fields are dropped.
        d.window!!.decorView.all().filterIsInstance<EditText>().zip(texts).forEach { (e, t) -> e.setText(t) }
        d.click()
    }

    /**
     * commit() writes synchronously, so the activity reads "morning" as the current sales time as
     * soon as it is created.
     */
    private fun morning() = prefs("seller_settings_prefs").edit().putString("current_sales_time_id", "morning").commit()

    @Test fun moreFeaturesOpensSettingsScreens() {
        val a = launch<MoreFeaturesActivity>()
        // Each click queues one started intent, and nextStartedActivity takes it off the queue, so
        // the list follows the buttons' screen order. A button that starts nothing yields null and
        // fails the test at component.
        val screens = a.window.decorView.all().filterIsInstance<Button>().map { it.performClick(); shadowOf(a).nextStartedActivity.component!!.className }
        assertEquals(listOf(CommissionActivity::class, com.valbetia.admin.BrakeSettingsActivity::class, CloseNumberActivity::class,
            TopCloseNumberActivity::class, LicenseGeneratorActivity::class).map { it.java.name }, screens)
    }

    @Test fun breakForAllNumbersOfCurrentSalesTime() {
        morning()
        val a = launch<BrakeSettingsActivity>()
        a.button("ဘရိတ်သတ်မှတ်မည်").performClick()
        answer("5000")
        // One break is set for every three-digit number, 000 through 999, which is 1000 entries.
        assertEquals(1000, a.breakMap.size)
        // Keys are zero-padded three-character strings, so 7 is stored as "007".
        assertEquals(5000, SellerRepository.loadBreaks(app, "morning")["007"])
        // The same amount is also saved on the morning sales time itself.
        assertEquals(5000, SalesTimeRepository.loadSalesTimes(app).first { it.id == "morning" }.breakMinutes)
        assertEquals(1000, a.window.decorView.all().filterIsInstance<ListView>().first().adapter.count)
        assertEquals("ဘရိတ်ပမာဏ 5,000 (မနက်) သတ်မှတ်ပြီး", ShadowToast.getTextOfLatestToast())
        a.button("ဘရိတ်သတ်မှတ်မည်").performClick()
        // An empty answer keeps the earlier break: globalBreak stays 5000 rather than being
        // cleared.
        answer("")
        assertEquals(5000, a.globalBreak)
    }

    @Test fun closedNumbersAddRejectDuplicateRemove() {
        morning()
        val a = launch<CloseNumberActivity>()
        // Opens the add dialog, submits n and returns the latest toast. If a step shows no new
        // toast, this returns the previous toast's text.
        fun add(n: String): String? { a.button("ထည့်မည်").performClick(); answer(n); return ShadowToast.getTextOfLatestToast() }
        assertEquals("ဂဏန်း 123 ထည့်ပြီးပါပြီ", add("123"))
        // Only three-digit input is accepted: "12" is refused, and the store keeps just one
        // number.
        assertEquals("၃လုံးဂဏန်းသာ ထည့်ပေးပါ", add("12"))
        // A number already present is refused, not added twice.
        assertEquals("ဂဏန်း 123 ရှိပြီးသားပါ", add("123"))
        add("456")
        assertEquals(setOf("123", "456"), ModeHolder.loadCloseNumbers(a).keys)
        val list = a.window.decorView.all().filterIsInstance<RecyclerView>().first()
        // Without a measure and layout pass the RecyclerView has no child rows, and getChildAt(0)
        // would be null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Row 0 holds "123", the first number added. Its button asks for confirmation, which the
        // next line accepts.
        list.getChildAt(0).all().filterIsInstance<Button>().first().performClick()
        dialog().click()
        // Both the activity's list and the stored map lose the number.
        assertEquals(listOf("456"), a.closeNumbers)
        assertEquals(setOf("456"), ModeHolder.loadCloseNumbers(a).keys)
    }

    @Test fun closedTopNumbersTakeOneDigit() {
        morning()
        val a = launch<TopCloseNumberActivity>()
        // This screen takes a single digit only, so "12" is refused by a toast before "5" is
        // added.
        a.button("ထည့်မည်").performClick(); answer("12")
        assertEquals("၁လုံးဂဏန်းသာ ထည့်ပေးပါ", ShadowToast.getTextOfLatestToast())
        a.button("ထည့်မည်").performClick(); answer("5")
        assertEquals(setOf("5"), CloseNumberStore.loadNumbers(a).keys)
        val list = a.window.decorView.all().filterIsInstance<RecyclerView>().first()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(0).all().filterIsInstance<Button>().first().performClick()
        dialog().click()
        assertTrue(a.topNumbers.isEmpty() && CloseNumberStore.loadNumbers(a).isEmpty())
    }

    @Test fun textRulesAddEditDelete() {
        val a = launch<TextReplacementActivity>()
        a.button("Rule ထည့်မည်").performClick()
        // The dialog's two fields take the pattern first and then the replacement.
        answer("x", "*")
        val list = a.window.decorView.all().filterIsInstance<RecyclerView>().first()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // A row shows its rule as pattern, arrow, replacement.
        assertEquals("x → *", (list.getChildAt(0).all().filterIsInstance<TextView>().first()).text.toString())
        // In each row, button 0 edits the rule and button 1 deletes it.
        list.getChildAt(0).all().filterIsInstance<Button>()[0].performClick()
        // The replacement is a single space, and the assertion below needs it stored unchanged,
        // with no trimming.
        answer("x", " ")
        assertEquals(listOf(" "), TextReplacementStore.loadRules(a).map { it.replacement })
        list.getChildAt(0).all().filterIsInstance<Button>()[1].performClick()
        dialog().click()
        assertTrue(TextReplacementStore.loadRules(a).isEmpty() && a.rules.isEmpty())
    }

    @Test fun licenceKeyIsCopiedAndScreenCloses() {
        val a = launch<LicenseGeneratorActivity>()
        a.window.decorView.all().filterIsInstance<EditText>().first().setText("device-42")
        a.button("Key ထုတ်မည်").performClick()
        // The generated key is read from the shown dialog's message.
        val key = shadowOf(dialog()).message.toString()
        // The key must be four groups of four uppercase hexadecimal digits joined by hyphens.
        assertTrue(key.matches(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){3}")))
        dialog().click()
        assertEquals(key, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Confirming copies the key and closes the screen.
        assertTrue(a.isFinishing)
        // Generating a key does not activate this installation.
        assertFalse(LicenseManager.isActivated(app))
    }

    @Test fun commissionsListAndAdd() {
        // The seller added beforehand must appear first, ahead of the one added on screen.
        addSeller("Mg Mg")
        val a = launch<CommissionActivity>()
        a.window.decorView.all().filterIsInstance<EditText>().first().setText("Ko Ko")
        a.button("ထည့်မည်").performClick()
        val list = a.window.decorView.all().filterIsInstance<ListView>().first()
        assertEquals(listOf("Mg Mg", "Ko Ko"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // sellers is shared static state, which AppTest.clearStores empties before each test.
        assertEquals(listOf("Mg Mg", "Ko Ko"), CommissionActivity.sellers.map { it.name })
    }

    @Test fun sellerSettingsPickSalesTimeAndWinningNumber() {
        morning()
        val a = launch<SellerSettingsActivity>()
        // The second node that carries a Selected state is the evening option. Clicking it
        // rewrites the current sales time at once.
        a.nodes().filter { it.config.contains(SemanticsProperties.Selected) }[1].click()
        assertEquals("evening", prefs("seller_settings_prefs").getString("current_sales_time_id", null))
        // Opens the dropdown whose field shows the morning label. popupClick steps the looper by
        // hand because the popup never lets it go idle.
        a.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "မနက်" }.popupClick()
        // Popup windows come after the screen in nodes(), so last() picks the dropdown entry
        // rather than a screen text with the same label.
        a.nodes().last { it.text() == "ညနေ" }.popupClick() // the dropdown's item
        // The last node that accepts SetText is the winning-number field.
        a.nodes().last { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.SetText) }.type("745")
        a.node("သိမ်းမည်").click()
        // Numbers are saved as a JSON object keyed by sales time id, so the number went under the
        // time chosen in the dropdown.
        assertEquals("""{"evening":"745"}""", prefs("winning_numbers_store").getString("winning_numbers", "{}"))
    }
}
