package unnamed

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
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

data class SalesRecord(
    val commissionId: String,
    val date: String,
    val timeOfDay: String,
    val blocks: List<SalesBlock>,
    val total: Int = blocks.sumOf { it.amount },
    val timestamp: Long = System.currentTimeMillis()
)

/** The sales records of the running app, kept in memory. */
object BlockCache {
    internal val records = mutableListOf<SalesRecord>()

    var version by mutableIntStateOf(0)
        private set

    fun addRecord(commissionId: String, blocks: List<SalesBlock>, date: String, timeOfDay: String) {
        records.add(SalesRecord(commissionId, date, timeOfDay, blocks.toList()))
        version++
    }

    internal fun changed() { version++ }

    fun getRecords(commissionId: String): List<SalesRecord> = recordsFor(commissionId)

    fun recordsFor(commissionId: String): List<SalesRecord> = records.filter { it.commissionId == commissionId }

    fun getAll(): List<SalesRecord> = records.toList()

    /** Amount played on each number on that date and sales time, over all records. */
    fun numberTotals(ctx: Context, date: String, timeOfDay: String): Map<String, Int> {
        val totals = LinkedHashMap<String, Int>()
        for (r in records) if (r.date == date && r.timeOfDay == timeOfDay)
            for (b in r.blocks) for (l in b.lines) totals[l.number] = (totals[l.number] ?: 0) + l.amount
        return totals
    }
}

object SalesRecordRepository {
    fun getAll(): List<SalesRecord> = BlockCache.getAll()

    /** Removes block blockId from the record of that timestamp (voucherId) and sales time (voucherType). */
    fun invalidate(voucherId: Long, voucherType: String, blockId: String) {
        BlockCache.records.replaceAll { r ->
            if (r.timestamp != voucherId || r.timeOfDay != voucherType) r
            else r.blocks.filter { it.id != blockId }.let { r.copy(blocks = it, total = it.sumOf { b -> b.amount }) }
        }
        BlockCache.changed()
    }
}
