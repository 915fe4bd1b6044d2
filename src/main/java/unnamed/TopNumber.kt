/*
 * A number paired with an amount, as a plain value.
 */
package unnamed

data class TopNumber(val number: String, val amount: Int)
