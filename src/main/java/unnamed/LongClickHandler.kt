/*
 * One long-click listener serves several views, and mode picks what happens: keypad number
 * selection, a save or print popup on the voucher image, or a confirm dialog before deleting a
 * voucher block. Every branch returns true, so the long press is always consumed, even when
 * nothing is shown.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import com.valbetia.admin.VoucherDetailActivity

class LongClickHandler(val mode: Int, val owner: Any, val data: Any) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return when (mode) {
            0 -> { // pass the long-pressed number to the keypad callback
                val keypad = owner as NumberKeypad
                val number = data as String
                // If no callback is set, nothing happens, but the press is still consumed.
                keypad.onNumberClick?.invoke(number)
                true
            }
            1 -> { // voucher image: offer saving or printing
                val activity = owner as VoucherDetailActivity
                val image = data as ImageView
                val menu = PopupMenu(activity, image)
                menu.menu.add("Save Photo")
                menu.menu.add("Print")
                menu.setOnMenuItemClickListener(VoucherMenuListener(activity))
                menu.show()
                true
            }
            else -> { // ask before deleting the block at this position
                val holder = owner as BlockViewHolder
                val activity = data as VoucherDetailActivity
                val list = activity.blocks
                // bindingAdapterPosition is -1 when the holder is not bound, and the size check
                // guards against a list that has shrunk.
                val pos = holder.bindingAdapterPosition
                if (pos != -1 && pos < list.size) {
                    val item = list[pos]
                    val builder = AlertBuilder(activity)
                    val params = builder.params
                    params.title = "ဖျက်ရန်"
                    params.message = "'${item.id}' ကို ဖျက်မှာ သေချာပြီလား?"
                    builder.setNegativeButton("မဖျက်ပါ", null)
                    // Mode 7 selects the block-deletion branch of DialogClickHandler, with the
                    // block as owner and the activity as data.
                    builder.setPositiveButton("ဖျက်မည်", DialogClickHandler(7, item, activity))
                    builder.show()
                }
                true
            }
        }
    }
}
