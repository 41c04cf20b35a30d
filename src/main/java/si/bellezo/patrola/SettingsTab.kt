package si.bellezo.patrola

/** Tabiki na zaslonu Nastavitve. */
internal enum class SettingsTab { NFC, USERS, SCHEDULE }
