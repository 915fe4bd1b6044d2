/*
 * Printer and voucher-menu helpers. PrinterDeviceHolder names bonded devices for a spinner, and
 * VoucherPrinter sends one void line to a printer over a Bluetooth RFCOMM socket.
 * VoucherMenuListener either saves the voucher bitmap as a PNG or builds a print dialog from three
 * spinners. ActionClickListener reads those spinners when Print is tapped.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.VoucherDetailActivity
import java.io.File
import java.io.FileOutputStream

/** A bonded printer as a spinner item. */
class PrinterDeviceHolder(val device: BluetoothDevice) {
    /**
     * Falls back to the hardware address when the device reports no name.
     */
    override fun toString(): String = device.name ?: device.address
}

class BlockViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

object VoucherPrinter {
    /** Prints one deleted line as void on the printer, when one is set. */
    fun printVoucherLine(voucherType: String, number: String, voucherId: Long, voucherDate: String, amount: Int, printer: BluetoothDevice?) {
        // With no printer chosen, no socket is opened and nothing is printed.
        if (printer == null) return
        // Example: type "morning", id 42, date string d, number "25" and amount 500 give "VOID
        // morning #42 d", then "25=500", then a blank line.
        val text = "VOID $voucherType #$voucherId $voucherDate\n$number=$amount\n\n"
        try {
            // use closes the socket after the write, including when connect or write throws.
            printer.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID).use { socket ->
                socket.connect()
                // The two fixed bytes go ahead of the text in the same write. The text is encoded
                // as UTF-8.
                socket.outputStream.write(byteArrayOf(0x1B, 0x40) + text.toByteArray())
                socket.outputStream.flush()
            }
        } catch (e: Exception) {
        }
    }
}

/** The voucher image's menu: "Save Photo" writes it to a file, "Print" asks printer, paper and pages. */
class VoucherMenuListener(val activity: VoucherDetailActivity) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Items are matched by title text, so any title other than "Save Photo" opens the print
        // dialog.
        if (item.title == "Save Photo") {
            // Goes to the app's external files directory, or to internal files when that directory
            // is unavailable. The same voucher id overwrites the same file.
            val file = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "voucher_${activity.voucherId}.png")
            FileOutputStream(file).use { activity.voucherBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            Toast.makeText(activity, file.absolutePath, Toast.LENGTH_SHORT).show()
            return true
        }
        // When getBluetoothAdapter returns null, the list is empty and the printer spinner shows
        // nothing.
        val devices = BluetoothPrinter.getBluetoothAdapter(activity)?.bondedDevices.orEmpty().map { PrinterDeviceHolder(it) }
        fun spinner(items: List<Any>) = Spinner(activity, Spinner.MODE_DROPDOWN).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, items)
        }
        val printerSpinner = spinner(devices)
        val paperSpinner = spinner(listOf("58mm (384)", "80mm (576)"))
        val pageSpinner = spinner(listOf("1", "2"))
        // Each selection saves the device at once, before Print is tapped. position indexes
        // devices, which has the adapter's order.
        printerSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) =
                activity.savePrinter(devices[position].device)
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(printerSpinner); addView(paperSpinner); addView(pageSpinner)
        }
        AlertBuilder(activity).apply {
            params.title = "Print"
            params.view = layout
            // The listener gets the spinners themselves, so it reads their selections when the
            // button is tapped, not when the dialog is built.
            setPositiveButton("Print", ActionClickListener(printerSpinner, devices, activity, paperSpinner, pageSpinner))
            // With a null listener, this button only closes the dialog.
            setNegativeButton("ပယ်ဖျက်", null)
            show()
        }
        // Both paths report the click as handled.
        return true
    }
}
