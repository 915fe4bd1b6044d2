/*
 * One dialog click listener serves several admin screens, and mode picks the action. Each branch
 * casts owner and data to the types its mode expects, so a mismatched pair throws
 * ClassCastException only when the button is clicked. Most branches write the change to a store
 * first, then update the activity's in-memory list and its adapter, and show a toast.
 * LongClickHandler builds this class with mode 7, which falls into the else branch.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
 * Modes 0 to 6 have their own branches and any other value runs the else branch. What owner and
 * data hold depends on the mode.
 */
class DialogClickHandler(val mode: Int, val owner: Any, val data: Any) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> { // apply one break amount to every number of the current sales time
                val input = owner as EditText
                val activity = data as BrakeSettingsActivity
                // Empty or non-numeric input keeps the current globalBreak instead of failing.
                val value = input.text.toString().toIntOrNull() ?: activity.globalBreak
                activity.globalBreak = value
                val map = activity.breakMap
                // Clearing before refilling leaves exactly 1000 keys, "000" to "999", all with the
                // same value.
                map.clear()
                for (i in 0..999) {
                    // Numbers are zero-padded to three characters, so 7 becomes "007".
                    map[i.toString().padStart(3, '0')] = value
                }
                val stId = activity.salesTimeId
                // The value is stored per sales time under "global_break_" followed by the sales
                // time id.
                activity.getSharedPreferences("brake_store", Context.MODE_PRIVATE).edit().putInt("global_break_$stId", value).apply()
                // A separate map is built and saved rather than passing breakMap itself.
                val breaks = LinkedHashMap<String, Int>()
                for (i in 0..999) {
                    breaks[i.toString().padStart(3, '0')] = value
                }
                SellerRepository.saveBreaks(activity, stId, breaks)
                val times = SalesTimeRepository.loadSalesTimes(activity).toMutableList()
                val index = times.indexOfFirst { it.id == activity.salesTimeId }
                // When the current sales time id is not in the loaded list, the sales times are
                // not saved again.
                if (index >= 0) {
                    times[index] = times[index].copy(breakMinutes = value)
                    SalesTimeRepository.saveSalesTimes(activity, times)
                }
                Toast.makeText(activity, "ဘရိတ်ပမာဏ ${BrakeSettingsActivity.formatMinutes(value)} (${activity.salesTimeName}) သတ်မှတ်ပြီး", Toast.LENGTH_SHORT).show()
                activity.refreshList()
            }
            1 -> { // remove a closed number
                val activity = owner as CloseNumberActivity
                val number = data as String
                val list = activity.closeNumbers
                val index = list.indexOf(number)
                // A number not in the list does nothing, not even a toast.
                if (index != -1) {
                    // Also removed from the static allNumbers collection on CloseNumberActivity.
                    CloseNumberActivity.allNumbers.remove(number)
                    val stored = ModeHolder.loadCloseNumbers(activity)
                    // Preferences are rewritten only when the stored map really held the number.
                    if (stored.remove(number) != null) {
                        ModeHolder.saveCloseNumbers(activity, stored)
                    }
                    // The item is removed from the list before notifying with the same index, so
                    // the list and the adapter keep the same positions.
                    list.removeAt(index)
                    activity.numberAdapter.notifyItemRemoved(index)
                    Toast.makeText(activity, "ဂဏန်း $number ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                }
            }
            2 -> { // add a three-digit closed number
                val input = owner as EditText
                val activity = data as CloseNumberActivity
                val number = input.text.toString().trim()
                // After trimming, the input needs exactly three digit characters, so "07" and
                // "0a7" are rejected.
                if (number.length == 3 && number.all { it.isDigit() }) {
                    val list = activity.closeNumbers
                    // Duplicates are checked against the stored map, not against the on-screen
                    // list.
                    if (!ModeHolder.loadCloseNumbers(activity).containsKey(number)) {
                        val stored = ModeHolder.loadCloseNumbers(activity)
                        if (!stored.containsKey(number)) {
                            // New numbers are stored with the value 0.
                            stored[number] = 0
                            ModeHolder.saveCloseNumbers(activity, stored)
                        }
                        list.add(number)
                        // The number was appended, so its position is the last index.
                        activity.numberAdapter.notifyItemInserted(list.size - 1)
                        Toast.makeText(activity, "ဂဏန်း $number ထည့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, "ဂဏန်း $number ရှိပြီးသားပါ", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity, "၃လုံးဂဏန်းသာ ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
                }
            }
            3 -> { // copy the generated key to the clipboard
                val activity = owner as LicenseGeneratorActivity
                val key = data as String
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("License Key", key))
                Toast.makeText(activity, "License Key copied လုပ်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                // The activity closes once the key is on the clipboard.
                activity.finish()
            }
            4 -> { // delete a text replacement rule
                val activity = owner as TextReplacementActivity
                val rule = data as TextRule
                val rules = TextReplacementStore.loadRules(activity).toMutableList()
                // Rules are matched by id, so every stored rule sharing that id is dropped.
                rules.removeAll { it.id == rule.id }
                TextReplacementStore.saveRules(activity, rules)
                // The screen reloads after saving so it shows the stored list.
                activity.reloadRules()
            }
            5 -> { // remove a closed top number
                val activity = owner as TopCloseNumberActivity
                val number = data as String
                val list = activity.topNumbers
                val index = list.indexOf(number)
                if (index != -1) {
                    // Same steps as mode 1 but with CloseNumberStore, and there is no static
                    // collection to update.
                    val stored = CloseNumberStore.loadNumbers(activity)
                    if (stored.remove(number) != null) {
                        CloseNumberStore.saveNumbers(activity, stored)
                    }
                    list.removeAt(index)
                    activity.numberAdapter.notifyItemRemoved(index)
                    Toast.makeText(activity, "ဂဏန်း $number ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                }
            }
            6 -> { // add a one-digit closed top number
                val input = owner as EditText
                val activity = data as TopCloseNumberActivity
                val number = input.text.toString().trim()
                // Only a single digit character is accepted here.
                if (number.length == 1 && number.all { it.isDigit() }) {
                    val list = activity.topNumbers
                    if (!CloseNumberStore.loadNumbers(activity).containsKey(number)) {
                        val stored = CloseNumberStore.loadNumbers(activity)
                        if (!stored.containsKey(number)) {
                            stored[number] = 0
                            CloseNumberStore.saveNumbers(activity, stored)
                        }
                        list.add(number)
                        activity.numberAdapter.notifyItemInserted(list.size - 1)
                        Toast.makeText(activity, "ဂဏန်း $number ထည့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, "ဂဏန်း $number ရှိပြီးသားပါ", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity, "၁လုံးဂဏန်းသာ ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
                }
            }
            else -> { // delete a voucher block and its entries
                val block = owner as SalesBlock
                val activity = data as VoucherDetailActivity
                // Each line of the block is passed to VoucherPrinter.printVoucherLine together
                // with the voucher's type, id, date and printer settings.
                for (line in block.lines) {
                    VoucherPrinter.printVoucherLine(activity.voucherType, line.number, activity.voucherId, activity.voucherDate, line.amount, activity.printerSettings)
                }
                // The sales record is then invalidated by voucher id, type and block id, and the
                // screen is refreshed.
                SalesRecordRepository.invalidate(activity.voucherId, activity.voucherType, block.id)
                activity.refresh()
            }
        }
    }
}
