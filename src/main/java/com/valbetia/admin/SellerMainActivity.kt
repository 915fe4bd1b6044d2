/*
 * Serves as the seller home screen: entry is gated first by a security check and then by an
 * activation check, and only then are the dashboard views bound and the navigation buttons wired.
 * updateSummary rebuilds everything shown from shared preferences (chosen date, current sales time
 * id, stored winning numbers) and from the sales records in SalesRecordRepository. The calendar
 * icon and the date label both store a picked date and call updateSummary, while onResume resets
 * the stored date to today whenever the screen returns. When a three-digit winning number is
 * stored for the session, a card lists its digit reorderings and its two neighbours in a grid
 * built at runtime.
 */
package com.valbetia.admin

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.valbetia.admin.license.LicenseManager
import com.valbetia.admin.security.SecurityChecker
import com.triplekingkeygen.R

import unnamed.AlertBuilder
import unnamed.SellerPickListener
import unnamed.SellerRepository
import unnamed.SalesRecordRepository
import unnamed.SalesTimeRepository
import unnamed.getCurrentSalesTimeId

/**
 * View fields are lateinit and bound only after both entry checks pass, so any method touching
 * them before binding throws; onResume guards on tvDate for this reason.
 */
class SellerMainActivity : AppCompatActivity() {

    private lateinit var tvDate: TextView
    private lateinit var tvTotalSales: TextView
    private lateinit var tvCommission: TextView
    private lateinit var tvTotal: TextView
    private lateinit var ivSettings: ImageView
    private lateinit var ivClipboard: ImageView
    private lateinit var ivCalendar: ImageView
    private lateinit var btnSales: Button
    private lateinit var btnUsers: Button
    private lateinit var btnInventory: Button
    private lateinit var btnFinance: Button
    private lateinit var btnReports: Button
    private lateinit var btnSettings: Button
    private lateinit var cardPermutations: CardView
    private lateinit var etPermName: EditText
    private lateinit var btnSavePermName: Button
    private lateinit var llPermutationRows: LinearLayout

    /**
     * Preferences file and key for the label typed into the permutation card; "ST" is used when
     * the input is blank or nothing is stored.
     */
    private val permTablePrefsName = "perm_table_prefs"
    private val permNameKey = "perm_name"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check runs before setContentView, so on failure only a non-cancelable dialog
        // appears, its button closes every activity in the task through finishAffinity, and the
        // early return leaves all views unbound.
        val (passed, reason) = SecurityChecker.performSecurityCheck(this)
        if (!passed) {
            AlertBuilder(this).apply {
                params.title = "လုံခြုံရေး"
                params.message = reason
                params.cancelable = false
                setPositiveButton("ပိတ်မည်", DialogInterface.OnClickListener { _, _ -> finishAffinity() })
                show()
            }
            return
        }

