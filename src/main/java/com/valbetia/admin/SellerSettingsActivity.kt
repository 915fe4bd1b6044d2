/*
 * Lets the user pick the current sales time, saved at once under current_sales_time_id in
 * seller_settings_prefs, and record a winning number for any sales time. Winning numbers live as
 * one JSON object string in winning_numbers_store, keyed by sales time id. Saving reads the whole
 * object, sets one key and writes it back, so other sales times' numbers are kept. The dropdown
 * content is built once from the expanded and winningTimeId states, which it receives and may
 * change.
 */
package com.valbetia.admin

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import unnamed.SalesTimeRepository
import unnamed.WinningNumberDropdownContent
import unnamed.getCurrentSalesTimeId

/** The current sales time, and the winning number of a sales time. */
class SellerSettingsActivity : AppCompatActivity() {
    /**
     * ExposedDropdownMenuBox is experimental in Material3 and needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("seller_settings_prefs", MODE_PRIVATE)
        val winningPrefs = getSharedPreferences("winning_numbers_store", MODE_PRIVATE)
        val times = SalesTimeRepository.loadSalesTimes(this)
        setContent {
            MaterialTheme {
                // Starts from the saved current id.
                val current = remember { mutableStateOf(getCurrentSalesTimeId(this)) }
                val expanded = remember { mutableStateOf(false) }
                // The winning-number target starts on the current sales time but changes on its
                // own afterwards.
                val winningTimeId = remember { mutableStateOf(current.value) }
                val number = remember { mutableStateOf("") }
                // Remembered so the same instance keeps the same state objects the box reads.
                val dropdown = remember { WinningNumberDropdownContent(expanded, winningTimeId, times) }
                Column(Modifier.padding(16.dp)) {
                    Text("လက်ရှိ အရောင်းအချိန်")
                    times.forEach { st ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The state change and the asynchronous apply happen in the same tap,
                            // so screen and preferences agree.
                            RadioButton(selected = current.value == st.id, onClick = {
                                current.value = st.id
                                prefs.edit().putString("current_sales_time_id", st.id).apply()
                            })
                            Text(st.name)
                        }
                    }
                    Text("ပေါက်ဂဏန်း", Modifier.padding(top = 16.dp))
                    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
                        // The dropdown content is invoked with the box's scope as its argument.
                        dropdown(this)
                    }
                    OutlinedTextField(value = number.value, onValueChange = { number.value = it }, label = { Text("ဂဏန်း") })
                    // Example: with {"a":"12"} stored, saving "34" for b gives
                    // {"a":"12","b":"34"}; an empty entry stores "" and replaces any number saved
                    // before.
                    Button(onClick = {
                        val obj = JSONObject(winningPrefs.getString("winning_numbers", "{}") ?: "{}")
                        obj.put(winningTimeId.value, number.value.trim())
                        winningPrefs.edit().putString("winning_numbers", obj.toString()).apply()
                        Toast.makeText(this@SellerSettingsActivity, "သိမ်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    }) { Text("သိမ်းမည်") }
                }
            }
        }
    }
}
