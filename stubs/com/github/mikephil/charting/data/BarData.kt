// Stand-in for MPAndroidChart's bar data classes (see stubs/.../charts/BarChart.kt): plain holders.
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var color = 0
    var valueTextColor = 0
    var valueTextSize = 10f
}

/**
 * Holds one data set; MPAndroidChart's BarData takes several.
 */
class BarData(val dataSet: BarDataSet) {
    var barWidth = 0.85f
}
