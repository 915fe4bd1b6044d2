package unnamed

import android.content.Context
import com.valbetia.admin.SalesTime
import org.json.JSONObject

data class Seller(val name: String, val commissionId: String)

/** Sellers (and brokers) of the running app, kept in memory; breaks are stored per sales time. */
object SellerRepository {
    private val sellers = mutableListOf<Seller>()

    /** Sales times sent to each broker, by "broker|date|sales time". */
    val assignments = LinkedHashMap<String, List<SalesTime>>()

    fun getAll(): List<Seller> = sellers.toList()

    fun addBroker(name: String) {
        if (sellers.none { it.name == name }) sellers.add(Seller(name, (sellers.size + 1).toString()))
    }

    fun loadSales(timeId: String, date: String): List<SalesRecord> =
        BlockCache.getAll().filter { it.timeOfDay == timeId && it.date == date }

    fun assignItems(brokerName: String, date: String, timeId: String, items: List<SalesTime>) {
        assignments["$brokerName|$date|$timeId"] = items.toList()
    }

    fun saveBreaks(ctx: Context, stId: String, breaks: Map<String, Int>) {
        ctx.getSharedPreferences("brake_store", Context.MODE_PRIVATE).edit()
            .putString("breaks_$stId", JSONObject(breaks).toString()).apply()
    }

    fun loadBreaks(ctx: Context, stId: String): Map<String, Int> {
        val obj = JSONObject(ctx.getSharedPreferences("brake_store", Context.MODE_PRIVATE).getString("breaks_$stId", "{}") ?: "{}")
        return obj.keys().asSequence().associateWith { obj.getInt(it) }
    }
}
