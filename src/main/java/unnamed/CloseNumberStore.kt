/*
 * Keeps a number-to-amount map as one JSON object in preferences. The key includes the current
 * sales time id, so each sales time has its own map.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

/** Closed one-digit (top) numbers of the current sales time. */
object CloseNumberStore {
    private fun key(ctx: Context) = "top_map_" + getCurrentSalesTimeId(ctx)

    /**
     * A missing key reads as an empty map, and a value that cannot be read as an int reads as 0.
     */
    fun loadNumbers(ctx: Context): LinkedHashMap<String, Int> {
        val obj = JSONObject(ctx.getSharedPreferences("close_numbers_store", Context.MODE_PRIVATE).getString(key(ctx), "{}") ?: "{}")
        return obj.keys().asSequence().associateWithTo(LinkedHashMap()) { obj.optInt(it, 0) }
    }

    fun saveNumbers(ctx: Context, map: LinkedHashMap<String, Int>) {
        ctx.getSharedPreferences("close_numbers_store", Context.MODE_PRIVATE).edit()
            .putString(key(ctx), JSONObject(map as Map<*, *>).toString()).apply()
    }
}
