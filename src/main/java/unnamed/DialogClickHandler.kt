package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.valbetia.admin.BrakeSettingsActivity
import com.valbetia.admin.CloseNumberActivity
import com.valbetia.admin.LicenseGeneratorActivity
import com.valbetia.admin.TextReplacementActivity
import com.valbetia.admin.TopCloseNumberActivity
import com.valbetia.admin.VoucherDetailActivity

/**
 * mode picks the branch; owner and data must match the casts there, or onClick throws
 * ClassCastException.
 */
class DialogClickHandler(val mode: Int, val owner: Any, val data: Any) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> { // apply one break amount to every number of the current sales time
                val handler = owner as EditText
                val view = data as BrakeSettingsActivity
                // Empty or non-numeric input keeps the current globalBreak rather than failing.
                val value = handler.text.toString().toIntOrNull() ?: view.globalBreak
                view.globalBreak = value
                val map = view.breakMap
                map.clear()
                // Keys are zero-padded to three digits, so 7 becomes "007" and the map holds 1000
                // entries.
                for (i in 0..999) {
                    map[i.toString().padStart(3, '0')] = value
                }
                val stId = view.salesTimeId
                val compareWith = view.getSharedPreferences("brake_store", 0)
                compareWith.edit().putInt("global_break_$stId", value).apply()
                val breaks = LinkedHashMap<String, Int>()
                for (i in 0..999) {
                    breaks[i.toString().padStart(3, '0')] = value
                }
                SellerRepository.saveBreaks(view, stId, breaks)
                // The sales time list is rewritten only when the current id is found; otherwise
                // only the preferences and break store change.
                var times = SalesTimeRepository.loadSalesTimes(view).toMutableList()
                val index = times.indexOfFirst { it.id == view.salesTimeId }
                val total = value
                if (index >= 0) {
                    val timeItem = times[index]
                    times[index] = timeItem.copy(breakMinutes = value)
                    SalesTimeRepository.saveSalesTimes(view, times)
                }
                Toast.makeText(view, "ဘရိတ်ပမာဏ ${BrakeSettingsActivity.formatMinutes(total)} (${view.salesTimeName}) သတ်မှတ်ပြီး", 0).show()
                view.refreshList()
            }
            1 -> { // remove a closed number
                val handler = owner as CloseNumberActivity
                val view = data as String
                val list = handler.closeNumbers
                val index = list.indexOf(view)
                // Unknown numbers do nothing, not even a toast.
                if (index != -1) {
                    CloseNumberActivity.allNumbers.remove(view)
                    val map2 = ModeHolder.loadCloseNumbers(handler)
                    val callback = map2.remove(view)
                    // The store is saved only if the number was actually in it.
                    if (callback != null) {
                        ModeHolder.saveCloseNumbers(handler, map2)
                    }
                    // The list removal must come before the adapter is told about that same index.
                    list.removeAt(index)
                    handler.numberAdapter.notifyItemRemoved(index)
                    Toast.makeText(handler, "ဂဏန်း ${view} ဖျက်ပြီးပါပြီ", 0).show()
                }
            }
            2 -> { // add a three-digit closed number
                val handler = owner as EditText
                val view = data as CloseNumberActivity
                var digit = handler.text.toString().trim()
                // Exactly three characters, all digits; isDigit also accepts digits of other
                // scripts, such as Myanmar ones.
                if (digit.length == 3 && digit.all { it.isDigit() }) {
                    val map3 = ModeHolder.loadCloseNumbers(view)
                    val list2 = view.closeNumbers
                    // A number already stored is reported as existing and not added to the list.
                    if (!map3.containsKey(digit)) {
                        val map4 = ModeHolder.loadCloseNumbers(view)
                        val containsKey = map4.containsKey(digit)
                        if (!containsKey) {
                            map4[digit] = 0
                            ModeHolder.saveCloseNumbers(view, map4)
                        }
                        list2.add(digit)
                        // The new item is always the last one, so its index is size - 1 after the
                        // add.
                        view.numberAdapter.notifyItemInserted(list2.size - 1)
                        Toast.makeText(view, "ဂဏန်း $digit ထည့်ပြီးပါပြီ", 0).show()
                    } else {
                        Toast.makeText(view, "ဂဏန်း $digit ရှိပြီးသားပါ", 0).show()
                    }
                } else {
                    Toast.makeText(view, "၃လုံးဂဏန်းသာ ထည့်ပေးပါ", 0).show()
                }
            }
            3 -> { // copy the generated key to the clipboard
                val handler = owner as LicenseGeneratorActivity
                val view = data as String
                val systemService = handler.getSystemService("clipboard") as ClipboardManager
                systemService.setPrimaryClip(ClipData.newPlainText("License Key", view))
                Toast.makeText(handler, "License Key copied လုပ်ပြီးပါပြီ", 0).show()
                // The activity closes once the key is on the clipboard.
                handler.finish()
            }
            4 -> { // delete a text replacement rule
                val handler = owner as TextReplacementActivity
                val view = data as TextRule
                val ruleId = view.id
                val loadedRules = TextReplacementStore.loadRules(handler)
                val buffer = loadedRules.toMutableList()
                // Every rule with this id is removed, and the store is reloaded first so the saved
                // list reflects current storage.
                buffer.removeAll { it.id == ruleId }
                TextReplacementStore.saveRules(handler, buffer)
                handler.reloadRules()
            }
            5 -> { // remove a closed top number
                val handler = owner as TopCloseNumberActivity
                val view = data as String
                val revList = handler.topNumbers
                val idx = revList.indexOf(view)
                // Same order as mode 1: store first, then list, then adapter notification at the
                // old index.
                if (idx != -1) {
                    val finalMap = CloseNumberStore.loadNumbers(handler)
                    val count = finalMap.remove(view)
                    if (count != null) {
                        CloseNumberStore.saveNumbers(handler, finalMap)
                    }
                    revList.removeAt(idx)
                    handler.numberAdapter.notifyItemRemoved(idx)
                    Toast.makeText(handler, "ဂဏန်း ${view} ဖျက်ပြီးပါပြီ", 0).show()
                }
            }
            6 -> { // add a one-digit closed top number
                val handler = owner as EditText
                val view = data as TopCloseNumberActivity
                var numText = handler.text.toString().trim()
                // Top numbers take exactly one digit character.
                if (numText.length == 1 && numText.all { it.isDigit() }) {
                    val loadedMap = CloseNumberStore.loadNumbers(view)
                    val totalList = view.topNumbers
                    if (!loadedMap.containsKey(numText)) {
                        val finalMap = CloseNumberStore.loadNumbers(view)
                        val alreadyExists = finalMap.containsKey(numText)
                        if (!alreadyExists) {
                            finalMap.put(numText, 0)
                            CloseNumberStore.saveNumbers(view, finalMap)
                        }
                        totalList.add(numText)
                        view.numberAdapter.notifyItemInserted(totalList.size - 1)
                        Toast.makeText(view, "ဂဏန်း $numText ထည့်ပြီးပါပြီ", 0).show()
                    } else {
                        Toast.makeText(view, "ဂဏန်း $numText ရှိပြီးသားပါ", 0).show()
                    }
                } else {
                    Toast.makeText(view, "၁လုံးဂဏန်းသာ ထည့်ပေးပါ", 0).show()
                }
            }
            else -> { // delete a voucher block and its entries
                val handler = owner as SalesBlock
                val view = data as VoucherDetailActivity
                // Each entry goes to VoucherPrinter before the block is invalidated, and refresh
                // runs last so the screen reads the updated records.
                for (lineItem in handler.lines) {
                    VoucherPrinter.printVoucherLine(view.voucherType, lineItem.number, view.voucherId, view.voucherDate, lineItem.amount, view.printerSettings)
                }
                SalesRecordRepository.invalidate(view.voucherId, view.voucherType, handler.id)
                view.refresh()
            }
        }
    }
}
