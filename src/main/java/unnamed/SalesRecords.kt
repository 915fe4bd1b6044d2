/*
 * Keeps sales records in memory and in preferences. BlockCache loads the JSON list the first time
 * records is read. Every change must then go through changed(), which rewrites the whole list and
 * increments a Compose state version that screens read. Readers filter the in-memory list by
 * commission id, date and sales time, and SalesRecordRepository edits the list in place before
 * calling changed().
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** One number of a block; voided marks a line printed as void. */
data class VoucherLine(val number: String, val amount: Int, val voided: Boolean)

/** One pasted line: its label, the total amount and one VoucherLine a number. */
data class SalesBlock(
    val label: String,
    val amount: Int,
    val lines: List<VoucherLine>,
    val id: String = UUID.randomUUID().toString().take(8)
)

/**
 * total defaults to the sum of block amounts, and timestamp defaults to the creation time. load
 * passes the stored values back. copy keeps the old total unless given a new one, because defaults
 * do not rerun.
 */
data class SalesRecord(
    val commissionId: String,
    val date: String,
    val timeOfDay: String,
    val blocks: List<SalesBlock>,
    val total: Int = blocks.sumOf { it.amount },
    val timestamp: Long = System.currentTimeMillis()
)

/** The sales records, stored on each change and read back on first use. */
object BlockCache {
    // Null until records is first read. After that, the same list stays for the life of the
    // process.
    private var loaded: MutableList<SalesRecord>? = null

    // Internal so the repository can edit the list in place. An edit is saved, and seen by version
    // readers, only after changed().
    internal val records: MutableList<SalesRecord>
        get() = loaded ?: load().also { loaded = it }

    // Fields are read with get methods, so a record missing any field throws JSONException. Block
    // ids are read back rather than regenerated.
    private fun load(): MutableList<SalesRecord> =
        JSONArray(prefs().getString("records", "[]") ?: "[]").objects().mapTo(mutableListOf()) { r ->
            SalesRecord(r.getString("commissionId"), r.getString("date"), r.getString("timeOfDay"),
                r.getJSONArray("blocks").objects().map { b ->
                    SalesBlock(b.getString("label"), b.getInt("amount"), b.getJSONArray("lines").objects().map {
                        VoucherLine(it.getString("number"), it.getInt("amount"), it.getBoolean("voided"))
                    }, b.getString("id"))
                }, r.getInt("total"), r.getLong("timestamp"))
        }

    // An AppState must have been constructed first, because appContext is lateinit.
    private fun prefs() = AppState.appContext.getSharedPreferences("sales_record_store", Context.MODE_PRIVATE)

    // Compose state: reading it in composition subscribes to changes, and only changed() writes
    // it.
    var version by mutableIntStateOf(0)
        private set

    fun addRecord(commissionId: String, blocks: List<SalesBlock>, date: String, timeOfDay: String) {
        // toList copies the blocks, so later changes to the caller's list do not reach the record.
        records.add(SalesRecord(commissionId, date, timeOfDay, blocks.toList()))
        changed()
    }

    internal fun changed() {
        // The whole list is serialized on every change, and apply writes it asynchronously.
        prefs().edit().putString("records", JSONArray(records.map { r ->
            JSONObject().put("commissionId", r.commissionId).put("date", r.date).put("timeOfDay", r.timeOfDay)
                .put("total", r.total).put("timestamp", r.timestamp).put("blocks", JSONArray(r.blocks.map { b ->
                    JSONObject().put("label", b.label).put("amount", b.amount).put("id", b.id).put("lines", JSONArray(b.lines.map {
                        JSONObject().put("number", it.number).put("amount", it.amount).put("voided", it.voided)
                    }))
                }))
        }).toString()).apply()
        // Bumped once per change, after the write is queued.
        version++
    }

    fun getRecords(commissionId: String): List<SalesRecord> = recordsFor(commissionId)

    fun recordsFor(commissionId: String): List<SalesRecord> = records.filter { it.commissionId == commissionId }

    // Returns a copy, so changes to it do not touch the cache.
    fun getAll(): List<SalesRecord> = records.toList()

    /** Amount played on each number on that date and sales time, over all records. */
    fun numberTotals(ctx: Context, date: String, timeOfDay: String): Map<String, Int> {
        val totals = LinkedHashMap<String, Int>()
        for (r in records) if (r.date == date && r.timeOfDay == timeOfDay)
            for (b in r.blocks) for (l in b.lines) totals[l.number] = (totals[l.number] ?: 0) + l.amount
        return totals
    }
}

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

object SalesRecordRepository {
    fun getAll(): List<SalesRecord> = BlockCache.getAll()

    /** Removes block blockId from the record of that timestamp (voucherId) and sales time (voucherType). */
    fun invalidate(voucherId: Long, voucherType: String, blockId: String) {
        // Every record whose timestamp and sales time both match loses that block, and its total
        // is recomputed. For example, blocks of 300 and 200 minus the 200 block leave 300. An
        // unknown blockId changes nothing, but the list is still saved.
        BlockCache.records.replaceAll { r ->
            if (r.timestamp != voucherId || r.timeOfDay != voucherType) r
            else r.blocks.filter { it.id != blockId }.let { r.copy(blocks = it, total = it.sumOf { b -> b.amount }) }
        }
        BlockCache.changed()
    }
}
