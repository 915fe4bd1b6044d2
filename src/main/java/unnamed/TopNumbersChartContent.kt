/*
 * Draws a bold heading above a bar chart that has one bar per TopNumber. Each bar's height is the
 * item's amount, and its x position is the item's list index, labelled with the item's number.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

@Composable
fun TopNumbersChartContent(topNumbers: List<TopNumber>) {
    Column(
        modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "အထိုးအများဆုံး ဂဏန်း (၅) ကွက်",
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // factory builds the chart once with description and legend hidden. update runs after
        // creation and again on recomposition, so it rebuilds the formatter and data from the
        // current topNumbers.
        AndroidView(
            factory = { ctx -> BarChart(ctx).apply { description.isEnabled = false; legend.isEnabled = false } },
            modifier = Modifier.fillMaxSize(),
            update = { chart ->
                chart.xAxis.valueFormatter = object : ValueFormatter() {
                    // Axis values are bar indices, so 2.0 shows topNumbers[2].number. A value with
                    // no matching item gets an empty label.
                    override fun getFormattedValue(value: Float): String =
                        topNumbers.getOrNull(value.toInt())?.number ?: ""
                }
                val entries = topNumbers.mapIndexed { i, t -> BarEntry(i.toFloat(), t.amount.toFloat()) }
                chart.data = BarData(BarDataSet(entries, "Amount"))
                chart.invalidate()
            }
        )
    }
}
