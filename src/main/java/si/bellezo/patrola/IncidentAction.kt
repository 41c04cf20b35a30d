/*
 * Lists the responses to an incident, each with a stable code and a display label; CALL_EMAIL sets
 * both the calls and emails flags.
 */
package si.bellezo.patrola

enum class IncidentAction(
    val code: String,
    val label: String,
) {
    RECORD("record", "Log event"),
    NOTHING("nothing", "Nothing"),
    CALL("call", "Call"),
    EMAIL("email", "Email"),
    CALL_EMAIL("call_email", "Call and email");

    val calls: Boolean get() = this == CALL || this == CALL_EMAIL
    val emails: Boolean get() = this == EMAIL || this == CALL_EMAIL

    companion object {
        /**
         * The match is exact and case-sensitive, so "Call" returns null.
         */
        fun fromCode(value: String): IncidentAction? = entries.firstOrNull { it.code == value }
    }
}
