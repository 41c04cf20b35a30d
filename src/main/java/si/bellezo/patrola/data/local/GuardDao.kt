/*
 * Gives reads and writes on the guards table. Two Flows list the active guards, and suspend calls
 * count, insert, update and bulk-change the isActive and isPrimary flags.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GuardDao {
    /**
     * Primary guards come first, then the most recently updated ones. Name order only decides
     * ties.
     */
    @Query(
        """
        SELECT * FROM guards
        WHERE isActive = 1
        ORDER BY isPrimary DESC, updatedAtEpochMillis DESC, lastName ASC, firstName ASC
        """,
    )
    fun observeActiveGuards(): Flow<List<GuardEntity>>

    /**
     * Uses the same filter and order as observeActiveGuards with LIMIT 1. It emits the first guard
     * of that list, or null when no guard is active.
     */
    @Query(
        """
        SELECT * FROM guards
        WHERE isActive = 1
        ORDER BY isPrimary DESC, updatedAtEpochMillis DESC, lastName ASC, firstName ASC
        LIMIT 1
        """,
    )
    fun observePrimaryGuard(): Flow<GuardEntity?>

    @Query("SELECT COUNT(*) FROM guards")
    suspend fun getGuardCount(): Int

    /**
     * REPLACE swaps a conflicting row for the new one. The list insert returns one row id per
     * input element, in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGuard(guard: GuardEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGuards(guards: List<GuardEntity>): List<Long>

    @Update
    suspend fun updateGuard(guard: GuardEntity)

    /**
     * Clears isPrimary and updates the timestamp on every active guard. isActive is left
     * unchanged.
     */
    @Query("UPDATE guards SET isPrimary = 0, updatedAtEpochMillis = :updatedAtEpochMillis WHERE isActive = 1")
    suspend fun deactivateActiveGuards(updatedAtEpochMillis: Long)

    /**
     * Matches only rows whose notes equal the quoted literal exactly. Any other notes text is left
     * untouched.
     */
    @Query(
        """
        UPDATE guards
        SET isActive = 0, isPrimary = 0, updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE notes = 'Demo profil fizicne osebe'
        """,
    )
    suspend fun deactivateSeedDemoGuards(updatedAtEpochMillis: Long)
}