        // An unactivated install is sent to the activation screen and this activity finishes,
        // again before any view is bound.
        if (!LicenseManager.isActivated(this)) {
            startActivity(android.content.Intent(this, LicenseActivationActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_seller_main)

        // Ensure sellers are loaded before CommissionActivity uses them
        if (CommissionActivity.sellers.isEmpty()) {
            // Filling only when empty keeps repeated creations from adding the same sellers twice.
            CommissionActivity.sellers.addAll(SellerRepository.getAll())
        }

        tvDate = findViewById(R.id.tvDate)
        tvTotalSales = findViewById(R.id.tvTotalSales)
        tvCommission = findViewById(R.id.tvCommission)
        tvTotal = findViewById(R.id.tvTotal)
        
        ivSettings = findViewById(R.id.ivSettings)
        ivClipboard = findViewById(R.id.ivClipboard)
        ivCalendar = findViewById(R.id.ivCalendar)
        btnSales = findViewById(R.id.btnSales)
        btnUsers = findViewById(R.id.btnUsers)
        btnInventory = findViewById(R.id.btnInventory)
        btnFinance = findViewById(R.id.btnFinance)
        btnReports = findViewById(R.id.btnReports)
        btnSettings = findViewById(R.id.btnSettings)
        cardPermutations = findViewById(R.id.cardPermutations)
        etPermName = findViewById(R.id.etPermName)
        btnSavePermName = findViewById(R.id.btnSavePermName)
        llPermutationRows = findViewById(R.id.llPermutationRows)

        // Each button opens its own screen with this one left on the back stack, so returning runs
        // onResume and redraws the summary.
        btnSales.setOnClickListener { startActivity(android.content.Intent(this, SellerSalesActivity::class.java)) }
        btnUsers.setOnClickListener { startActivity(android.content.Intent(this, SellerBlockEngineActivity::class.java)) }
        btnInventory.setOnClickListener { startActivity(android.content.Intent(this, LedgerSummaryActivity::class.java)) }
        btnFinance.setOnClickListener { startActivity(android.content.Intent(this, TextReplacementActivity::class.java)) }
        btnReports.setOnClickListener { startActivity(android.content.Intent(this, com.valbetia.admin.ui.seller.SellerReportsActivity::class.java)) }
        btnSettings.setOnClickListener { startActivity(android.content.Intent(this, MoreFeaturesActivity::class.java)) }
        ivSettings.setOnClickListener { startActivity(android.content.Intent(this, SellerSettingsActivity::class.java)) }

        btnSavePermName.setOnClickListener {
            // Whitespace-only input is saved as "ST", the same default updateSummary uses when it
            // reads the name back into the field.
            val name = etPermName.text.toString().trim().ifBlank { "ST" }
            getSharedPreferences(permTablePrefsName, MODE_PRIVATE).edit().putString(permNameKey, name).apply()
            android.widget.Toast.makeText(this, "အမည် ပြင်ဆင်ပြီးပါပြီ", android.widget.Toast.LENGTH_SHORT).show()
        }

        ivClipboard.setOnClickListener { showSellerPicker() }

        ivCalendar.setOnClickListener {
            AlertBuilder(this).apply {
                params.title = "ရက်စွဲရွေးချယ်ရန်"
                // Lists the last 30 days oldest first: index i is today minus (29 - i) days, so
                // index 0 is 29 days ago and index 29 is today, the only entry given a suffix;
                // each is shown as zero-padded day.month.year.
                val dates = Array(30) { i ->
                    val d = java.time.LocalDate.now().minusDays((29 - i).toLong())
                    val suffix = if (i == 29) " (ယနေ့)" else ""
                    "${String.format("%02d.%02d.%04d", d.dayOfMonth, d.monthValue, d.year)}$suffix"
                }
                params.items = dates
                params.onClick = DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // The same offset turns the tapped index back into a date, so which = 0 gives
                    // the date 29 days ago.
                    val selectedDate = java.time.LocalDate.now().minusDays((29 - which).toLong())
                    val dateStr = selectedDate.toString()
                    
                    // Update SharedPreferences
                    val prefs = getSharedPreferences("seller_settings_prefs", MODE_PRIVATE)
                    // Stored in ISO form from LocalDate.toString, which is the form updateSummary
                    // hands to LocalDate.parse.
                    prefs.edit().putString("selected_date", dateStr).apply()
                    
                    // Refresh UI
                    updateSummary()
                }
                setNegativeButton("ပယ်ဖျက်", null)
                show()
            }
        }
        // onResume follows onCreate and calls updateSummary again, so on first start the summary
        // is drawn twice.
        updateSummary()
    }

