/*
 * Installs SQLite triggers that record every write to patrol sessions, issue reports, login logs
 * and NFC scans in sync_outbox, keyed by kind and record id. Each revision is a random 128-bit
 * value as hex, so any write gives the row a new value to compare against. IF NOT EXISTS lets this
 * run again without error, but an existing trigger keeps its old body.
 */
package si.bellezo.patrola.data.local

import androidx.sqlite.db.SupportSQLiteDatabase

// Keeps sync_outbox in step with local changes: each insert or update gets a fresh revision,
// each delete drops the outbox entry.
fun installSyncOutboxTriggers(db: SupportSQLiteDatabase) {
    // Each triple is table, id column and outbox kind; all three are spliced into SQL text, so
    // they come only from this fixed list.
    listOf(
        Triple("patrol_sessions", "patrolSessionId", "session"),
        Triple("issue_reports", "issueReportId", "issue"),
        Triple("login_logs", "loginLogId", "attendance")
    ).forEach { (table, id, kind) ->
        listOf("INSERT", "UPDATE").forEach { op ->
            val oplower = op.lowercase()
            // Updating first and then inserting only when no row exists acts as an upsert without
            // needing a unique constraint on kind and recordId.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS outbox_${table}_$oplower
                AFTER $op ON $table BEGIN
                  UPDATE sync_outbox SET revision = hex(randomblob(16)) WHERE kind = '$kind' AND recordId = NEW.$id;
                  INSERT INTO sync_outbox(kind, recordId, revision)
                  SELECT '$kind', NEW.$id, hex(randomblob(16))
                  WHERE NOT EXISTS (SELECT 1 FROM sync_outbox WHERE kind = '$kind' AND recordId = NEW.$id);
                END
            """.trimIndent()
            )
        }
        db.execSQL(
            """
            CREATE TRIGGER IF NOT EXISTS outbox_${table}_delete AFTER DELETE ON $table BEGIN
              DELETE FROM sync_outbox WHERE kind = '$kind' AND recordId = OLD.$id;
            END
        """.trimIndent()
        )
    }
    // A new scan marks its parent session as changed rather than queuing a kind of its own; scans
    // get no delete trigger.
    db.execSQL(
        "CREATE TRIGGER IF NOT EXISTS outbox_nfc_scans_insert AFTER INSERT ON nfc_scans BEGIN\n" +
            "  UPDATE sync_outbox SET revision = hex(randomblob(16)) WHERE kind = 'session' AND recordId = NEW.patrolSessionId;\n" +
            "  INSERT INTO sync_outbox(kind, recordId, revision)\n" +
            "  SELECT 'session', NEW.patrolSessionId, hex(randomblob(16))\n" +
            "  WHERE NOT EXISTS (SELECT 1 FROM sync_outbox WHERE kind = 'session' AND recordId = NEW.patrolSessionId);\n" +
            "END"
    )
}
