/*
 * Holds small callback interfaces and model types, plus a card background drawable.
 * CardBackgroundDrawable paints a rounded rectangle whose bounds shrink by ShadowPadding amounts
 * when insetForPadding is set. CardViewHolder pairs a card with that drawable and a padding Rect.
 * The shape is refit only on a bounds change or an explicit updateBounds call, so padding and the
 * flags must be set before that happens, or updateBounds must be called again.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModel

// The types ModeHolder implements and hands around, with the members it uses.

interface IndexedValueCallback {
    fun onIndexedValue(index: Int, value: Any?)
}

interface MenuCloseCallback {
    fun onMenuClosed(menu: Menu?, allMenusAreClosing: Boolean)
    fun onSubMenuOpened(menu: Menu?): Boolean
}

interface ModelFactory {
    fun create(modelClass: Class<*>?): RetainedModel?
}

abstract class RetainedModel : ViewModel()

class StateRetainingModel(val retainState: Boolean) : RetainedModel()

class DefaultRetainedModel : RetainedModel()

interface HolderContract

class ModeHolderVariant(mode: Int) : ModeHolder(mode)

/** Window insets handed to an InsetsListener. */
class InsetsSnapshot(private val left: Int, private val top: Int, private val right: Int, private val bottom: Int) {
    fun left() = left
    fun right() = right
    fun bottom() = bottom
}

/** A view's padding as start/top/end/bottom, before insets. */
class PaddingState(var start: Int, var top: Int, var end: Int, var bottom: Int)

interface InsetsListener {
    fun onApplyInsets(view: View?, insets: InsetsSnapshot?, padding: PaddingState?): InsetsSnapshot?
}

/** A card's rounded background; padding is its elevation, the flags the card's padding flags. */
class CardBackgroundDrawable(color: Int, val radius: Float) : Drawable() {
    /**
     * Read only when insetForPadding is true. Changing it or either flag does not refit the shape
     * until updateBounds runs.
     */
    var padding = 0f
    var insetForPadding = false
    var insetForRadius = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    /**
     * The rectangle that draw paints. It stays empty until the first bounds change or updateBounds
     * call.
     */
    private val shape = RectF()

    /** Fits the shape to [bounds], or to the current bounds when null, less the shadow padding. */
    fun updateBounds(bounds: Rect?) {
        val b = bounds ?: getBounds()
        shape.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        if (insetForPadding) {
            val h = ShadowPadding.horizontal(padding, radius, insetForRadius)
            val v = ShadowPadding.vertical(padding, radius, insetForRadius)
            // Example: with padding 4, radius 8 and both flags on, the horizontal inset is 4 +
            // 0.29 × 8 ≈ 6.34 and the vertical inset is 6 + 2.34 ≈ 8.34. Each inset is applied on
            // both sides, so the width shrinks by about 12.7.
            shape.inset(h, v)
        }
    }

    override fun onBoundsChange(bounds: Rect) = updateBounds(bounds)
    override fun draw(canvas: Canvas) = canvas.drawRoundRect(shape, radius, radius, paint)
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

/** Shadow space around a card of the given elevation and corner radius. */
object ShadowPadding {
    /**
     * About 0.7071, so (1 - COS_45) × radius is roughly 0.29 of the radius. That amount is added
     * when addPaddingForCorners is set.
     */
    private val COS_45 = Math.cos(Math.toRadians(45.0))

    /**
     * Vertical padding is 1.5 times the elevation, while horizontal padding is the elevation
     * alone.
     */
    fun vertical(elevation: Float, radius: Float, addPaddingForCorners: Boolean): Float =
        if (addPaddingForCorners) (elevation * 1.5f + (1 - COS_45) * radius).toFloat() else elevation * 1.5f

    fun horizontal(elevation: Float, radius: Float, addPaddingForCorners: Boolean): Float =
        if (addPaddingForCorners) (elevation + (1 - COS_45) * radius).toFloat() else elevation
}

/** A card with its background and the shadow padding to lay it out with (CardView ignores setPadding). */
class CardViewHolder(val cardView: CardView, val background: CardBackgroundDrawable) {
    /**
     * All sides start at zero, and setShadowPadding overwrites all four values at once.
     */
    val shadowPadding = Rect()

    fun setShadowPadding(left: Int, top: Int, right: Int, bottom: Int) = shadowPadding.set(left, top, right, bottom)
}

/** Marks a span that a surrounding-text deletion removes whole. */
class DeletableSpan
