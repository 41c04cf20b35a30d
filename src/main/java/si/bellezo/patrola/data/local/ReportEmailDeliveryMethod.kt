/*
 * Lists the two ways report emails can be sent: SMTP or Gmail.
 */
package si.bellezo.patrola.data.local

enum class ReportEmailDeliveryMethod {
    SMTP,
    GMAIL,
}
