/*
 * Shows the current sales time's overall break and each number's break, loaded once in onCreate
 * from the brake_store preferences and SellerRepository. The button opens a numeric dialog seeded
 * with globalBreak, whose save button hands the EditText and this activity to DialogClickHandler
 * mode 0. refreshList redraws the header and list from the fields globalBreak and breakMap alone,
 * never from the stores, so whatever changes those fields must call it before the change shows.
 */
package com.valbetia.admin

import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import unnamed.AlertBuilder
import unnamed.DialogClickHandler
import unnamed.SalesTimeRepository
import unnamed.SellerRepository
import unnamed.getCurrentSalesTimeId

/** The break of every number of the current sales time. */
class BrakeSettingsActivity : AppCompatActivity() {
    var globalBreak = 0
    val breakMap = LinkedHashMap<String, Int>()
    var salesTimeId = ""
    var salesTimeName = ""
    private lateinit var tvHeader: TextView
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read first: the name, the preference key and the breaks below all depend on this id.
        salesTimeId = getCurrentSalesTimeId(this)
        // An id with no matching sales time leaves the name empty, so the header reads " :
        // amount".
        salesTimeName = SalesTimeRepository.loadSalesTimes(this).firstOrNull { it.id == salesTimeId }?.name ?: ""
        // The key is per sales time, so an id "a" reads global_break_a; a missing key gives 0.
        globalBreak = getSharedPreferences("brake_store", MODE_PRIVATE).getInt("global_break_$salesTimeId", 0)
        // toSortedMap orders numbers as strings, so "10" comes before "9", and the LinkedHashMap
        // keeps that order for the list.
        breakMap.putAll(SellerRepository.loadBreaks(this, salesTimeId).toSortedMap())
        tvHeader = TextView(this).apply { textSize = 18f }
        listView = ListView(this)
        val btnSet = Button(this).apply { text = "ဘရိတ်သတ်မှတ်မည်" }
        btnSet.setOnClickListener {
            val editText = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(globalBreak.toString()) }
            AlertBuilder(this).apply {
                params.title = "ဘရိတ်ပမာဏ ($salesTimeName)"
                params.view = editText
                setPositiveButton("သိမ်းမည်", DialogClickHandler(0, editText, this@BrakeSettingsActivity))
                setNegativeButton("ပယ်ဖျက်", null)
                show()
            }
        }
        setContentColumn(tvHeader, btnSet, listView)
        // Must follow the view setup, since refreshList writes to the lateinit header and list.
        refreshList()
    }

    fun refreshList() {
        tvHeader.text = "$salesTimeName : ${formatMinutes(globalBreak)}"
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            breakMap.map { (number, amount) -> "$number = ${formatMinutes(amount)}" })
    }

    companion object {
        /** A break amount as shown, digits grouped. */
        fun formatMinutes(value: Int): String = SellerMainActivity.formatAmount(value)
    }
}
