/*
 * Kinds of actor an audit log entry can record as its source.
 */
package si.bellezo.patrola.data.local

enum class AuditActorType {
    GUARD,
    ADMIN,
    SYSTEM
}
