/*
 * Reads and writes the sales-time list as a JSON array in preferences. SnapshotCodec writes the
 * same field names that loadSalesTimes reads. The current sales time id is also exposed, read from
 * seller settings.
 */
package unnamed

import android.content.Context
import com.valbetia.admin.SalesTime
import org.json.JSONArray
import org.json.JSONObject

object SalesTimeRepository {
    private const val PREFS = "sales_time_store"

    fun loadSalesTimes(ctx: Context): List<SalesTime> {
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("sales_times", null)
            ?: return listOf(SalesTime("morning", "မနက်"), SalesTime("evening", "ညနေ"))
        return JSONArray(json).objects().map { o ->
            SalesTime(
                o.getString("id"), o.getString("name"), o.optDouble("percent", 10.0),
                if (o.has("multiplier")) o.getDouble("multiplier") else null,
                o.optInt("breakMinutes", 0), o.optInt("limit", 10), o.optDouble("ratio", 80.0).toFloat()
            )
        }
    }

    fun saveSalesTimes(ctx: Context, list: List<SalesTime>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("sales_times", SnapshotCodec.encode(list)).apply()
    }

    /** Payout multiplier of a sales time that sets none. */
    fun defaultMultiplier(ctx: Context): Double = 80.0
}

/**
 * Returns an empty string when no current sales time has been saved.
 */
fun getCurrentSalesTimeId(ctx: Context): String =
    ctx.getSharedPreferences("seller_settings_prefs", Context.MODE_PRIVATE)
        .getString("current_sales_time_id", "") ?: ""

object SnapshotCodec {
    /**
     * A null multiplier makes put remove the key, so load's has check reads it back as null.
     */
    fun encode(list: List<SalesTime>): String = JSONArray(list.map {
        JSONObject().put("id", it.id).put("name", it.name).put("percent", it.percent)
            .put("multiplier", it.multiplier).put("breakMinutes", it.breakMinutes)
            .put("limit", it.limit).put("ratio", it.ratio.toDouble())
    }).toString()
}
