/*
 * Opens a dialog for the rule at the holder's position. Mode 0 shows two fields prefilled with the
 * rule's original and replacement text, and its save button gets a ConfirmListener holding those
 * fields and the rule. Any other mode asks for confirmation with the rule's original text, and its
 * positive button gets a DialogClickHandler holding the rule.
 */
package unnamed

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.valbetia.admin.TextReplacementActivity

class TextRuleClickListener(
    val activity: TextReplacementActivity,
    val holder: RuleViewHolder,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // bindingAdapterPosition is read at click time, so the rule matches the item's
                // current place in the list.
                val rule = activity.rules[holder.bindingAdapterPosition]

                val dialogLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    // These padding values are pixels, since setPadding takes pixels.
                    setPadding(48, 32, 48, 16)
                }

                val etOriginal = EditText(activity).apply {
                    hint = "ရှာရန် (Original)"
                    setText(rule.original)
                }

                val etReplace = EditText(activity).apply {
                    hint = "အစားထိုးရန် (Replacement)"
                    setText(rule.replacement)
                }
                dialogLayout.addView(etOriginal)
                dialogLayout.addView(etReplace)

                val builder = AlertBuilder(activity)
                val params = builder.params
                params.title = "Rule ပြင်ဆင်ရန်"
                params.view = dialogLayout
                // The EditText views themselves are passed along with the rule, so their text can
                // be read when the button is pressed rather than now.
                builder.setPositiveButton(
                    "သိမ်းမည်",
                    ConfirmListener(3, etOriginal, etReplace, activity, rule)
                )
                builder.setNegativeButton("ပယ်ဖျက်", null)
                builder.show()
            }

            else -> {
                val rule = activity.rules[holder.bindingAdapterPosition]

                val builder = AlertBuilder(activity)
                builder.params.message = "'${rule.original}' Rule ကို ဖျက်မှာ သေချာပြီလား?"
                builder.setPositiveButton(
                    "ဖျက်မည်",
                    DialogClickHandler(4, activity, rule)
                )
                builder.setNegativeButton("မဖျက်ပါ", null)
                builder.show()
            }
        }
    }
}
