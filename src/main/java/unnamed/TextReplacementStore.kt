/*
 * Keeps text replacement rules as one JSON array string under "rules" in a private
 * SharedPreferences file. saveRules writes the format that loadRules reads back, with fields id,
 * original and replacement.
 */
package unnamed

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TextReplacementStore {
    fun loadRules(ctx: Context): List<TextRule> {
        // If nothing has been saved yet, an empty list is returned.
        val j = ctx.getSharedPreferences("text_replacement_store", android.content.Context.MODE_PRIVATE).getString("rules", null) ?: return emptyList()
        // Any malformed entry or missing field discards the whole list and returns an empty one,
        // not a partial list.
        return try { val arr = JSONArray(j); val l = mutableListOf<TextRule>(); for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); l.add(TextRule(o.getString("id"), o.getString("original"), o.getString("replacement"))) }; l } catch (e: Exception) { emptyList() }
    }
    fun saveRules(ctx: Context, rules: List<TextRule>) {
        val arr = JSONArray(); for (r in rules) arr.put(JSONObject().apply { put("id", r.id); put("original", r.original); put("replacement", r.replacement) })
        // apply() commits in the background, and later reads in this process already see the new
        // value.
        ctx.getSharedPreferences("text_replacement_store", android.content.Context.MODE_PRIVATE).edit().putString("rules", arr.toString()).apply()
    }
}
