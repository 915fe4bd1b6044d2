/*
 * Shows a short toast on the activity when success is true and a long one otherwise, so run must
 * execute on a thread that can show toasts.
 */
package unnamed

import android.widget.Toast
import com.valbetia.admin.VoucherDetailActivity

class PrintResultRunnable(
    val success: Boolean,
    val activity: VoucherDetailActivity
) : Runnable {
    override fun run() {
        if (success) {
            Toast.makeText(
                activity, "Print အောင်မြင်ပါသည်", Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                activity,
                "Printer ချိတ်ဆက်မှု မအောင်မြင်ပါ",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
