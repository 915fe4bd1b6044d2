/*
 * Sends a bitmap to a printer through an OutputStream as ESC/POS commands, and looks up the
 * Bluetooth adapter from the activity's system service. printBitmap resets the printer, then turns
 * each pixel black or white by luminance and writes the rows in bands of at most 256 lines.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.valbetia.admin.VoucherDetailActivity
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

object BluetoothPrinter {
    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    fun getBluetoothAdapter(ctx: VoucherDetailActivity): BluetoothAdapter? = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.getAdapter()
    @Throws(IOException::class)
    fun printBitmap(os: OutputStream, src: Bitmap) {
        // Row width is rounded up to whole bytes, so w=385 gives bpr=49 and the last 7 bits stay
        // blank.
        val w = src.getWidth(); val h = src.getHeight(); val bpr = (w + 7) / 8
        // ESC @ resets the printer before any raster data is sent.
        os.write(byteArrayOf(0x1B, 0x40)); os.flush()
        var startLine = 0
        while (startLine < h) {
            val n = minOf(256, h - startLine)
            // GS v 0 raster header in normal mode, with width in bytes and band height each sent
            // low byte first.
            val hdr = byteArrayOf(0x1D, 0x76, 0x30, 0x00, (bpr and 0xFF).toByte(), ((bpr shr 8) and 0xFF).toByte(), (n and 0xFF).toByte(), ((n shr 8) and 0xFF).toByte())
            os.write(hdr)
            // Dark pixels set bits from the high bit down, so x=10 sets 0x20 in row[1].
            for (y in startLine until startLine + n) { val row = ByteArray(bpr); for (x in 0 until w) { val c = src.getPixel(x, y); val lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c); if (lum < 128) row[x / 8] = (row[x / 8].toInt() or (128 shr (x % 8))).toByte() }; os.write(row) }
            os.flush(); startLine += n
        }
    }
}
