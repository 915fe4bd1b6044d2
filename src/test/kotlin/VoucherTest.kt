/*
 * Robolectric tests of the sales list, the voucher detail screen and its Bluetooth printing.
 * Before each test, a shadow Bluetooth device is created and its RFCOMM socket's output is piped
 * into sink, so that received() returns the bytes the app printed. One record is also added for
 * commission "3", with two blocks totalling 1,200. Printing runs off the main thread, so print()
 * polls for the toast that reports the outcome. Saving a photo reports its file path in a toast.
 */
import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.widget.ImageView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.SellerSalesActivity
import com.valbetia.admin.VoucherDetailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import unnamed.BlockCache
import unnamed.BluetoothPrinter
import unnamed.SalesBlock
import unnamed.SalesRecordRepository
import unnamed.VoucherLine
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
class VoucherTest : AppTest() {
    private lateinit var printer: BluetoothDevice
    /**
     * A 1 MiB pipe buffer (1 shl 20 bytes). The bytes are read only after printing, so a whole
     * raster receipt must fit without blocking the writer.
     */
    private val sink = PipedInputStream(1 shl 20)

    @Before fun bondPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("PT-210")
        val socket = printer.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)
        // Later connections get this same socket (see the comment below), so the app's writes end
        // up in sink.
        shadowOf(socket).setOutputStream(PipedOutputStream(sink))
        // Block totals are 1000 (500 + 500) and 200, which gives the 1,200 that the sales list
        // shows.
        BlockCache.addRecord("3", listOf(
            SalesBlock("123 456 500", 1000, listOf(VoucherLine("123", 500, false), VoucherLine("456", 500, false))),
            SalesBlock("789 200", 200, listOf(VoucherLine("789", 200, false)))
        ), "2026-12-01", "morning")
    }

    private fun adapter(): BluetoothAdapter = (app.getSystemService(BluetoothManager::class.java)).adapter

    /**
     * Opens record 0 of commission "3", the record added in bondPrinter.
     */
    private fun voucher() = launch<VoucherDetailActivity>(Intent(app, VoucherDetailActivity::class.java).putExtra("commissionId", "3").putExtra("recordIndex", 0))

    /**
     * Takes only the bytes already in the pipe. It does not wait for more.
     */
    private fun received() = ByteArray(sink.available()).also { sink.read(it) }

    private fun menu(a: VoucherDetailActivity, title: String) {
        // A long press on the first image opens the popup menu. Its item is then chosen by title
        // through the shadow's listener.
        a.window.decorView.all().filterIsInstance<ImageView>().first().performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** Clicks Print in the print dialog and waits for the printing thread's toast. */
    private fun print(): String? {
        // Clearing old toasts ensures that the toast returned comes from this print.
        ShadowToast.reset()
        dialog().click()
        // Polls up to 200 times, 50 ms apart, for about 10 seconds in all. Each round drains the
        // looper so the toast posted by the printing thread can show. Returns null on timeout.
        repeat(200) { idle(); ShadowToast.getTextOfLatestToast()?.let { return it }; Thread.sleep(50) }
        return null
    }

    @Test fun salesListOpensVoucher() {
        val a = launch<SellerSalesActivity>()
        val list = a.window.decorView.all().filterIsInstance<ListView>().first()
        // 1000 + 200 = 1200, shown with a thousands separator.
        assertTrue((list.adapter.getItem(0) as String).endsWith("1,200"))
        shadowOf(list).performItemClick(0)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(VoucherDetailActivity::class.java.name, next.component!!.className)
        // Compares both extras at once. A missing index would read as -1.
        assertEquals("3" to 0, next.getStringExtra("commissionId") to next.getIntExtra("recordIndex", -1))
    }

    @Test fun longPressDeletesBlockAndPrintsItsLinesAsVoid() {
        // With a printer address saved, deleting a block prints to this device's socket.
        prefs("printer_prefs").edit().putString("printer_address", printer.address).commit()
        val a = voucher()
        val list = a.window.decorView.all().filterIsInstance<RecyclerView>().first()
        list.getChildAt(0).performLongClick()
        dialog().click()
        val record = BlockCache.getRecords("3").single()
        assertEquals(listOf("789 200"), record.blocks.map { it.label })
        // The total is recomputed from the remaining block: 1200 − 1000 = 200.
        assertEquals(200, record.total)
        assertEquals(1, list.adapter!!.itemCount)
        // Robolectric hands every connection the same socket, closed after the first line: one line arrives.
        assertTrue(String(received()).endsWith("VOID morning #${record.timestamp} 2026-12-01\n123=500\n\n"))
    }

    @Test fun printSendsRasterReceiptToBondedPrinter() {
        // The bonded printer shows as the first spinner's selection in the print dialog.
        shadowOf(adapter()).setBondedDevices(setOf(printer))
        val a = voucher()
        menu(a, "Print")
        val spinners = dialog().window!!.decorView.all().filterIsInstance<android.widget.Spinner>()
        assertEquals("PT-210", spinners[0].selectedItem.toString())
        spinners[1].setSelection(1)
        assertEquals("Print အောင်မြင်ပါသည်", print())
        val bytes = received()
        // Only the first eight bytes received are compared.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 72, 0), bytes.copyOf(8))
    }

    @Test fun printWithoutPrinterAsksForOne() {
        val a = voucher()
        menu(a, "Print")
        // With no bonded printer, printing stops and reports by toast.
        assertEquals("Printer ရွေးပါ", print())
    }

    @Test fun failedConnectionShowsFailure() {
        shadowOf(adapter()).setBondedDevices(setOf(printer))
        printer.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID).close() // the socket refuses to connect
        shadowOf(adapter()).setEnabled(false) // and the fallback socket cannot be made
        menu(voucher(), "Print")
        assertEquals("Printer ချိတ်ဆက်မှု မအောင်မြင်ပါ", print())
    }

    @Test fun savePhotoWritesVoucherImage() {
        val a = voucher()
        menu(a, "Save Photo")
        // The toast text is used as the saved image's path.
        val file = File(ShadowToast.getTextOfLatestToast())
        assertTrue(file.length() > 0)
    }

    @Test fun sellersAndRecordsComeBackOnTheNextStart() {
        listOf("Aung", "Bo", "Ko").forEach { addSeller(it) } // Ko holds commission 3, the record's
        val record = BlockCache.getAll().single()
        // Marks the second block, 200, as invalid before the snapshot is taken.
        SalesRecordRepository.invalidate(record.timestamp, "morning", record.blocks[1].id)
        val saved = BlockCache.getAll()
        // Dropping the caches forces a reload from storage, so the equality shows that records and
        // the invalidation were saved.
        dropMemory()
        assertEquals(saved, BlockCache.getAll())
        val list = launch<SellerSalesActivity>().window.decorView.all().filterIsInstance<ListView>().first()
        // Only the valid block counts: 1200 − 200 = 1000. The row starts with the seller's name
        // and a space.
        assertTrue((list.adapter.getItem(0) as String).let { it.startsWith("Ko ") && it.endsWith("1,000") })
    }
}
