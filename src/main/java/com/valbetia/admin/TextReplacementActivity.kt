/*
 * Lists the text replacement rules from TextReplacementStore with edit and delete buttons per row,
 * and adds a rule through a two-field dialog. The store is the source of truth: reloadRules reads
 * it into rules and redraws all rows. The add dialog and the row listeners receive this activity;
 * row listeners also get their holder and mode 0 for the edit button or 1 for the delete button.
 */
package com.valbetia.admin

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.AlertBuilder
import unnamed.ConfirmListener
import unnamed.RuleViewHolder
import unnamed.TextReplacementStore
import unnamed.TextRule
import unnamed.TextRuleClickListener
import java.util.UUID

/** The text replacement rules applied to pasted slips. */
class TextReplacementActivity : AppCompatActivity() {
    /**
     * Replaced as a whole by reloadRules; the adapter reads it by position.
     */
    var rules: List<TextRule> = emptyList()
    private val adapter = object : RecyclerView.Adapter<RuleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
            val row = LinearLayout(parent.context)
            val text = TextView(parent.context).apply { textSize = 16f }
            val edit = Button(parent.context).apply { this.text = "ပြင်" }
            val delete = Button(parent.context).apply { this.text = "ဖျက်" }
            row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(edit)
            row.addView(delete)
            // Listeners get the holder, not a position, so they can read the row's current
            // position when clicked.
            return RuleViewHolder(row, text, edit, delete).also {
                edit.setOnClickListener(TextRuleClickListener(this@TextReplacementActivity, it, 0))
                delete.setOnClickListener(TextRuleClickListener(this@TextReplacementActivity, it, 1))
            }
        }

        override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
            // A rule from "a" to "b" shows as "a → b".
            holder.text.text = "${rules[position].original} → ${rules[position].replacement}"
        }

        override fun getItemCount() = rules.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val btnAdd = Button(this).apply { text = "Rule ထည့်မည်" }
        btnAdd.setOnClickListener {
            val etOriginal = EditText(this).apply { hint = "ရှာရန် (Original)" }
            val etReplace = EditText(this).apply { hint = "အစားထိုးရန် (Replacement)" }
            AlertBuilder(this).apply {
                params.title = "Rule ထည့်ရန်"
                params.view = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(etOriginal)
                    addView(etReplace)
                }
                // Each dialog opening makes a new rule with a fresh random id and empty texts,
                // handed to ConfirmListener mode 3 with both fields.
                setPositiveButton("သိမ်းမည်", ConfirmListener(3, etOriginal, etReplace, this@TextReplacementActivity,
                    TextRule(UUID.randomUUID().toString(), "", "")))
                setNegativeButton("ပယ်ဖျက်", null)
                show()
            }
        }
        setContentColumn(btnAdd, RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@TextReplacementActivity.adapter
        })
        // Runs after the adapter is attached, so the notification draws the loaded rules.
        reloadRules()
    }

    fun reloadRules() {
        rules = TextReplacementStore.loadRules(this)
        // The whole list is replaced, so every row is redrawn rather than specific ones.
        adapter.notifyDataSetChanged()
    }
}
