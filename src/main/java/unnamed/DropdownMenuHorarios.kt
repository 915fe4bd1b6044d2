package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valbetia.admin.SalesTime

/** "all" followed by each sales time; picking one hands its id to onSelected. */
@Composable
fun DropdownMenuHorarios(salesTimes: List<SalesTime>, selectedId: String, onSelected: (String) -> Unit, modifier: Modifier) {
    // Remembered across recompositions. The button sets it, and dismissal or a pick clears it.
    val expanded = remember { mutableStateOf(false) }
    val options = listOf("all" to "Todos") + salesTimes.map { it.id to it.name }
    Box(modifier) {
        TextButton(onClick = { expanded.value = true }) {
            // An id that matches no option is shown as the raw id.
            Text(options.firstOrNull { it.first == selectedId }?.second ?: selectedId)
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onSelected(id); expanded.value = false })
            }
        }
    }
}
