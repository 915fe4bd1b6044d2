/*
 * Lists sellers by name and adds one through SellerRepository.addBroker when a name is typed.
 * refresh copies SellerRepository.getAll into the shared companion list before drawing, so other
 * screens reading that list see what this screen last loaded.
 */
package com.valbetia.admin

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import unnamed.Seller
import unnamed.SellerRepository

/** The sellers; a name typed and added becomes a new one. */
class CommissionActivity : AppCompatActivity() {
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val etName = EditText(this).apply { hint = "အမည်" }
        val btnAdd = Button(this).apply { text = "ထည့်မည်" }
        listView = ListView(this)
        btnAdd.setOnClickListener {
            val name = etName.text.toString().trim()
            // Blank or whitespace-only input is dropped after trimming, and the field is cleared
            // only when a name is added.
            if (name.isNotEmpty()) {
                SellerRepository.addBroker(name)
                etName.setText("")
                refresh()
            }
        }
        setContentColumn(etName, btnAdd, listView)
        refresh()
    }

    private fun refresh() {
        // Clearing first makes each refresh replace the list rather than append duplicates.
        sellers.clear()
        sellers.addAll(SellerRepository.getAll())
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sellers.map { it.name })
    }

    companion object {
        /** The sellers the main screen, the charts and the printer read. */
        val sellers = mutableListOf<Seller>()
    }
}
