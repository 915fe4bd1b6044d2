// Stand-in for MPAndroidChart's ValueFormatter (see stubs/.../charts/BarChart.kt): turns an axis
// value into its label.
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    /**
     * MPAndroidChart also has getAxisLabel and getBarLabel.
     */
    open fun getFormattedValue(value: Float): String = value.toString()
}
