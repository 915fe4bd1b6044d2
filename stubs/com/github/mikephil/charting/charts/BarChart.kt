// Stand-in for MPAndroidChart's BarChart (no registry here serves MPAndroidChart): a plain View that
// keeps the data and axis settings it is given so that the app and its tests can read them back.
// It draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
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
}
