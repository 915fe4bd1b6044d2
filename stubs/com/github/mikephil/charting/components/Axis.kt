// Stand-in for MPAndroidChart's chart components (see stubs/.../charts/BarChart.kt): holders of the
// settings the app gives, read back by its tests.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textSize = 10f
    var textColor = 0
}

open class AxisBase : ComponentBase() {
    var granularity = 0f
    var axisMinimum = 0f
    var axisLineColor = 0
    var gridColor = 0
    var isDrawGridLinesEnabled = true
        private set
    var valueFormatter: ValueFormatter? = null

    fun setDrawGridLines(enabled: Boolean) { isDrawGridLinesEnabled = enabled }
}

class XAxis : AxisBase() {
    /**
     * MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var labelRotationAngle = 0f
}

class YAxis : AxisBase() {
    var spaceTop = 10f
}
