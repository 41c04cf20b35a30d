/*
 * Sorts JSON objects by ascending integer "order" field, placing objects without a usable order
 * value last.
 */
package si.bellezo.patrola.data.repository

import kotlin.comparisons.compareValues

import org.json.JSONObject

class JsonOrderComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Missing orders become Int.MAX_VALUE, so orders 3, missing and 1 sort as 1, 3, missing.
        return compareValues(
            a.optInt("order", Int.MAX_VALUE),
            b.optInt("order", Int.MAX_VALUE)
        )
    }
}
