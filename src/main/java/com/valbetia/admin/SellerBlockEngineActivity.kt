/*
 * Shows a checkbox per sales time and a broker name field. The send button sets isLoading and runs
 * a BrokerSaveAction, built with the app state, all sales times, the current one's index, the
 * checked ones and the count and loading states, on the trimmed name. The button is enabled only
 * for a non-blank name while not loading, and nothing on this screen clears isLoading; it is
 * handed to BrokerSaveAction.
 */
package com.valbetia.admin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import unnamed.AppState
import unnamed.BrokerSaveAction
import unnamed.SalesTimeRepository

/** Sends the selected sales times to a broker by name. */
class SellerBlockEngineActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new AppState built from this activity, not the one the application created.
        val appState = AppState(this)
        val allItems = SalesTimeRepository.loadSalesTimes(this)
        // -1 when no sales time has the current id.
        val index = allItems.indexOfFirst { it.id == AppState.currentTimeId() }
        setContent {
            MaterialTheme {
                // remember keeps these across recompositions but not across a configuration
                // change.
                val selected = remember { mutableStateListOf<SalesTime>() }
                val broker = remember { mutableStateOf("") }
                val savedCount = remember { mutableStateOf(0) }
                val isLoading = remember { mutableStateOf(false) }
                Column(Modifier.padding(16.dp)) {
                    allItems.forEach { st ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Membership uses SalesTime's data-class equality, so sales times with
                            // identical fields check and uncheck together.
                            Checkbox(checked = st in selected, onCheckedChange = { if (it) selected.add(st) else selected.remove(st) })
                            Text(st.name)
                        }
                    }
                    OutlinedTextField(value = broker.value, onValueChange = { broker.value = it }, label = { Text("ဒိုင်အမည်") })
                    Button(enabled = broker.value.isNotBlank() && !isLoading.value, onClick = {
                        isLoading.value = true
                        BrokerSaveAction(appState, allItems, index, selected.toList(), this@SellerBlockEngineActivity,
                            allItems, savedCount, isLoading)(broker.value.trim())
                    }) { Text("ပို့မည်") }
                    if (isLoading.value) CircularProgressIndicator()
                    Text("ပို့ပြီး: ${savedCount.value}")
                }
            }
        }
    }
}
