/*
 * Reports whether an emailed report was sent, with an accompanying message.
 */
package si.bellezo.patrola.data.repository

data class EmailReportSendResult(
    val sent: Boolean,
    val message: String
)
