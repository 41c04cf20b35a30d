package si.bellezo.patrola.ui.patrol

import kotlin.math.abs

/**
 * Returns the index of the farthest card whose center the dragged card has passed,
 * the dragged card's own index if none was passed, or -1 if it is not in [order].
 */
fun nfcCardDropTarget(
    order: List<Long>,
    draggedId: Long,
    center: Float,
    bounds: Map<Long, Pair<Float, Float>>
): Int {
    val from = order.indexOf(draggedId)
    if (from < 0) {
        return -1
    }
    return order.indices
        .filter { index ->
            val card = bounds[order[index]] ?: return@filter false
            // Pairs are read as (start, size): start 100, size 40 gives center 120.
            val cardCenter = card.first + card.second / 2f
            // Later cards count once passed forward, earlier ones once passed backward; cards
            // without bounds are skipped.
            index > from && center > cardCenter || index < from && center < cardCenter
        }
        .maxByOrNull { index -> abs(index - from) }
        ?: from
}
