/*
 * A dialog item callback. which indexes sellers, so the list must be in the same order as the
 * dialog's items. The chosen seller's commission id goes to PasteActivity as an extra.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.valbetia.admin.PasteActivity

/** Opens PasteActivity for the picked seller. */
class SellerPickListener(val sellers: List<Seller>, val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(Intent(activity, PasteActivity::class.java).putExtra("commissionId", sellers[which].commissionId))
    }
}
