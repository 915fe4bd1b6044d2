/*
 * DialogParams holds the dialog's content, while AlertBuilder passes button calls straight to an
 * AlertDialog.Builder. Callers fill params, add buttons, then call show. show copies every params
 * field onto the builder in one chain and shows the dialog, so params changed after show do not
 * reach the shown dialog.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

class DialogParams {
    var title: CharSequence? = null
    var message: CharSequence? = null
    /**
     * Starts true, so back or an outside tap dismisses the dialog unless a caller sets it to
     * false.
     */
    var cancelable = true
    var items: Array<out CharSequence>? = null
    var onClick: DialogInterface.OnClickListener? = null
    var view: View? = null
}

/** Collects DialogParams and buttons, then builds and shows an AlertDialog from them. */
class AlertBuilder(val context: Context) {
    val params = DialogParams()
    private val builder = AlertDialog.Builder(context)

    fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) {
        builder.setPositiveButton(text, listener)
    }

    fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) {
        builder.setNegativeButton(text, listener)
    }

    fun show(): AlertDialog = builder.setTitle(params.title).setMessage(params.message)
        .setCancelable(params.cancelable).setItems(params.items, params.onClick).setView(params.view).show()
}
