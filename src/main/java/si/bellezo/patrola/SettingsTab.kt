package si.bellezo.patrola

/** Tabiki na zaslonu Nastavitve. */
private enum class SettingsTab { NFC, USERS, SCHEDULE }
