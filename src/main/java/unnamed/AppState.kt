/*
 * Gives app-wide readers a Context plus the current date and sales time. Constructing an AppState
 * stores the application context in the companion, and the companion readers and the record stores
 * use it. So an AppState must be created before any of them is called.
 */
package unnamed

import android.content.Context
import com.valbetia.admin.SalesTime
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Creating one gives the companion's readers the application context. */
class AppState(context: Context) {
    init {
        appContext = context.applicationContext
    }

    /** Read in composition, so screens that remember() on it recompute when records change. */
    fun dataVersion(): Int = BlockCache.version

    companion object {
        /**
         * lateinit, so reading it before any AppState exists throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            private set

        fun currentTimeId(): String = getCurrentSalesTimeId(appContext)

        fun currentDate(): String = currentDate(appContext)

        /**
         * Uses the saved selected_date, or today as ISO yyyy-MM-dd when none is saved.
         */
        fun currentDate(ctx: Context): String =
            ctx.getSharedPreferences("seller_settings_prefs", Context.MODE_PRIVATE)
                .getString("selected_date", null) ?: LocalDate.now().toString()

        fun salesTimes(): List<SalesTime> = SalesTimeRepository.loadSalesTimes(appContext)
    }
}

object DateUtils {
    fun dateFormatter(): DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
}
