/*
 * Keeps sellers in memory and in preferences. Broker assignments are held only in memory, and
 * breaks are stored per sales time in their own preferences file. The seller list is read once on
 * first access, and addBroker appends to it and rewrites the whole stored list.
 */
package unnamed

import android.content.Context
import com.valbetia.admin.SalesTime
import org.json.JSONArray
import org.json.JSONObject

data class Seller(val name: String, val commissionId: String)

/** Sellers (and brokers), stored and read back on first use; breaks are stored per sales time. */
object SellerRepository {
    private var loaded: MutableList<Seller>? = null

    /**
     * Reading this before any AppState exists fails, because prefs uses AppState.appContext.
     */
    private val sellers: MutableList<Seller>
        get() = loaded ?: JSONArray(prefs().getString("sellers", "[]") ?: "[]").objects()
            .mapTo(mutableListOf()) { Seller(it.getString("name"), it.getString("commissionId")) }.also { loaded = it }

    private fun prefs() = AppState.appContext.getSharedPreferences("seller_store", Context.MODE_PRIVATE)

    /** Sales times sent to each broker, by "broker|date|sales time". */
    val assignments = LinkedHashMap<String, List<SalesTime>>()

    fun getAll(): List<Seller> = sellers.toList()

    fun addBroker(name: String) {
        // Names are unique: a duplicate name is ignored without an error.
        if (sellers.any { it.name == name }) return
        // The commission id is the list size plus one, so the third seller gets "3".
        sellers.add(Seller(name, (sellers.size + 1).toString()))
        prefs().edit().putString("sellers", JSONArray(sellers.map {
            JSONObject().put("name", it.name).put("commissionId", it.commissionId)
        }).toString()).apply()
    }

    /**
     * Filters every record, across all sellers, by sales time and date.
     */
    fun loadSales(timeId: String, date: String): List<SalesRecord> =
        BlockCache.getAll().filter { it.timeOfDay == timeId && it.date == date }

    fun assignItems(brokerName: String, date: String, timeId: String, items: List<SalesTime>) {
        // A later call for the same broker, date and time replaces the earlier list. Nothing here
        // is saved.
        assignments["$brokerName|$date|$timeId"] = items.toList()
    }

    fun saveBreaks(ctx: Context, stId: String, breaks: Map<String, Int>) {
        // Each call replaces all breaks of that sales time.
        ctx.getSharedPreferences("brake_store", Context.MODE_PRIVATE).edit()
            .putString("breaks_$stId", JSONObject(breaks).toString()).apply()
    }

    fun loadBreaks(ctx: Context, stId: String): Map<String, Int> {
        // A missing key reads as an empty map. A value that is not an int makes getInt throw.
        val obj = JSONObject(ctx.getSharedPreferences("brake_store", Context.MODE_PRIVATE).getString("breaks_$stId", "{}") ?: "{}")
        return obj.keys().asSequence().associateWith { obj.getInt(it) }
    }
}
