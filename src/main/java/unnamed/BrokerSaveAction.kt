/*
 * Sends the current selection to a named broker when invoked with that name. Sales for the current
 * time and date are reloaded first. If any items are selected, the broker is registered, the items
 * are assigned to it, two encoded snapshots are written to SharedPreferences, the save counter
 * goes up, a toast is shown and sales are reloaded again. An empty selection only shows a toast,
 * and both branches clear the loading flag.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valbetia.admin.SalesTime

class BrokerSaveAction(
    appState: AppState,
    val allItems: List<SalesTime>,
    index: Int,
    val selectedItems: List<SalesTime>,
    val context: Context,
    val firstSnapshot: List<SalesTime>,
    val savedCount: MutableState<Int>,
    val isLoading: MutableState<Boolean>
)
    : (String) -> Unit {
        override fun invoke(brokerName: String) {
            SellerRepository.loadSales(AppState.currentTimeId(), AppState.currentDate())
            if (selectedItems.isNotEmpty()) {
                SellerRepository.addBroker(brokerName)
                SellerRepository.assignItems(brokerName, AppState.currentDate(), AppState.currentTimeId(), selectedItems)

                // Save snapshot to SharedPreferences
                val second = emptyList<SalesTime>()
                val date = AppState.currentDate()
                val time = AppState.currentTimeId()
                val editor = context.getSharedPreferences("break_snapshot_store", Context.MODE_PRIVATE).edit()
                // Keys join the prefix, date and time id with underscores, so for date D and time
                // T they are first_D_T and second_D_T, and a later save for the same pair
                // overwrites both.
                editor.putString("first_" + date + "_" + time, SnapshotCodec.encode(firstSnapshot))
                editor.putString("second_" + date + "_" + time, SnapshotCodec.encode(second))
                editor.apply()
                // Changing this MutableState notifies composables that read it.
                savedCount.value = savedCount.value + 1

                android.widget.Toast.makeText(context, "$brokerName သို့ စာရင်းပို့ပြီးပါပြီ", android.widget.Toast.LENGTH_SHORT).show()
                SellerRepository.loadSales(AppState.currentTimeId(), AppState.currentDate())
            } else {
                android.widget.Toast.makeText(context, "", android.widget.Toast.LENGTH_SHORT).show()
            }

            // Runs after either branch, so the loading indicator is cleared whether or not
            // anything was assigned.
            isLoading.value = false
        }
    }
