/*
 * Plain string constants naming checkpoint sync states, stored as text without a converter.
 */
package si.bellezo.patrola.data.local

const val CHECKPOINT_SYNC_STATUS_NOT_QUEUED = "NOT_QUEUED"
const val CHECKPOINT_SYNC_STATUS_QUEUED = "QUEUED"
const val CHECKPOINT_SYNC_STATUS_ACTIVE = "ACTIVE"
