/*
 * Checks a raw NFC UID string and returns it as canonical uppercase hex, or null if invalid.
 */
package si.bellezo.patrola.data.repository

internal fun normalizedPhysicalNfcUid(value: String): String? {
    // The cap applies before trimming, so padded input over 64 characters is rejected.
    if (value.length > 64) return null

    val normalized = value
        .trim()
        .replace(" ", "")
        .replace(":", "")
        .replace("-", "")
        .uppercase()

    // Hex UIDs of 4, 7, 8 or 10 bytes
    if (normalized.length !in setOf(8, 14, 16, 20)) return null
    // Example: "04:a1-b2 c3" becomes "04A1B2C3" and passes.
    if (!normalized.all { character -> character in '0'..'9' || character in 'A'..'F' }) return null

    return normalized
}
