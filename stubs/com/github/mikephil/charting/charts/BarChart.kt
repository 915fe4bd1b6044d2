// Stand-in for MPAndroidChart's BarChart (no registry here serves MPAndroidChart): a plain View that
// keeps the data and axis settings it is given, so that the app and its tests can read them back, and
// draws one filled bar per entry with its value above and its x-axis label below.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

class BarChart(context: Context) : View(context) {
    val description = ComponentBase()
    val legend = ComponentBase()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: BarData? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Draws only bars, their values and x labels. Unlike MPAndroidChart's renderers, it never
     * draws the legend, description, y axes, grid lines, axis position or label rotation it holds.
     */
    override fun onDraw(canvas: Canvas) {
        // Without data nothing is drawn, where MPAndroidChart shows its no-data text.
        val data = data ?: return
        val set = data.dataSet
        if (set.entries.isEmpty()) return
        val density = resources.displayMetrics.density
        val valueSize = set.valueTextSize * density
        val labelSize = xAxis.textSize * density
        val barColor = if (set.color != 0) set.color else Color.rgb(33, 150, 243)
        val valueColor = if (set.valueTextColor != 0) set.valueTextColor else Color.BLACK
        val labelColor = if (xAxis.textColor != 0) xAxis.textColor else Color.BLACK
        val top = valueSize * 1.5f
        val bottom = height - labelSize * 1.5f
        val largest = set.entries.maxOf { it.y }.takeIf { it > 0f } ?: 1f
        val slot = width.toFloat() / set.entries.size
        val barWidth = slot * data.barWidth
        for ((i, entry) in set.entries.withIndex()) {
            val center = slot * (i + 0.5f)
            val barTop = bottom - (bottom - top) * entry.y.coerceAtLeast(0f) / largest
            paint.color = barColor
            canvas.drawRect(center - barWidth / 2, barTop, center + barWidth / 2, bottom, paint)
            paint.color = valueColor
            paint.textSize = valueSize
            canvas.drawText(entry.y.toInt().toString(), center, barTop - valueSize / 3, paint)
            paint.color = labelColor
            paint.textSize = labelSize
            canvas.drawText(xAxis.valueFormatter?.getFormattedValue(entry.x) ?: entry.x.toInt().toString(), center, height - labelSize / 3, paint)
        }
    }
}
