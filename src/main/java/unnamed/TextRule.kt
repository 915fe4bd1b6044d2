/*
 * Holds rule data, a row holder and a dialog confirm listener. The listener inserts or updates a
 * rule by id in TextReplacementStore, then makes the activity reload its rules.
 */
package unnamed

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.TextReplacementActivity

data class TextRule(val id: String, val original: String, val replacement: String)

/** A rule row: its text, an edit and a delete button. */
class RuleViewHolder(view: View, val text: TextView, val edit: Button, val delete: Button) : RecyclerView.ViewHolder(view)

/** Saves the typed rule under rule's id: replaces the stored rule, or adds it when new. */
class ConfirmListener(
    val kind: Int,
    val etOriginal: EditText,
    val etReplace: EditText,
    val activity: TextReplacementActivity,
    val rule: TextRule
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val original = etOriginal.text.toString()
        // An empty original saves nothing, while an empty replacement is accepted.
        if (original.isEmpty()) return
        val saved = TextRule(rule.id, original, etReplace.text.toString())
        val rules = TextReplacementStore.loadRules(activity).toMutableList()
        // Rules are matched by id, not by text, so editing a rule's original keeps its place in
        // the list.
        val index = rules.indexOfFirst { it.id == rule.id }
        if (index >= 0) rules[index] = saved else rules.add(saved)
        TextReplacementStore.saveRules(activity, rules)
        activity.reloadRules()
    }
}
