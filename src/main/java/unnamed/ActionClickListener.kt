/*
 * Handles the positive button of two different dialogs, with the branch picked by the kind that
 * each public constructor fixes. Kind 0 merges a BrakeResult's (number, amount) entries back into
 * the original SalesBlocks and saves the rebuilt blocks to BlockCache. It then closes the dialog
 * and finishes the PasteActivity. Kind 1 reads the printer, paper and page spinners, rebuilds the
 * chosen record's lines from BlockCache and hands them to a ReceiptPrinterTask on a new thread.
 * Fields hold constructor arguments as Any and are cast back per branch.
 */
package unnamed

import android.content.DialogInterface
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.PasteActivity
import com.valbetia.admin.VoucherDetailActivity

/**
 * When kind is 1, the date and timeId slots carry the paper and page spinners instead of strings.
 */
class ActionClickListener private constructor(
    val kind: Int,
    val source: Any,
    val items: List<*>,
    val activity: AppCompatActivity,
    val date: Any,
    val timeId: Any
) : DialogInterface.OnClickListener {

    constructor(
        brakeResult: BrakeResult,
        originalBlocks: ArrayList<SalesBlock>,
        activity: PasteActivity,
        date: String,
        salesTimeId: String
    ) : this(0, brakeResult, originalBlocks, activity, date, salesTimeId)

    constructor(
        printerSpinner: Spinner,
        deviceList: List<PrinterDeviceHolder>,
        activity: VoucherDetailActivity,
        paperSpinner: Spinner,
        pageSpinner: Spinner
    ) : this(1, printerSpinner, deviceList, activity, paperSpinner, pageSpinner)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val brakeResult = source as BrakeResult
                val list = items as List<SalesBlock>
                val activity = this.activity as PasteActivity
                val date = this.date as String
                val timeId = this.timeId as String

                // The copy lets each matched entry be removed, so a number that appears twice
                // takes two separate entries. Entries never matched are not put into any block.
                val remainingGroups = brakeResult.entries.toMutableList()
                val finalBlocks = mutableListOf<SalesBlock>()

                for (block in list) {
                    val numbers = mutableListOf<VoucherLine>()

                    // အရင်တုန်းက Block ထဲမှာ ရှိနှင့်ပြီးသား Level တွေကို Number များ ပြန်ရှာထည့်တယ်
                    for (nb in block.lines) {
                        // Matching uses the number only, and the first remaining equal entry wins.
                        // A line with no match is dropped, and a block left with no lines is
                        // skipped.
                        val matchIdx = remainingGroups.indexOfFirst { inc ->
                            inc.first == nb.number
                        }
                        if (matchIdx >= 0) {
                            numbers.add(VoucherLine(nb.number, remainingGroups[matchIdx].second, false))
                            remainingGroups.removeAt(matchIdx)
                        }
                    }

                    if (numbers.isNotEmpty()) {
                        val slipLabel = block.label
                        var amount = 0
                        for (nb in numbers) amount += nb.amount

                        // True for a trimmed label such as "45 100", meaning two digit groups
                        // separated by whitespace.
                        val isNumberAmountLabel = Regex("^\\d+\\s+\\d+$").matches(slipLabel.trim())

                        if (numbers.size == 1 && isNumberAmountLabel) {
                            val first = numbers[0]
                            finalBlocks.add(SalesBlock("${first.number} ${first.amount}", amount, numbers))
                        } else {
                            val slipFirstNumber = slipLabel.trim()
                            val existingNumbers = numbers.map { nb -> nb.amount }.distinct()
                            var generatedLabel = slipLabel

                            // The trailing number is rewritten only when every matched line shares
                            // one amount. Mixed amounts keep the label unchanged.
                            if (existingNumbers.size == 1) {
                                val targetAmount = existingNumbers[0]
                                // Example: "12 34 500" with all lines at 300 becomes "12 34 300".
                                // A label without trailing digits keeps its text.
                                val matchEndPrice = Regex("\\d+\\s*$").find(slipFirstNumber)
                                if (matchEndPrice != null) {
                                    // A digit run too long for Int parses to null, which never
                                    // equals targetAmount, so the label is rewritten in that case.
                                    val oldEndPrice = matchEndPrice.value.trim().toIntOrNull()
                                    // Amount ပြောင်းနေမှ Label ကို Update လုပ်ပေးမယ်
                                    if (oldEndPrice != targetAmount) {
                                        generatedLabel = slipFirstNumber.replace(
                                            Regex("\\d+\\s*$"),
                                            targetAmount.toString()
                                        )
                                    }
                                }
                            }

                            finalBlocks.add(SalesBlock(generatedLabel, amount, numbers))
                        }
                    }
                }

                // When nothing matched, nothing is saved, but the dialog still closes and the
                // activity still finishes.
                if (finalBlocks.isNotEmpty()) {
                    val commissionId = activity.commissionId!!
                    BlockCache.addRecord(commissionId, finalBlocks, date, timeId)
                    Toast.makeText(activity, "စာရင်းတင်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                }

                dialog.dismiss()
                activity.finish()
            }

            else -> {
                val printerSpinner = source as Spinner
                val activity = this.activity as VoucherDetailActivity
                val paperSpinner = date as Spinner
                val pageSpinner = timeId as Spinner

                val devices = items as List<PrinterDeviceHolder>
                val selectedPos = printerSpinner.selectedItemPosition
                // Rejects an empty device list and any out-of-range position, such as -1 when the
                // spinner has no selection.
                if (devices.isNotEmpty() && selectedPos >= 0 && selectedPos < devices.size) {
                    val selected = devices[selectedPos]
                    // The first paper option gives 384 and any other gives 576. The second page
                    // option gives 2 pages and any other gives 1.
                    val paperSize = if (paperSpinner.selectedItemPosition == 0) 384 else 576
                    val pages = if (pageSpinner.selectedItemPosition == 1) 2 else 1

                    val records = BlockCache.getRecords(activity.commissionId)
                    // With no record at recordIndex, nothing is printed and no message is shown.
                    val record = records.getOrNull(activity.recordIndex)

                    if (record != null) {
                        val commission =
                            CommissionActivity.sellers.firstOrNull { it.commissionId == activity.commissionId }
                        val timeDisplay =
                            VoucherDetailActivity.formatTime(record.timestamp)
                        // LocalDate.parse expects ISO yyyy-MM-dd text, and any other stored date
                        // is shown as it is.
                        val displayDate = try {
                            java.time.LocalDate.parse(record.date).format(
                                DateUtils.dateFormatter()
                            )
                        } catch (_: Exception) {
                            record.date
                        }
                        // Lines from every block are flattened into one list, and total is the sum
                        // of their amounts.
                        val listData = mutableListOf<Pair<String, Int>>()
                        for (block in record.blocks) {
                            listData.addAll(block.lines.map { inc -> Pair(inc.number, inc.amount) })
                        }
                        var total = 0
                        for (pair in listData) total += pair.second

                        val printTask = ReceiptPrinterTask(
                            selected,
                            commission,
                            activity,
                            displayDate,
                            timeDisplay,
                            listData,
                            total,
                            pages,
                            paperSize
                        )
                        // Printing runs on its own thread, so onClick returns at once.
                        Thread(printTask).start()
                    }
                } else {
                    Toast.makeText(activity, "Printer ရွေးပါ", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
