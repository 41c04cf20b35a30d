package si.bellezo.patrola.data.local

/** How often the periodic e-mail report goes out; stored by name in app_settings. */
enum class PeriodicReportFrequency {
    DAILY,
    WEEKLY,
    MONTHLY,
}