    /**
     * Reads sellers fresh from the repository rather than from CommissionActivity.sellers; an
     * empty list shows a toast and no dialog. The dialog's items are built from the same list
     * passed to SellerPickListener, so a tapped index lines up with that list's order.
     */
    private fun showSellerPicker() {
        val sellers = SellerRepository.getAll()
        if (sellers.isEmpty()) {
            android.widget.Toast.makeText(this, "ကော်မရှင် စာရင်းမရှိပါ", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        AlertBuilder(this).apply {
            params.title = "ကော်မရှင် ရွေးချယ်ပါ"
            val names = sellers.map { it.name }.toTypedArray()
            params.items = names
            params.onClick = SellerPickListener(sellers, this@SellerMainActivity)
            setNegativeButton("ပယ်ဖျက်", null)
            show()
        }
    }

    override fun onResume() {
        super.onResume()
        // After a failed security check no view is bound: nothing to refresh.
        if (!::tvDate.isInitialized) return
        val today = java.time.LocalDate.now().toString()
        val prefs = getSharedPreferences("seller_settings_prefs", MODE_PRIVATE)
        val selected = prefs.getString("selected_date", null) ?: java.time.LocalDate.now().toString()
        // Whatever was stored, the selected date is today after this, so a past date picked
        // earlier lasts only until the screen is left and shown again.
        if (selected != today) {
            getSharedPreferences("seller_settings_prefs", MODE_PRIVATE).edit()
                .putString("selected_date", today).apply()
        }
        // Stamped in a separate preferences file on every resume; nothing in this class reads it
        // back.
        getSharedPreferences("seller_prefs", MODE_PRIVATE).edit().putString("last_checked_date", today).apply()
        updateSummary()
        // This listener is attached again on every resume and replaces the previous one. Its
        // dialog stores the chosen date, like the calendar's, and redraws the summary.
        tvDate.setOnClickListener {
            AlertBuilder(this).apply {
                params.title = "ရက်စွဲရွေးချယ်ရန်"
                // Same 30-day list and index-to-date mapping as the calendar icon's dialog.
                val dates = Array(30) { i ->
                    val d = java.time.LocalDate.now().minusDays((29 - i).toLong())
                    val suffix = if (i == 29) " (ယနေ့)" else ""
                    "${String.format("%02d.%02d.%04d", d.dayOfMonth, d.monthValue, d.year)}$suffix"
                }
                params.items = dates
                params.onClick = DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    getSharedPreferences("seller_settings_prefs", MODE_PRIVATE).edit()
                        .putString("selected_date", java.time.LocalDate.now().minusDays((29 - which).toLong()).toString()).apply()
                    updateSummary()
                }
                setNegativeButton("ပယ်ဖျက်", null)
                show()
            }
        }
    }

    private fun updateSummary() {
        val today = java.time.LocalDate.now().toString()
        val settingsPrefs = getSharedPreferences("seller_settings_prefs", MODE_PRIVATE)
        val selectedDate = settingsPrefs.getString("selected_date", null) ?: java.time.LocalDate.now().toString()
        // A missing value has already fallen back to today; an empty string or the literal "null"
        // is also replaced by today and written back. Any other value that is not an ISO date
        // makes LocalDate.parse throw.
        val safeSelectedDate = if (selectedDate.isEmpty() || selectedDate == "null") {
            settingsPrefs.edit().putString("selected_date", today).apply()
            today
        } else {
            selectedDate
        }

        val parsedDate = java.time.LocalDate.parse(safeSelectedDate)
        val dateStr = String.format("%02d.%02d.%04d", parsedDate.dayOfMonth, parsedDate.monthValue, parsedDate.year)

        val times = SalesTimeRepository.loadSalesTimes(this)
        val currentTimeId = getCurrentSalesTimeId(this)
        // When the id matches no session, the label falls back to the first session's name, or a
        // fixed name if there are none, and currentTime stays null for the rest of this call.
        val currentTime = times.firstOrNull { it.id == currentTimeId }
        val currentTimeName = currentTime?.name ?: if (times.isNotEmpty()) times.first().name else "မနက်"
        
        if (currentTime == null && times.isNotEmpty()) {
             // Stores the first session's id under current_sales_time_id, the same key read below
             // to look up the winning number.
             settingsPrefs.edit().putString("current_sales_time_id", times.first().id).apply()
        }
        
        // The today marker appears only when the stored date equals today; the session name is
        // shown in both cases.
        val isToday = (safeSelectedDate == today)
        tvDate.text = if (isToday) {
            "$dateStr ( ဒီနေ့ - $currentTimeName )"
        } else {
            "$dateStr ( $currentTimeName )"
        }
        tvDate.setTextColor(android.graphics.Color.parseColor("#00BCD4"))

        // Falls back to 10 percent whenever no session matched the current id.
        val commPct = currentTime?.percent?.toInt() ?: 10
        val allRecords = SalesRecordRepository.getAll()
        
        // Sales of the current time session only
        val filteredRecords = allRecords.filter { it.timeOfDay == currentTimeId }
        
        // The selected date plays no part in this filter, so the totals cover every record with
        // the session id whatever date the label shows.
        val totalSales = filteredRecords.sumOf { it.total }
        // Integer arithmetic truncates: sales of 12,345 at 10 percent give 123,450 / 100 = 1,234
        // commission and 11,111 net.
        val commission = totalSales * commPct / 100
        val total = totalSales - commission
        tvTotalSales.text = formatAmount(totalSales)
        tvCommission.text = "${formatAmount(commission)} ( $commPct% )"
        tvTotal.text = formatAmount(total)

        // The winning number is looked up by the id stored in preferences, which need not equal
        // currentTimeId used for the totals; an empty id or a missing store yields "" and hides
        // the card.
        val storedTimeId = settingsPrefs.getString("current_sales_time_id", "") ?: ""
        val storedDate = settingsPrefs.getString("selected_date", null) ?: java.time.LocalDate.now().toString()
        val json = getSharedPreferences("winning_numbers_store", MODE_PRIVATE)
            .getString("winning_numbers", "{}") ?: "{}"
        val obj = org.json.JSONObject(json)
        val winningNumber = obj.optString(storedTimeId, "")

        // Only exactly three digits show the card; any other length or a non-digit hides it.
        if (winningNumber.length == 3 && winningNumber.all { it.isDigit() }) {
            cardPermutations.visibility = android.view.View.VISIBLE
            val prefs = getSharedPreferences(permTablePrefsName, MODE_PRIVATE)
            // Refilled on every summary, so unsaved text in the field is replaced on resume or
            // after a date pick.
            etPermName.setText(prefs.getString(permNameKey, "ST") ?: "ST")

            // Other orderings of the winning digits, followed by the next and previous numbers
            val perms = if (winningNumber.length == 3 && winningNumber.all { it.isDigit() }) {
                val chars = winningNumber.toList()
                val unique = mutableSetOf<String>()
                // The triple loop visits the six orderings of distinct indices; the set drops
                // repeats caused by repeated digits, and the winning number itself is removed
                // next. For "123" this leaves 132, 213, 231, 312, 321; for "112" it leaves 121,
                // 211; for "111" nothing.
                for (i in 0..2) for (j in 0..2) for (k in 0..2)
                    if (i != j && i != k && j != k) unique.add("${chars[i]}${chars[j]}${chars[k]}")
                val list = unique.filter { it != winningNumber }.toMutableList()

                val num = winningNumber.toIntOrNull()
                if (num != null) {
                    // Neighbours wrap within 000 to 999: 999 gives next 000 and 000 gives previous
                    // 999, while 123 gives 124 and 122. Each is added only if not already listed.
                    val next = String.format("%03d", (num + 1) % 1000)
                    val prev = String.format("%03d", (num + 999) % 1000)
                    if (!list.contains(next) && next != winningNumber) list.add(next)
                    if (!list.contains(prev) && prev != winningNumber) list.add(prev)
                }
                list
            } else {
                emptyList()
            }

            val winningNums = mutableSetOf<String>()
            SalesRecordRepository.getAll().filter { it.timeOfDay == storedTimeId }.forEach { r ->
                r.blocks.forEach { b -> b.lines.forEach { winningNums.add(it.number) } }
            }

            // Old rows are removed first because this method runs on every resume and date pick;
            // otherwise the grid would grow each time.
            llPermutationRows.removeAllViews()
            val density = resources.displayMetrics.density
            // At least 4 rows, with 2 permutation columns each on the right side
            val rowCount = Math.ceil(perms.size / 2.0).toInt().coerceAtLeast(4)

            // With at most five reorderings plus two neighbours the list never exceeds seven
            // entries, so ceil(7 / 2.0) = 4 and the minimum of 4 means the grid always has four
            // rows here.
            for (row in 0 until rowCount) {
                // Divider line above each row
                val divider = android.view.View(this).apply {
                    // One density-independent pixel converted to pixels and truncated, so at
                    // density 2.75 the line is 2 px thick.
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        (1 * density).toInt()
                    )
                    setBackgroundColor(android.graphics.Color.parseColor("#90A4AE"))
                }
                llPermutationRows.addView(divider)

                val rowLayout = android.widget.LinearLayout(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    orientation = android.widget.LinearLayout.HORIZONTAL
                }

                // Left cell; the winning number is shown in the second row
                val tvFirst = TextView(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    gravity = android.view.Gravity.CENTER
                    textSize = 20f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding((8 * density).toInt(), (10 * density).toInt(), (8 * density).toInt(), (10 * density).toInt())
                    // Only row 1 gets text; the other left cells stay empty but keep weight 1 so
                    // the three columns line up in every row.
                    if (row == 1) {
                        text = winningNumber
                        setTextColor(android.graphics.Color.parseColor("#D32F2F"))
                    }
                }
                rowLayout.addView(tvFirst)

                // Vertical divider
                val vDivider1 = android.view.View(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams((1 * density).toInt(), android.widget.LinearLayout.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(android.graphics.Color.parseColor("#90A4AE"))
                }
                rowLayout.addView(vDivider1)

                // Row r shows entries 2r and 2r + 1; with seven entries row 3 shows entry 6 and
                // leaves its right cell blank.
                val idx1 = row * 2
                val idx2 = idx1 + 1

                val tvPerm1 = TextView(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    gravity = android.view.Gravity.CENTER
                    textSize = 16f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding((4 * density).toInt(), (10 * density).toInt(), (4 * density).toInt(), (10 * density).toInt())
                    if (idx1 < perms.size) {
                        text = perms[idx1]
                        setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                    }
                }

                // Vertical divider
                val vDivider2 = android.view.View(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams((1 * density).toInt(), android.widget.LinearLayout.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(android.graphics.Color.parseColor("#90A4AE"))
                }

                val tvPerm2 = TextView(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    gravity = android.view.Gravity.CENTER
                    textSize = 16f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding((4 * density).toInt(), (10 * density).toInt(), (4 * density).toInt(), (10 * density).toInt())
                    if (idx2 < perms.size) {
                        text = perms[idx2]
                        setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                    }
                }
                
                // The second divider is added only here, so the row's children end up as left
                // cell, divider, first reordering, divider, second reordering.
                rowLayout.addView(tvPerm1)
                rowLayout.addView(vDivider2)
                rowLayout.addView(tvPerm2)

                llPermutationRows.addView(rowLayout)
            }
        } else {
            cardPermutations.visibility = android.view.View.GONE
        }
    }

    companion object {
        /**
         * %,d uses the default locale's grouping separator, so 1234567 becomes "1,234,567" in an
         * English locale and negative values keep their minus sign.
         */
        @JvmStatic fun formatAmount(value: Int): String {
            return String.format("%,d", value)
        }
    }
}
