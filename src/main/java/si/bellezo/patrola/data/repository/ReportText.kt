/*
 * Builds the plain-text pieces of the e-mail patrol report and wraps the finished text as HTML.
 * Timestamps use the device's time zone, distances switch from metres to kilometres at 1000,
 * checkpoint lines flag a missing scan, and each issue report becomes one line whose optional
 * parts drop out when blank.
 */
package si.bellezo.patrola.data.repository

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.ScheduleCheckpointDetails

/**
 * Day, short month name, year and 24-hour time in the device's default zone; month names follow
 * the default locale.
 */
internal fun Long.toDateTimeLabel(): String {
    return Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm"))
}

/**
 * The switch tests the raw value, so 999.6 prints "1000 m" while 1500.0 prints "1.50 km"; the
 * decimal separator follows the default locale.
 */
internal fun Double.toDistanceLabel(): String {
    return if (this >= 1000.0) {
        "%.2f km".format(this / 1000.0)
    } else {
        "%.0f m".format(this)
    }
}

/**
 * "Street, postcode city"; blank parts are left out, and nothing at all gives "Not set".
 */
internal fun formatLocationAddress(settings: AppSettingsEntity): String {
    val street = settings.siteAddress?.takeIf { it.isNotBlank() }
    val postalCity = listOfNotNull(
        settings.sitePostalCode?.takeIf { it.isNotBlank() },
        settings.siteCity?.takeIf { it.isNotBlank() },
    ).joinToString(" ").takeIf { it.isNotBlank() }
    // The ", " separator only appears when both a street and a postcode/city part exist.
    return listOfNotNull(street, postalCity).joinToString(", ").ifBlank { "Not set" }
}

internal fun ScheduleCheckpointDetails.toEmailReportLine(scannedAtEpochMillis: Long?): String {
    // A null scan time marks the checkpoint as missed.
    val scannedText = scannedAtEpochMillis?.let { "Scanned at ${it.toDateTimeLabel()}" } ?: "WARNING: not scanned"
    return "#$requiredOrder $name ($locationLabel): $scannedText"
}

internal fun StringBuilder.appendIssueReports(issues: List<IssueReportEntity>) {
    appendLine("Issue reports:")
    if (issues.isEmpty()) {
        appendLine("No issue reports submitted.")
    } else {
        issues.forEach { report ->
            val notes = report.notes?.takeIf { it.isNotBlank() }?.let { " - $it" }.orEmpty()
            val action = report.actionToBeTaken?.takeIf { it.isNotBlank() }?.let { " - Action: $it" }.orEmpty()
            // Coordinates appear only when both are present, at six decimals.
            val gps = if (report.gpsLatitude != null && report.gpsLongitude != null) {
                " - GPS %.6f, %.6f".format(report.gpsLatitude, report.gpsLongitude)
            } else {
                ""
            }
            // Any context other than ON_PATROL, in any case, reads "Outside patrol".
            val context = " - ${report.reportContext.toIssueReportContextLabel()}"
            val actionTaken = " - Action taken: ${if (report.actionTakenConfirmed) "Yes" else "No"}"
            appendLine(
                "${report.createdAtEpochMillis.toDateTimeLabel()} - ${report.issue} (${report.urgency})$context$gps$notes$action$actionTaken",
            )
        }
    }
}

private fun String.toIssueReportContextLabel(): String = when (uppercase(Locale.ROOT)) {
    "ON_PATROL" -> "During patrol"
    else -> "Outside patrol"
}

/**
 * The plain-text report as an HTML mail body: escaped and kept preformatted.
 */
internal fun String.toHtmlReportBody(): String {
    // "&" is replaced first so the entities added by the later replacements are not escaped a
    // second time.
    val escaped = replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
    return "<html><body><pre>$escaped</pre></body></html>"
}
