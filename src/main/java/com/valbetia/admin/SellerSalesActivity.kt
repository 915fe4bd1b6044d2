/*
 * Shows every sales record in a plain ListView, labelled with its seller's name (or its
 * commissionId when no seller matches), date, time and total, and opens its voucher on tap. The
 * list and click handler are rebuilt in onResume, so both repositories are re-read each time the
 * screen returns.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import unnamed.BlockCache
import unnamed.SalesRecordRepository
import unnamed.SellerRepository

/** Every saved record; a tap opens its voucher. */
class SellerSalesActivity : AppCompatActivity() {
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
    }

    override fun onResume() {
        super.onResume()
        val records = SalesRecordRepository.getAll()
        val sellers = SellerRepository.getAll()
        // map keeps the order of records, so a row's position is also its index in records, which
        // the click handler relies on.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, records.map { r ->
            val name = sellers.firstOrNull { it.commissionId == r.commissionId }?.name ?: r.commissionId
            "$name  ${r.date} ${VoucherDetailActivity.formatTime(r.timestamp)}  ${SellerMainActivity.formatAmount(r.total)}"
        })
        listView.setOnItemClickListener { _, _, position, _ ->
            val r = records[position]
            // recordIndex is found by identity (===) in BlockCache's list for that commissionId,
            // so it is -1 when that list does not hold this same object.
            startActivity(Intent(this, VoucherDetailActivity::class.java)
                .putExtra("commissionId", r.commissionId)
                .putExtra("recordIndex", BlockCache.getRecords(r.commissionId).indexOfFirst { it === r }))
        }
    }
}
