/*
 * Turns stored settings into SMTP connection details and sends one report message with JavaMail.
 * The worker calls toDirectEmailConfigOrNull first, and a null result means it skips sending.
 * sendEmailDirect then opens an authenticated STARTTLS session and sends either the HTML body or
 * the plain-text body of the payload.
 */
package si.bellezo.patrola.report

import javax.mail.MessagingException
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.repository.ReportEmailPayload

/**
 * All fields are trimmed before use, and any blank required field gives null. The GMAIL method
 * uses a fixed host and port, and the account serves as both the login and the sender. Any other
 * method takes host, port and sender from settings.
 */
fun AppSettingsEntity.toDirectEmailConfigOrNull(): DirectEmailConfig? {
    return if (reportEmailDeliveryMethod == "GMAIL") {
        val account = gmailAccountEmail?.trim().orEmpty()
        val password = smtpPassword?.trim().orEmpty()
        if (account.isBlank() || password.isBlank()) {
            null
        } else {
            DirectEmailConfig(
                host = "smtp.gmail.com",
                port = 587,
                username = account,
                password = password,
                fromEmail = account
            )
        }
    } else {
        val host = smtpHost?.trim().orEmpty()
        val username = smtpUsername?.trim().orEmpty()
        val password = smtpPassword?.trim().orEmpty()
        val fromEmail = smtpFromEmail?.trim().orEmpty()
        if (host.isBlank() || username.isBlank() || password.isBlank() || fromEmail.isBlank()) {
            null
        } else {
            DirectEmailConfig(
                host = host,
                port = smtpPort,
                username = username,
                password = password,
                fromEmail = fromEmail
            )
        }
    }
}

@Throws(MessagingException::class)
fun sendEmailDirect(
    config: DirectEmailConfig,
    recipient: String,
    payload: ReportEmailPayload,
    useHtml: Boolean
) {
    // Authentication and STARTTLS are always on. Timeouts are in milliseconds: 10 seconds to
    // connect and 15 seconds for reads and writes.
    val properties = java.util.Properties().apply {
        put("mail.smtp.auth", "true")
        put("mail.smtp.starttls.enable", "true")
        put("mail.smtp.host", config.host)
        put("mail.smtp.port", config.port.toString())
        put("mail.smtp.connectiontimeout", "10000")
        put("mail.smtp.timeout", "15000")
        put("mail.smtp.writetimeout", "15000")
    }
    val session = javax.mail.Session.getInstance(properties, object : javax.mail.Authenticator() {
        override fun getPasswordAuthentication(): javax.mail.PasswordAuthentication {
            return javax.mail.PasswordAuthentication(config.username, config.password)
        }
    })
    val message = javax.mail.internet.MimeMessage(session).apply {
        setFrom(javax.mail.internet.InternetAddress(config.fromEmail))
        setRecipients(
            javax.mail.Message.RecipientType.TO,
            javax.mail.internet.InternetAddress.parse(recipient)
        )
        subject = payload.subject
        if (useHtml) {
            setContent(payload.htmlBody, "text/html; charset=utf-8")
        } else {
            setText(payload.plainTextBody)
        }
    }

    // send connects, delivers and closes, and it throws MessagingException on failure.
    javax.mail.Transport.send(message)
}
