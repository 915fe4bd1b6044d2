/*
 * Prints a voucher over Bluetooth from a Runnable. The run method first draws the header, the
 * items and a total as text lines onto a white bitmap sized to the paper width. It then sends the
 * bitmap through a socket made with the serial-port UUID. If that fails, it retries once through a
 * socket created by reflection on channel 1. socket.connect() blocks, and whatever the outcome,
 * success or failure is handed to the activity on its UI thread.
 */
package unnamed

import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.valbetia.admin.VoucherDetailActivity

class ReceiptPrinterTask(
    val printerHolder: PrinterDeviceHolder,
    val seller: Seller?,
    val activity: VoucherDetailActivity,
    val saleDate: String,
    val saleTime: String,
    val items: List<Pair<String, Number>>,
    val total: Int,
    val printMode: Int,
    val paperWidth: Int
) : Runnable {
        override fun run() {
            val device = printerHolder.device
            val sellerName = seller?.name ?: "-"
            // Shows the next voucher number without changing lastVoucherNumber.
            val vNo = activity.lastVoucherNumber + 1
            val vDate = "$saleDate $saleTime"

            // Paper 384 px wide or narrower uses 24 px text and 36 px lines, while wider paper
            // uses 28 px text and 42 px lines.
            val fontSize = if (paperWidth <= 384) 24f else 28f
            val lineHeight = (fontSize * 1.5f).toInt()

            val paintNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = fontSize
                typeface = Typeface.DEFAULT
            }
            val paintBold = Paint(paintNormal).apply {
                typeface = Typeface.DEFAULT_BOLD
            }
            val dash = "".repeat((paperWidth.toFloat() / fontSize * 1.1f).toInt())

            val content = buildList<Triple<String, String?, Paint>> {
                add(Triple("Name : $sellerName", null, paintBold))
                add(Triple("Voucher No : $vNo", null, paintNormal))
                add(Triple("Date : $vDate", null, paintNormal))
                add(Triple(dash, null, paintNormal))

                // Mode 1 prints one item per line. Any other mode pairs items into two columns, so
                // five items make three rows with no right column on the last one.
                if (printMode == 1) {
                    items.forEach { add(Triple("${it.first}=${it.second.toInt()}", null, paintNormal)) }
                } else {
                    var i = 0
                    while (i < items.size) {
                        val left = "${items[i].first}=${items[i].second.toInt()}"
                        val right = if (i + 1 < items.size)
                            "${items[i + 1].first}=${items[i + 1].second.toInt()}"
                        else null
                        add(Triple(left, right, paintNormal))
                        i += 2
                    }
                }

                add(Triple(dash, null, paintNormal))
                add(Triple("Total = $total", null, paintBold))
            }

            // Two spare lines plus 20 px are added below the content; nine rows at 36 px give a
            // height of 416.
            val bitmap = Bitmap.createBitmap(
                paperWidth,
                (content.size + 2) * lineHeight + 20,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            // The first baseline sits one line down, and the right column starts 8 px past the
            // middle.
            var y = lineHeight.toFloat()
            val half = paperWidth.toFloat() / 2f
            content.forEach { (left, right, paint) ->
                canvas.drawText(left, 8f, y, paint)
                right?.let { canvas.drawText(it, half + 8f, y, paint) }
                y += lineHeight
            }

            var success = false
            var socket: BluetoothSocket? = null
            try {
                socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)
                socket.connect()
                val out = socket.outputStream
                BluetoothPrinter.printBitmap(out, bitmap)
                out.write(byteArrayOf())
                out.flush()
                try { socket.close() } catch (closeError: Exception) { }
                // Success is set only after the bitmap is written and flushed.
                success = true
            } catch (e: Exception) {
                try { socket?.close() } catch (closeError: Exception) { }
                // Any failure on the first socket leads here. The socket is closed before the
                // reflective createRfcommSocket is tried on channel 1.
                try {
                    val m = device.javaClass.getMethod("createRfcommSocket", Integer.TYPE)
                    socket = m.invoke(device, 1) as BluetoothSocket
                    socket.connect()
                    val out = socket.outputStream
                    BluetoothPrinter.printBitmap(out, bitmap)
                    out.write(byteArrayOf())
                    out.flush()
                    try { socket.close() } catch (closeError: Exception) { }
                    success = true
                } catch (e2: Exception) {
                    try { socket?.close() } catch (closeError: Exception) { }
                }
            }
            activity.runOnUiThread(PrintResultRunnable(success, activity))
        }
    }
