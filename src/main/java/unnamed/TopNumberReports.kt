/*
 * Builds the reports screen. ReportsScreen owns the start date, end date and sales-time filter,
 * shows them in a card with two picker-driven date fields and a dropdown, and passes all three
 * values to three bar charts. Each chart computes its own top five inside remember, keyed on
 * AppState's data version and the three filters, by walking every day of the inclusive range and
 * summing BlockCache records. The payout chart also reads winning numbers from preferences and
 * multiplies by each sales time's multiplier. Charts are created once through AndroidView and
 * receive fresh data on every update pass, while their x-axis labels read the latest list through
 * rememberUpdatedState.
 */
package unnamed

import android.app.DatePickerDialog
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

import com.valbetia.admin.CommissionActivity

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar

import org.json.JSONObject

/**
 * All filter state lives here, and the charts only receive values. A new date or sales time
 * recomposes the three charts, and because those values are their remember keys, each chart
 * recomputes its totals.
 */
@Composable
fun ReportsScreen(appState: AppState) {
    // Used both to load sales times for the dropdown and to build the DatePickerDialog, which
    // needs a Context.
    val ctx = LocalContext.current

    // Campos comunes
    val startDate = remember { mutableStateOf(LocalDate.now().format(DateUtils.dateFormatter())) }
    // Both dates start as today in ISO yyyy-MM-dd, the same form the charts parse and compare
    // record dates against.
    val endDate  = remember { mutableStateOf(LocalDate.now().format(DateUtils.dateFormatter())) }
    // While a flag is true, its picker dialog is in composition. The pick or cancel callback sets
    // it back to false, which removes the dialog.
    val showStartPicker = remember { mutableStateOf(false) }
    val showEndPicker   = remember { mutableStateOf(false) }

    // Selector de horario
    val saleTimes = remember { SalesTimeRepository.loadSalesTimes(ctx) }
    // Defaults to the first configured sale time. If none exist, it falls back to "all".
    val defaultSale = remember { saleTimes.firstOrNull()?.id ?: "all" }
    // Starts at defaultSale and is changed by the dropdown. It holds either "all", which the
    // charts expand to every sales time, or a single id.
    val selectedTime = remember { mutableStateOf(defaultSale) }

    // The filter card and three fixed-height chart cards are stacked in one vertically scrolling
    // column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top
    ) {
        // --- Campos de rango de fecha y hora ---
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(4.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                // Rango de Fechas
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field is disabled, so the date can only change through the picker.
                    OutlinedTextField(
                        value = startDate.value,
                        onValueChange = {},
                        enabled = false,
                        label = { Text("Desde") },
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                    )
                    // Only raises the flag. The dialog is composed after the Column and takes the
                    // current start date as its initial value.
                    Button(onClick = { showStartPicker.value = true }) {
                        Text("Elegir")
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Read-only like the start field, and changed only by the end picker. The end
                    // date is not compared with the start here.
                    OutlinedTextField(
                        value = endDate.value,
                        onValueChange = {},
                        enabled = false,
                        label = { Text("Hasta") },
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                    )
                    Button(onClick = { showEndPicker.value = true }) {
                        Text("Elegir")
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Selector de Sales Time
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Horario:")
                    Spacer(Modifier.width(8.dp))
                    // The weight gives the dropdown the rest of the row after the label. Its ids,
                    // including "all", reach the charts unchanged.
                    DropdownMenuHorarios(
                        salesTimes   = saleTimes,
                        selectedId   = selectedTime.value,
                        onSelected   = { selectedTime.value = it },
                        modifier     = Modifier.weight(1f)
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // --- Gráfico de Vendedores Top ---
        TopSalesAgentsChart(appState, startDate.value, endDate.value, selectedTime.value)

        Spacer(Modifier.height(16.dp))

        // --- Gráfico de Vendedores que Más Pagan ---
        TopPayoutAgentsChart(appState, startDate.value, endDate.value, selectedTime.value)

        Spacer(Modifier.height(16.dp))

        // --- Gráfico de Números Más Jugado ---
        TopNumbersChart(appState, startDate.value, endDate.value, selectedTime.value)
    }

    // Pickers de fecha
    if (showStartPicker.value) {
        // The dialog opens as its own window, so placing it after the Column does not affect the
        // layout.
        ShowDatePickerDialog(
            context         = ctx,
            initialDate     = startDate.value,
            onDateSelected  = { startDate.value = it; showStartPicker.value = false }
        )
    }
    // The end picker follows the same pattern, writing endDate and clearing only its own flag.
    if (showEndPicker.value) {
        ShowDatePickerDialog(
            context         = ctx,
            initialDate     = endDate.value,
            onDateSelected  = { endDate.value = it; showEndPicker.value = false }
        )
    }
}

/** Picker de fecha reutilizable */
@Composable
fun ShowDatePickerDialog(
    context: Context,
    initialDate: String,
    onDateSelected: (String) -> Unit
) {
    // ISO_LOCAL_DATE, the format ReportsScreen stores, so a picked date round-trips through this
    // function.
    val formatter = DateUtils.dateFormatter()

    // initialDate must be in the DateUtils.dateFormatter() pattern, or LocalDate.parse throws
    // DateTimeParseException.
    val localDate = LocalDate.parse(initialDate, formatter)
    // Calendar months are zero-based, so monthValue is shifted down by one: a monthValue of 5 is
    // stored as 4. The calendar only supplies the year, month and day arguments below.
    val cal = Calendar.getInstance().apply {
        set(localDate.year, localDate.monthValue - 1, localDate.dayOfMonth)
    }

    // A dialog object is built on every composition of this function. DisposableEffect keyed on
    // Unit shows only the one from the first composition and dismisses that same one.
    val dialog = DatePickerDialog(
        context,
        { _, y, m, d ->
            val newDate = LocalDate.of(y, m + 1, d).format(formatter)
            // The dialog reports zero-based months, hence m + 1, so month index 0 becomes month 1.
            // The result is formatted back to ISO before it is handed up.
            onDateSelected(newDate)
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH)
    )
    // Cancelling keeps the date and, like a pick, lets the caller clear its show flag.
    dialog.setOnCancelListener { onDateSelected(initialDate) }
    // The dialog is shown once when this enters composition and dismissed when it leaves, which
    // happens once onDateSelected clears the show flag.
    DisposableEffect(Unit) { dialog.show(); onDispose { dialog.dismiss() } }
}

/** Gráfico: Top Vendedores (monto bruto vendido) - Modo Claro */
@Composable
fun TopSalesAgentsChart(
    appState: AppState,
    startDate: String,
    endDate: String,
    timeFilter: String
) {
    // Captured by the remember block to reload sales times from preferences.
    val ctx = LocalContext.current
    // Recomputed only when the data version or one of the filters changes. Dates are walked day by
    // day and both ends are included. If startDate is after endDate, the result is empty and so is
    // the chart.
    val transacciones = remember(appState.dataVersion(), startDate, endDate, timeFilter) {
        // Maps seller name to gross total as a Double. Each record's Int total is widened when
        // added.
        val map = mutableMapOf<String, Double>()
        // LocalDate.parse without a formatter expects ISO yyyy-MM-dd.
        var cursor = LocalDate.parse(startDate)
        val last = LocalDate.parse(endDate)
        while (!cursor.isAfter(last)) {
            // Records are compared by string equality, so a record matches only if its date is
            // stored in this exact ISO form.
            val iso = cursor.format(DateTimeFormatter.ISO_LOCAL_DATE)
            // Read from preferences once per day of the range. With "all", only the ids configured
            // now count, while a single-id filter matches records under that id whatever the
            // settings hold.
            val allTimes = SalesTimeRepository.loadSalesTimes(ctx)
            // "all" expands to every configured sale time id. Any other value filters to that
            // single id.
            val salesIds = if (timeFilter == "all") allTimes.map { it.id } else listOf(timeFilter)
            // Each banca's records are filtered to the current day and to the selected sale ids
            // before summing.
            CommissionActivity.sellers.forEach { banca ->
                val registros = BlockCache.recordsFor(banca.commissionId)
                    .filter { it.date == iso && salesIds.contains(it.timeOfDay) }
                // A banca with no matching records still gets an entry with 0.0, so it can appear
                // in the top five when few bancas sold anything.
                val totalAgente = registros.sumOf { it.total }
                // Totals are keyed by display name, so commissions that share a name are summed
                // into one bar.
                map[banca.name] = (map[banca.name] ?: 0.0) + totalAgente
            }
            // Example: over a three-day range, each seller's totals are added three times into the
            // same name entry, once per day.
            cursor = cursor.plusDays(1)
        }
        // Top five by amount. sortedByDescending is stable and mutableMapOf keeps insertion order,
        // so ties stay in the order they were first found.
        map.entries.sortedByDescending { it.value }.take(5)
    }
    // The label formatter is made once, in factory: it reads the latest list through this.
    val labels = rememberUpdatedState(transacciones)

    // A fixed 300 dp card; the chart fills the space left under the title and spacer.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
        elevation = CardDefaults.cardElevation(8.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Top Vendedores (Bruto)", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // factory builds and styles the chart once. update runs after it and on each
            // recomposition, replacing the whole data set and redrawing. An empty top list still
            // sets data, which gives a chart with no bars.
            AndroidView(
                factory = { ctx ->
                    BarChart(ctx).apply {
                        // Description text, right axis and legend are off, so the left axis alone
                        // shows values and the x labels name the bars.
                        description.isEnabled = false
                        axisRight.isEnabled = false
                        legend.isEnabled = false

                        xAxis.apply {
                            position = XAxis.XAxisPosition.BOTTOM
                            setDrawGridLines(false)
                            // A granularity of 1 keeps labels on whole x positions, so each label
                            // maps to exactly one entry index.
                            granularity = 1f
                            labelRotationAngle = -45f // Para hacer ver las categorias en diagonal
                            textSize = 11f
                            textColor = Color.Black.toArgb() // Color oscuro para modo claro
                            // value.toInt() truncates, and bars sit at x = 0, 1, 2 and so on, so
                            // each label index equals its bar's position in the top list.
                            valueFormatter = object : com.github.mikephil.charting.formatter.ValueFormatter() {
                                override fun getFormattedValue(value: Float): String {
                                    val index = value.toInt()
                                    // An x value outside the top list gets an empty label instead
                                    // of throwing.
                                    return if (index in labels.value.indices) labels.value[index].key else ""
                                }
                            }
                        }

                        axisLeft.apply {
                            textSize = 12f
                            textColor = Color.Black.toArgb() // Color oscuro para modo claro
                            // The y axis starts at zero so bar heights stay proportional to the
                            // amounts.
                            axisMinimum = 0f
                        }
                        // Axis lines are dark gray and grid lines are black at 20 percent alpha.
                        // These calls set only line colors; labels keep the black set above.
                        xAxis.axisLineColor = Color.DarkGray.toArgb()
                        axisLeft.axisLineColor = Color.DarkGray.toArgb()
                        axisLeft.gridColor = Color.Black.copy(alpha = 0.2f).toArgb()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { chart ->
                    val entries = transacciones.mapIndexed { idx, entry ->
                        BarEntry(idx.toFloat(), entry.value.toFloat())
                    }
                    chart.data = BarData(
                        BarDataSet(entries, "Total Vendido").apply {
                            // Blue bars with black size-14 value labels. The bar width of 0.5 is
                            // in x units, so each bar fills half the gap between positions.
                            color = Color(0xFF2196F3).toArgb()
                            valueTextColor = Color.Black.toArgb()
                            valueTextSize = 14f
                        }
                    ).apply { barWidth = 0.5f }
                    chart.invalidate()
                }
            )
        }
    }
}

/** Gráfico: Top Vendedores que Más Pagan - Modo Claro */
@Composable
fun TopPayoutAgentsChart(
    appState: AppState,
    startDate: String,
    endDate: String,
    timeFilter: String
) {
    // Used to read sales times and the winning-numbers preferences inside the remember block.
    val ctx = LocalContext.current
    // Uses the same remember keys as the sales chart. map holds seller name to payout as a Double,
    // because multipliers are Double.
    val payouts = remember(appState.dataVersion(), startDate, endDate, timeFilter) {
        val map = mutableMapOf<String, Double>()
        // The same inclusive day walk as the sales chart, so both dates must parse as ISO.
        var cursor = LocalDate.parse(startDate)
        val last = LocalDate.parse(endDate)
        while (!cursor.isAfter(last)) {
            val iso = cursor.format(DateTimeFormatter.ISO_LOCAL_DATE)
            val allTimes = SalesTimeRepository.loadSalesTimes(ctx)
            // Expanded from the sales times read for this day, as in the sales chart.
            val salesIds = if (timeFilter == "all") allTimes.map { it.id } else listOf(timeFilter)
            // Each sale id is looked up separately in the stored winning numbers. A day with
            // several sale times can add several payouts for the same banca.
            salesIds.forEach { saleId ->
                val prefs = ctx.getSharedPreferences(
                    "winning_numbers_store",
                    Context.MODE_PRIVATE
                )
                // The stored object is read and parsed once per sale id per day. For example, a
                // seven-day range with two sale times parses it fourteen times.
                val winMap = JSONObject(
                    prefs.getString("winning_numbers", "{}") ?: "{}"
                )
                // Winning numbers are stored as one JSON object keyed by sale id. A sale time with
                // no entry, or a blank one, has no result yet and adds no payout.
                val winNumber = winMap.optString(saleId, "")
                // Only sale times that have a result are processed, so with "all" some ids may be
                // skipped while others add payouts for the same day.
                if (winNumber.isNotBlank()) {
                    // Looked up in allTimes, so a filter id that is no longer configured finds
                    // nothing and falls back to the default.
                    val salesTime = allTimes.find { it.id == saleId }
                    // If the sale time is not found, or it has no multiplier, the default
                    // multiplier is used.
                    val multiplier = salesTime?.multiplier
                        ?: SalesTimeRepository.defaultMultiplier(ctx)
                    // Every seller in CommissionActivity.sellers is checked, including those with
                    // no records that day, who then add nothing.
                    CommissionActivity.sellers.forEach { banca ->
                        val registros = BlockCache.recordsFor(banca.commissionId)
                            .filter { it.date == iso && it.timeOfDay == saleId }
                        val allBlocks = registros.flatMap { it.blocks.flatMap { b -> b.lines } }
                        // Monto jugado al número ganador; el pago es ese monto por el multiplicador del horario
                        val monto = allBlocks.filter { it.number == winNumber }.sumOf { it.amount }
                        // A banca with no amount on the winning number gets no entry, so only
                        // bancas that paid appear in the chart.
                        if (monto > 0) map[banca.name] =
                            (map[banca.name] ?: 0.0) + monto * multiplier
                    }
                }
            }
            cursor = cursor.plusDays(1)
        }
        // Top five payouts. Ties keep first-found order.
        map.entries.sortedByDescending { it.value }.take(5)
    }
    // The formatter in factory reads payouts through this, as in the sales chart.
    val labels = rememberUpdatedState(payouts)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
        elevation = CardDefaults.cardElevation(8.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Vendedores que más pagan", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Built and styled like the sales chart; only the data set label and the orange bar
            // color differ.
            AndroidView(
                factory = { ctx ->
                    BarChart(ctx).apply {
                        description.isEnabled = false
                        axisRight.isEnabled = false
                        legend.isEnabled = false

                        xAxis.apply {
                            position = XAxis.XAxisPosition.BOTTOM
                            setDrawGridLines(false)
                            granularity = 1f
                            labelRotationAngle = -45f
                            textSize = 11f
                            textColor = Color.Black.toArgb() // Color oscuro para modo claro
                            valueFormatter = object : com.github.mikephil.charting.formatter.ValueFormatter() {
                                override fun getFormattedValue(value: Float): String {
                                    val index = value.toInt()
                                    // Keys are seller names, shown as stored.
                                    return if (index in labels.value.indices) labels.value[index].key else ""
                                }
                            }
                        }

                        axisLeft.apply {
                            textSize = 12f
                            textColor = Color.Black.toArgb() // Color oscuro para modo claro
                            axisMinimum = 0f
                        }
                        xAxis.axisLineColor = Color.DarkGray.toArgb()
                        axisLeft.axisLineColor = Color.DarkGray.toArgb()
                        axisLeft.gridColor = Color.Black.copy(alpha = 0.2f).toArgb()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { chart ->
                    val entries = payouts.mapIndexed { i, e -> BarEntry(i.toFloat(), e.value.toFloat()) }
                    chart.data = BarData(
                        BarDataSet(entries, "Total Pagado").apply {
                            // Orange bars, set apart from the blue sales bars, with the same
                            // size-14 black value labels.
                            color = Color(0xFFFF9800).toArgb()
                            valueTextColor = Color.Black.toArgb()
                            valueTextSize = 14f
                        }
                    ).apply { barWidth = 0.5f }
                    chart.invalidate()
                }
            )
        }
    }
}

/** Gráfico: Números Más Jugado - Modo Claro */
@Composable
fun TopNumbersChart(
    appState: AppState,
    startDate: String,
    endDate: String,
    timeFilter: String
) {
    // Passed to loadSalesTimes and to numberTotals.
    val ctx = LocalContext.current
    // Keyed like the other charts. map holds number to summed amount as an Int, converted to Float
    // only for the bar entries.
    val top = remember(appState.dataVersion(), startDate, endDate, timeFilter) {
        val map = mutableMapOf<String, Int>()
        var cursor = LocalDate.parse(startDate)
        val last = LocalDate.parse(endDate)
        // Here the sale times are loaded once for the whole range rather than once per day.
        val allTimes = SalesTimeRepository.loadSalesTimes(ctx)
        // The same "all" expansion as the other charts, computed once before the day loop.
        val salesIds = if (timeFilter == "all") allTimes.map { it.id } else listOf(timeFilter)

        // An inclusive day walk; for each day, every sale id is summed separately.
        while (!cursor.isAfter(last)) {
            val iso = cursor.format(DateTimeFormatter.ISO_LOCAL_DATE)

            // numberTotals gives per-number sums over all sellers for one day and sale id, and
            // these are merged into map. Example: 25 to 100 on the first day and 25 to 50 on the
            // second give 25 to 150.
            salesIds.forEach { saleId ->
                BlockCache.numberTotals(ctx, iso, saleId).forEach { (number, amount) ->
                    map[number] = (map[number] ?: 0) + amount
                }
            }
            // Advances one day; LocalDate handles month and year ends.
            cursor = cursor.plusDays(1)
        }
        // Top five numbers by summed amount. Ties keep first-found order.
        map.entries.sortedByDescending { it.value }.take(5)
    }
    // Label reader for the formatter, as in the other charts.
    val labels = rememberUpdatedState(top)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp), // Misma altura que los otros gráficos
        elevation = CardDefaults.cardElevation(8.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Números Más Jugado", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // The same chart setup as the other two, plus zero-padded x labels and extra space
            // above the bars.
            AndroidView(
                factory = { ctx ->
                    BarChart(ctx).apply {
                        description.isEnabled = false
                        axisRight.isEnabled = false
                        legend.isEnabled = false

                        // Eje X (números jugados)
                        xAxis.apply {
                            position = XAxis.XAxisPosition.BOTTOM
                            setDrawGridLines(false)
                            granularity = 1f
                            labelRotationAngle = -45f
                            textSize = 11f
                            textColor = Color.Black.toArgb() // Color oscuro para modo claro
                            valueFormatter = object : com.github.mikephil.charting.formatter.ValueFormatter() {
                                override fun getFormattedValue(value: Float): String {
                                    val index = value.toInt()
                                    // Padding changes only the label. Map keys keep their stored
                                    // form, so "7" and "07" are separate bars that both show as
                                    // "07".
                                    return if (index in labels.value.indices) {
                                        // Keys shorter than two characters are zero-padded, so "7"
                                        // shows as "07". Longer keys are left unchanged.
                                        labels.value[index].key.padStart(2, '0')
                                    } else ""
                                }
                            }
                        }

                        // Eje Y (cantidad de apuestas)
                        axisLeft.apply {
                            textSize = 12f
                            textColor = Color.Black.toArgb() // Color oscuro para modo claro
                            axisMinimum = 0f
                            // Leaves 25 percent headroom above the tallest bar so the size-14
                            // value labels are not clipped.
                            spaceTop = 25f // Espacio para etiquetas grandes
                        }

                        // Configuración de líneas
                        xAxis.axisLineColor = Color.DarkGray.toArgb()
                        axisLeft.axisLineColor = Color.DarkGray.toArgb()
                        axisLeft.gridColor = Color.Black.copy(alpha = 0.2f).toArgb()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { chart ->
                    val entries = top.mapIndexed { idx, entry ->
                        BarEntry(idx.toFloat(), entry.value.toFloat())
                    }

                    chart.data = BarData(
                        BarDataSet(entries, "Cantidad de Apuestas").apply {
                            color = Color(0xFF4CAF50).toArgb() // Verde consistente
                            valueTextColor = Color.Black.toArgb() // Color oscuro para modo claro
                            valueTextSize = 14f // Tamaño de etiquetas grande
                        }
                    ).apply {
                        barWidth = 0.5f // Barras delgadas
                    }

                    chart.invalidate()
                }
            )
        }
    }
}
