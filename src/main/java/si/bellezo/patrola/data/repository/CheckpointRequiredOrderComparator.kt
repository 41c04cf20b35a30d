/*
 * Sorts schedule checkpoint details by ascending requiredOrder, for any API that takes a
 * Comparator.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.ScheduleCheckpointDetails

class CheckpointRequiredOrderComparator() : Comparator<ScheduleCheckpointDetails> {
    override fun compare(a: ScheduleCheckpointDetails, b: ScheduleCheckpointDetails): Int = compareValues(a.requiredOrder, b.requiredOrder)
}
