/*
 * Takes BlockCache's per-number totals for AppState's current date and the current sales time,
 * keeps the five largest and hands them as TopNumber items to a Compose chart.
 */
package com.valbetia.admin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import unnamed.AppState
import unnamed.BlockCache
import unnamed.TopNumber
import unnamed.TopNumbersChartContent
import unnamed.getCurrentSalesTimeId

/** The five most played numbers of the current date and sales time. */
class LedgerSummaryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fewer than five numbers give a shorter list; ties keep their map order, since
        // sortedByDescending is stable.
        val topNumbers = BlockCache.numberTotals(this, AppState.currentDate(this), getCurrentSalesTimeId(this))
            .entries.sortedByDescending { it.value }.take(5).map { TopNumber(it.key, it.value) }
        setContent { TopNumbersChartContent(topNumbers) }
    }
}
