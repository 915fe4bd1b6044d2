/*
 * Takes a pasted slip for the seller named by the commissionId extra, applies the text replacement
 * rules, parses each line into a SalesBlock and passes every number and amount to ModeHolder's
 * blocked-numbers dialog. Its callback, confirm, cuts amounts by the saved breaks and shows the
 * result. Saving is left to ActionClickListener, which receives the cut entries, the unchanged
 * blocks, the date and the sales time.
 */
package com.valbetia.admin

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import unnamed.ActionClickListener
import unnamed.AlertBuilder
import unnamed.AppState
import unnamed.BlockCache
import unnamed.BlockedEntry
import unnamed.BrakeResult
import unnamed.ModeHolder
import unnamed.SalesBlock
import unnamed.SellerRepository
import unnamed.TextReplacementStore
import unnamed.VoucherLine
import unnamed.getCurrentSalesTimeId

/** A pasted slip for one seller: rules applied, closed numbers held back, breaks cut, then saved. */
class PasteActivity : AppCompatActivity() {
    var commissionId: String? = null
    private lateinit var etSlip: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the intent carries no commissionId extra.
        commissionId = intent.getStringExtra("commissionId")
        etSlip = EditText(this).apply { minLines = 8; gravity = Gravity.TOP; hint = "123 456 500" }
        val btnSubmit = Button(this).apply { text = "စာရင်းသွင်းမည်"; setOnClickListener { submit() } }
        setContentColumn(etSlip, btnSubmit)
    }

    private fun submit() {
        var text = etSlip.text.toString()
        // Rules run in stored order as plain text replacement, each on the output of the one
        // before, so a later rule sees earlier replacements.
        for (rule in TextReplacementStore.loadRules(this)) text = text.replace(rule.original, rule.replacement)
        // Lines without at least two digit groups give null and are dropped.
        val blocks = ArrayList(text.lines().mapNotNull { parseBlock(it) })
        // Nothing parsed means no dialog opens.
        if (blocks.isEmpty()) return
        // One entry per number per block, so "12 34 500" yields 12 with 500 and 34 with 500.
        val entries = ArrayList(blocks.flatMap { b -> b.lines.map { BlockedEntry(it.number, it.amount) } })
        // confirm gets the entries the dialog returns, while the blocks go on unchanged.
        ModeHolder.showBlockedNumbersDialog(this, entries) { confirm(blocks, it) }
    }

    private fun confirm(blocks: ArrayList<SalesBlock>, entries: List<BlockedEntry>) {
        val date = AppState.currentDate(this)
        val salesTimeId = getCurrentSalesTimeId(this)
        // Date and sales time are read once, so the cut and the save use the same pair.
        val brakeResult = applyBreaks(entries, date, salesTimeId)
        AlertBuilder(this).apply {
            params.title = "စာရင်းအတည်ပြုပါ"
            // Lists the cut amounts, and Total sums them after cutting.
            params.message = brakeResult.entries.joinToString("\n") { "${it.first} = ${it.second}" } +
                "\n\nTotal = ${brakeResult.entries.sumOf { it.second }}"
            setPositiveButton("သိမ်းမည်", ActionClickListener(brakeResult, blocks, this@PasteActivity, date, salesTimeId))
            setNegativeButton("ပယ်ဖျက်", null)
            show()
        }
    }

    /** Cuts each amount to what the number's saved break still allows after what is recorded. */
    private fun applyBreaks(entries: List<BlockedEntry>, date: String, salesTimeId: String): BrakeResult {
        // Numbers without a saved break pass uncut.
        val breaks = SellerRepository.loadBreaks(this, salesTimeId)
        // A copy, because it grows with each accepted entry, so repeats of a number in one slip
        // share one break.
        val used = HashMap(BlockCache.numberTotals(this, date, salesTimeId))
        val result = ArrayList<Pair<String, Int>>()
        for (e in entries) {
            val limit = breaks[e.number]
            // Example: break 1000, recorded 700, entries 500 then 200; the first gets min(500,
            // 300) = 300, raising used to 1000, and the second gets 0.
            val amount = if (limit == null) e.amount else minOf(e.amount, limit - (used[e.number] ?: 0))
            // Entries cut to zero or below are dropped, not saved as zero.
            if (amount <= 0) continue
            used[e.number] = (used[e.number] ?: 0) + amount
            result.add(e.number to amount)
        }
        return BrakeResult(result)
    }

    companion object {
        /** "12 34 500": every digit group but the last is a number, the last is each one's amount. */
        fun parseBlock(line: String): SalesBlock? {
            // Any non-digit text separates groups, so commas, dashes or spaces all work.
            val groups = Regex("\\d+").findAll(line).map { it.value }.toList()
            if (groups.size < 2) return null
            // An amount too large for an Int drops the whole line.
            val amount = groups.last().toIntOrNull() ?: return null
            val numbers = groups.dropLast(1)
            // The total is amount times count, so "12 34 500" gives 1000, labelled by the trimmed
            // line.
            return SalesBlock(line.trim(), amount * numbers.size, numbers.map { VoucherLine(it, amount, false) })
        }
    }
}
