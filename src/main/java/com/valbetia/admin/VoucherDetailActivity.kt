/*
 * Shows one sales record picked by the commissionId and recordIndex extras from BlockCache, as a
 * drawn voucher bitmap above a list of its blocks. refresh reloads the record and rebuilds the
 * fields, the bitmap and the block adapter, and closes the screen when the index holds no record.
 * The long-press handlers receive this activity: mode 1 with the image, mode 2 with a block's
 * holder. The chosen printer is kept in printer_prefs by address and turned back into a device at
 * start.
 */
package com.valbetia.admin

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.BlockCache
import unnamed.BlockViewHolder
import unnamed.BluetoothPrinter
import unnamed.LongClickHandler
import unnamed.SalesBlock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One record: its voucher image (long press: save or print) and its blocks (long press: delete). */
class VoucherDetailActivity : AppCompatActivity() {
    var commissionId = ""
    var recordIndex = 0
    var lastVoucherNumber = 0
    var blocks: List<SalesBlock> = emptyList()
    var voucherId = 0L
    var voucherType = ""
    var voucherDate = ""
    /** The printer chosen last, on which deleted lines are printed as void. */
    var printerSettings: BluetoothDevice? = null
    lateinit var voucherBitmap: Bitmap
    private lateinit var ivVoucher: ImageView
    private lateinit var rvBlocks: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commissionId = intent.getStringExtra("commissionId") ?: ""
        recordIndex = intent.getIntExtra("recordIndex", 0)
        lastVoucherNumber = recordIndex
        // No saved address, or no Bluetooth adapter, leaves printerSettings null.
        printerSettings = getSharedPreferences("printer_prefs", MODE_PRIVATE).getString("printer_address", null)
            ?.let { BluetoothPrinter.getBluetoothAdapter(this)?.getRemoteDevice(it) }
        ivVoucher = ImageView(this).apply { adjustViewBounds = true }
        ivVoucher.setOnLongClickListener(LongClickHandler(1, this, ivVoucher))
        rvBlocks = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@VoucherDetailActivity) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 on both children splits the height equally between image
            // and list.
            addView(ivVoucher, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(rvBlocks, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        refresh()
    }

    /**
     * Sets the field and persists the address, so the next opening restores this device.
     */
    fun savePrinter(device: BluetoothDevice) {
        printerSettings = device
        getSharedPreferences("printer_prefs", MODE_PRIVATE).edit().putString("printer_address", device.address).apply()
    }

    fun refresh() {
        // getOrNull covers negative and too-large indexes; return finish() ends the screen and
        // skips all drawing.
        val record = BlockCache.getRecords(commissionId).getOrNull(recordIndex) ?: return finish()
        voucherId = record.timestamp
        voucherType = record.timeOfDay
        voucherDate = record.date
        blocks = record.blocks
        // A header with date and time, one line per block label, then the total, so three blocks
        // give five lines.
        val lines = listOf("$voucherDate ${formatTime(voucherId)}") + blocks.map { it.label } + "Total = ${record.total}"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 24f; color = Color.BLACK }
        // 36 pixels per line plus 16, so five lines make a 384 by 196 bitmap; the width is fixed
        // and longer text is cut off.
        voucherBitmap = Bitmap.createBitmap(384, lines.size * 36 + 16, Bitmap.Config.ARGB_8888).also { bmp ->
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            // Line i has its baseline at (i + 1) * 36, so the first sits at 36, leaving room above
            // for the 24-pixel text.
            lines.forEachIndexed { i, line -> canvas.drawText(line, 8f, (i + 1) * 36f, paint) }
        }
        ivVoucher.setImageBitmap(voucherBitmap)
        // A new adapter on each refresh, so the list follows the reloaded blocks.
        rvBlocks.adapter = object : RecyclerView.Adapter<BlockViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                BlockViewHolder(TextView(parent.context).apply { textSize = 18f; setPadding(24, 16, 24, 16) }).also {
                    it.itemView.setOnLongClickListener(LongClickHandler(2, it, this@VoucherDetailActivity))
                }

            override fun onBindViewHolder(holder: BlockViewHolder, position: Int) {
                holder.text.text = "${blocks[position].label}   (${blocks[position].amount})"
            }

            override fun getItemCount() = blocks.size
        }
    }

    companion object {
        /**
         * A 12-hour time with AM or PM in the device's time zone, such as "03:05 PM", using a new
         * formatter on each call.
         */
        fun formatTime(timestamp: Long): String = SimpleDateFormat("hh:mm a", Locale.US).format(Date(timestamp))
    }
}
