/*
 * Immutable value carrying a subject and both plain-text and HTML bodies for one session id.
 */
package si.bellezo.patrola.data.repository

data class ReportEmailPayload(
    val sessionId: Long,
    val subject: String,
    val plainTextBody: String,
    val htmlBody: String,
)
