/*
 * Collects many unrelated callbacks behind one object whose only state is an integer mode. Most
 * callbacks are no-ops or return fixed defaults. create picks a retained model by mode, and two
 * helpers read the current sales time's limit and ratio from AppState. Other members pad card
 * shadows and views for window insets. The companion holds shared instances for modes 2 to 6 and
 * deletes whole spans around the cursor, walking surrogate pairs. It also stores per-sales-time
 * close-number maps in SharedPreferences and uses them to filter entries through a confirmation
 * dialog.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.text.Editable
import android.text.Selection
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import android.widget.TextView
import com.triplekingkeygen.R
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

open class ModeHolder : CoroutineContext.Key<CoroutineContext.Element>, IndexedValueCallback, MenuCloseCallback, InsetsListener, ModelFactory, HolderContract {
	@JvmField
	val mode: Int

	constructor(mode: Int) {
		this.mode = mode
	}

	constructor(source: Any?, mode: Int) {
		this.mode = mode
	}

	override fun onMenuClosed(menu: Menu?, allMenusAreClosing: Boolean) {
	}

	/**
	 * The choice depends only on mode. Mode 23 gives a StateRetainingModel built with true, and
	 * every other mode, including the companion's 2 to 6, gives a DefaultRetainedModel.
	 */
	override fun create(modelClass: Class<*>?): RetainedModel? {
		return when (mode) {
			23 -> StateRetainingModel(true)
			else -> DefaultRetainedModel()
		}
	}

	override fun onIndexedValue(index: Int, value: Any?) {
	}

	open fun getScaleFactor(value: Float, fraction: Float): Float {
		return 1.0f
	}

	open fun isVariantType(): Boolean {
		return this is ModeHolderVariant
	}

	/**
	 * Finds the sales time whose id equals the current time id and returns its limit as an Int, or
	 * 10 when no sales time matches.
	 */
	open fun getSalesTimeLimit(): Int {
		return AppState.salesTimes().toList()
			.firstOrNull { it.id == AppState.currentTimeId() }?.limit?.toInt() ?: 10
	}

	/**
	 * Same lookup as getSalesTimeLimit, falling back to a ratio of 80 when nothing matches.
	 */
	open fun getSalesTimeRatio(): Float {
		return AppState.salesTimes().toList()
			.firstOrNull { it.id == AppState.currentTimeId() }?.ratio ?: 80f
	}

	/**
	 * Adds one straight segment from the path's current point to (length, 0). A null path throws
	 * at !!.
	 */
	open fun drawShadowPath(length: Float, center: Float, interpolation: Float, path: Path?) {
		path!!.lineTo(length, 0.0f)
	}

	@Suppress("DEPRECATION")
	@Throws(PackageManager.NameNotFoundException::class)
	open fun getPackageSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
		return manager.getPackageInfo(
			packageName, PackageManager.GET_SIGNATURES
		).signatures
	}

	open fun applyCardInsets(elevation: Float, holder: CardViewHolder?) {
		val background = holder!!.background
		val card = holder.cardView
		val useCompatPadding: Boolean = card.getUseCompatPadding()
		val preventCornerOverlap: Boolean = card.getPreventCornerOverlap()
		// The background is updated only when padding or one of the two flags changed, which
		// avoids recomputing bounds and redrawing when nothing differs.
		if (elevation != background.padding || background.insetForPadding != useCompatPadding || background.insetForRadius != preventCornerOverlap) {
			background.padding = elevation
			background.insetForPadding = useCompatPadding
			background.insetForRadius = preventCornerOverlap
			background.updateBounds(null)
			background.invalidateSelf()
		}
		// Without compat padding no shadow space is reserved, so all four sides are zeroed and the
		// computation below is skipped.
		if (!card.getUseCompatPadding()) {
			holder.setShadowPadding(0, 0, 0, 0)
			return
		}
		val padding = background.padding
		val radius = background.radius
		// Rounding up keeps fractional shadow sizes from being cut off; a horizontal value of 3.2
		// becomes 4. Left and right get the same value, and so do top and bottom.
		val horizontal =
			Math.ceil(ShadowPadding.horizontal(padding, radius, card.getPreventCornerOverlap())
				.toDouble()).toInt()
		val vertical: Int =
			Math.ceil(ShadowPadding.vertical(padding, radius, card.getPreventCornerOverlap())
				.toDouble()).toInt()
		holder.setShadowPadding(horizontal, vertical, horizontal, vertical)
	}

	// Adds the window insets to the initial padding, swapping left and right for RTL layouts.
	override fun onApplyInsets(view: View?, insets: InsetsSnapshot?, padding: PaddingState?): InsetsSnapshot? {
		// The sums are written back into padding, so repeated calls add the insets again on top of
		// earlier results unless the state is reset between calls.
		val initialBottom = padding!!.bottom
		padding.bottom = initialBottom + insets!!.bottom()
		val direction = view!!.layoutDirection
		var rtl = 1
		if (direction != View.LAYOUT_DIRECTION_RTL) {
			rtl = 0
		}
		val left = insets.left()
		val right = insets.right()
		// In RTL, start takes the right inset and end the left one. With left 0 and right 48, an
		// RTL view gets 48 added to start and an LTR view gets 48 added to end.
		padding.start += if (rtl != 0) right else left
		padding.end += if (rtl != 0) left else right
		view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom)
		// The insets are returned unchanged, so they are not consumed here.
		return insets
	}

	override fun onSubMenuOpened(menu: Menu?): Boolean {
		return false
	}

	companion object {
		@JvmField
		val modeTwo: ModeHolder = ModeHolder(2)
		@JvmField
		val modeThree: ModeHolder = ModeHolder(3)
		@JvmField
		val modeFour: ModeHolder = ModeHolder(4)
		@JvmField
		val modeFive: ModeHolder = ModeHolder(5)
		@JvmField
		val modeSix: ModeHolder = ModeHolder(6)

		// Deletes every span touched by a surrounding-text deletion around a collapsed cursor.
		@JvmStatic
		fun deleteSpanAtCursor(connection: InputConnection?, editable: Editable?, beforeLength: Int, afterLength: Int, inCodePoints: Boolean): Boolean {
			// A null editable or a negative length returns false and deletes nothing.
			if (editable == null || beforeLength < 0 || afterLength < 0) return false

			var start = Selection.getSelectionStart(editable)
			var end = Selection.getSelectionEnd(editable)
			// Only a collapsed cursor is handled, so an actual selection range returns false.
			if (start == -1 || end == -1 || start != end) return false

			val rangeStart: Int
			val rangeEnd: Int

			// In code-point mode a surrogate pair counts as one unit. Both helpers return -1 when
			// they hit a broken pair, and the whole deletion is then refused.
			if (inCodePoints) {
				val codePointStart = findStartBackward(editable, start, maxOf(beforeLength, 0))
				val codePointEnd = findEndForward(editable, end, maxOf(afterLength, 0))
				if (codePointStart == -1 || codePointEnd == -1) return false
				rangeStart = codePointStart
				rangeEnd = codePointEnd
			} else {
				// Character mode clamps to the text; with the cursor at 3 and beforeLength 5, the
				// range starts at 0.
				rangeStart = maxOf(start - beforeLength, 0)
				rangeEnd = minOf(end + afterLength, editable.length)
			}

			val spanAt: Array<out DeletableSpan?>? =
				editable.getSpans(
					rangeStart,
					rangeEnd,
					DeletableSpan::class.java
				)
			// The range grows to cover every span it touches, so a span that is only partly hit is
			// removed whole. A range of 4..5 touching a span at 2..7 deletes 2..7.
			if (spanAt != null && spanAt.isNotEmpty()) {
				var deleteStart = rangeStart
				var deleteEnd = rangeEnd
				for (span in spanAt) {
					val s: Int = editable.getSpanStart(span)
					val e: Int = editable.getSpanEnd(span)
					deleteStart = minOf(s, deleteStart)
					deleteEnd = maxOf(e, deleteEnd)
				}
				val clampedStart = maxOf(deleteStart, 0)
				val clampedEnd = minOf(deleteEnd, editable.length)

				// The connection must be non-null once a span is found. The delete is wrapped in a
				// batch edit so it reaches the input method as one change.
				connection!!.beginBatchEdit()
				editable.delete(clampedStart, clampedEnd)
				connection.endBatchEdit()
				return true
			}
			return false
		}

		// Steps back over [max] code points from [start]; -1 on a broken surrogate pair.
		private fun findStartBackward(editable: Editable, start: Int, max: Int): Int {
			if (start < 0 || editable.length < start || max < 0)
				return -1

			var maxCount: Int = max
			var position: Int = start
			var lastSurrogateHigh = false

			// Walks backward one char at a time. A low surrogate sets a flag that the next char
			// must be its high half, and only then is the pair counted. With "a" followed by a
			// pair at 1..2, start 3 and max 1 give 1.
			while (maxCount != 0) {
				position -= 1
				if (position < 0)
					// Running past the start is allowed and yields 0, unless it stops halfway
					// through a pair.
					return if (lastSurrogateHigh) -1 else 0

				val currChar = editable[position]
				if (lastSurrogateHigh) {
					if (!Character.isHighSurrogate(currChar))
						return -1
					lastSurrogateHigh = false
					maxCount -= 1
				} else {
					if (!Character.isSurrogate(currChar)) {
						maxCount -= 1
						continue
					}
					// A high surrogate met first when moving backward has no low half after it, so
					// the pair is broken.
					if (Character.isHighSurrogate(currChar))
						return -1
					lastSurrogateHigh = true
				}
			}
			return position
		}

		// Steps forward over [max] code points from [end]; -1 on a broken surrogate pair.
		private fun findEndForward(editable: Editable, end: Int, max: Int): Int {
			if (end < 0 || editable.length < end || max < 0)
				return -1

			var maxCount: Int = max
			var position: Int = end
			var lastSurrogateLow = false

			// Mirror of findStartBackward. A high surrogate must be followed by a low one before
			// the code point counts, so a pair at 0..1 with end 0 and max 1 returns 2.
			while (maxCount != 0) {
				if (position >= editable.length)
					// Hitting the end of the text early returns its length, unless the last pair
					// is incomplete.
					return if (lastSurrogateLow) -1 else editable.length

				val currChar = editable[position]
				if (lastSurrogateLow) {
					if (!Character.isLowSurrogate(currChar))
						return -1
					lastSurrogateLow = false
					maxCount -= 1
					position += 1
				} else {
					if (!Character.isSurrogate(currChar)) {
						maxCount -= 1
						position += 1
						continue
					}
					// A low surrogate seen first when moving forward has lost its high half.
					if (Character.isLowSurrogate(currChar))
						return -1
					lastSurrogateLow = true
					position += 1
				}
			}
			return position
		}

		@JvmStatic
		fun loadCloseNumbers(context: Context): LinkedHashMap<String, Int> {
			val sp = context.getSharedPreferences("close_numbers_store", Context.MODE_PRIVATE)
			// ✅ current session time ID ကို source မှ ယူ
			val currentSalesTimeId = context.getSharedPreferences("seller_settings_prefs", Context.MODE_PRIVATE)
				.getString("current_sales_time_id", "") ?: ""
			// The map is stored per sales time under "map_" plus the id held in
			// seller_settings_prefs. A missing entry yields "{}" and so an empty map.
			val json = sp.getString("map_$currentSalesTimeId", "{}") ?: "{}"
			val obj = JSONObject(json)
			val map = LinkedHashMap<String, Int>()
			val it = obj.keys()
			while (it.hasNext()) {
				val k = it.next()
				// Values that are not numbers come back as 0. JSONObject itself throws if the
				// stored text is not valid JSON.
				map[k] = obj.optInt(k, 0)
			}
			return map
		}

		@JvmStatic
		fun showBlockedNumbersDialog(
			context: Context,
			entries: ArrayList<BlockedEntry>,
			onContinue: (ArrayList<BlockedEntry>) -> Unit,
		) {
			// With this fixed value the negative button's check never matches, so cancelling the
			// dialog never calls onContinue.
			val cancelBehavior = CancelBehavior.ExcludeImpactedKeepOthers

			// With no close numbers, or none matching, onContinue gets every entry and no dialog
			// is shown.
			val closeMap: LinkedHashMap<String, Int> = loadCloseNumbers(context)
			if (closeMap.isEmpty()) {
				onContinue(entries)
				return
			}

			val blocked = ArrayList<BlockedEntry>()
			for (e in entries) {
				// An entry is blocked when its number is exactly a key of the close map.
				if (closeMap.containsKey(e.number)) blocked.add(e)
			}
			if (blocked.isEmpty()) {
				onContinue(entries)
				return
			}

			val inflater = LayoutInflater.from(context)
			val view = inflater.inflate(R.layout.dialog_blocked_numbers, null)
			val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
			tvTitle.text = ""

			val container = view.findViewById<LinearLayout>(R.id.blocked_numbers_container)
			for (e in blocked) {
				val item = inflater.inflate(R.layout.item_blocked_number, container, false)
				// Each blocked entry is listed as "number = amount".
				item.findViewById<TextView>(R.id.tvBlockedLine).text =
					e.number + " = " + e.amount
				container.addView(item)
			}

			AlertDialog.Builder(context)
				.setView(view)
				.setNegativeButton("") { _, _ ->
					if (cancelBehavior == CancelBehavior.ProceedWithAll) onContinue(entries)
				}
				.setPositiveButton("") { _, _ ->
					val impacted: MutableSet<String> = HashSet()
					for (e in blocked) impacted.add(e.number)
					val ok = ArrayList<BlockedEntry>()
					for (e in entries) {
						if (impacted.contains(e.number)) continue
						ok.add(e)
					}
					onContinue(ok)
				}
				.create()
				.show()
		}

		@JvmStatic
		fun saveCloseNumbers(context: Context, map: LinkedHashMap<String, Int>) {
			val obj = JSONObject()
			// The whole map replaces the stored one for the current sales time id, the same key
			// that loadCloseNumbers reads.
			for ((k, v) in map) obj.put(k, v)
			context.getSharedPreferences("close_numbers_store", Context.MODE_PRIVATE)
				.edit()
				.putString("map_${context.getSharedPreferences("seller_settings_prefs", Context.MODE_PRIVATE).getString("current_sales_time_id", "") ?: ""}", obj.toString())
				.apply()
		}
	}
}
