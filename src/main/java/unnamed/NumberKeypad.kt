/*
 * Holds one optional number callback, null until a caller sets it.
 */
package unnamed

/** Hands a pressed number to onNumberClick. */
class NumberKeypad {
    var onNumberClick: ((String) -> Unit)? = null
}
