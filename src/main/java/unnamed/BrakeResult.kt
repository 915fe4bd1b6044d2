/*
 * Plain data types for break results, blocked entries and the blocked-dialog choice; they hold no
 * logic.
 */
package unnamed

/** The (number, amount) pairs left after the breaks cut the pasted amounts. */
data class BrakeResult(val entries: List<Pair<String, Int>>)

data class BlockedEntry(val number: String, val amount: Int)

/** What the blocked-numbers dialog's negative button does. */
enum class CancelBehavior { ExcludeImpactedKeepOthers, ProceedWithAll }
