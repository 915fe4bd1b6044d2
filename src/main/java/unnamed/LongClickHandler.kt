package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import com.valbetia.admin.VoucherDetailActivity

/**
 * mode selects the branch and fixes the runtime types of owner and data; a mismatched pair throws
 * ClassCastException on long press.
 */
class LongClickHandler(val mode: Int, val owner: Any, val data: Any) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return when (mode) {
            // Returning true consumes the long press in every branch, so no ordinary click follows
            // it.
            0 -> { // pass the long-pressed number to the keypad callback
                val handler = owner as NumberKeypad
                val number = data as String
                handler.onNumberClick?.invoke(number)
                true
            }
            1 -> { // voucher image: offer saving or printing
                val handler = owner as VoucherDetailActivity
                val view = data as ImageView
                val menu = PopupMenu(handler, view)
                menu.menu.add("Save Photo")
                menu.menu.add("Print")
                menu.setOnMenuItemClickListener(VoucherMenuListener(handler))
                menu.show()
                true
            }
            else -> { // ask before deleting the block at this position
                val handler = owner as BlockViewHolder
                val holder = data as VoucherDetailActivity
                val list = holder.blocks
                val pos = handler.bindingAdapterPosition
                // A position of -1 or past the end shows no dialog, but the press is still
                // consumed.
                if (pos != -1 && pos < list.size) {
                    val item = list[pos] as SalesBlock
                    val builder = AlertBuilder(holder)
                    val params = builder.params as DialogParams
                    params.title = "ဖျက်ရန်"
                    params.message = "'${item.id}' ကို ဖျက်မှာ သေချာပြီလား?"
                    builder.setNegativeButton("မဖျက်ပါ", null)
                    // Mode 7 falls into the else branch of DialogClickHandler; the null negative
                    // listener only dismisses.
                    builder.setPositiveButton("ဖျက်မည်", DialogClickHandler(7, item, holder))
                    builder.show()
                }
                true
            }
        }
    }
}
