/*
 * Fills an exposed dropdown box for choosing a sales time. A read-only text field shows the name
 * of the sales time whose id matches selectedTimeId. The menu lists every sales time, and picking
 * one stores its id and closes the menu. Both states are MutableState, so changes from here or
 * elsewhere recompose the field and the menu.
 */
package unnamed

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valbetia.admin.SalesTime

@OptIn(ExperimentalMaterial3Api::class)
class WinningNumberDropdownContent(
    val expanded: MutableState<Boolean>,
    val selectedTimeId: MutableState<String>,
    val salesTimes: List<SalesTime>
) {
        @Composable
        operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
            // Blank when no sales time has the selected id.
            val selectedName = salesTimes.find { it.id == selectedTimeId.value }?.name ?: ""

            with(scope) {
                TextField(
                    value = selectedName,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                    },
                    modifier = Modifier.menuAnchor()
                )

                // Dismissing by tapping outside only collapses the menu and leaves the selection
                // unchanged.
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false }
                ) {
                    // Selection is stored by id, so the field's text comes from the next lookup in
                    // salesTimes.
                    salesTimes.forEach { st ->
                        DropdownMenuItem(
                            text = { Text(st.name) },
                            onClick = {
                                selectedTimeId.value = st.id
                                expanded.value = false
                            }
                        )
                    }
                }
            }
        }
    }
