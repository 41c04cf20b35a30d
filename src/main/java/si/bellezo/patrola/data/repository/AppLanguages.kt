package si.bellezo.patrola.data.repository

import java.util.Locale

/**
 * The languages GuardTranslations serves; both are fully translated (coverage in percent).
 */
internal val translatedAppLanguages: List<TranslatedAppLanguage> = listOf(
    TranslatedAppLanguage(code = "en", name = "English", coverage = 100),
    TranslatedAppLanguage(code = "sl", name = "Slovenščina", coverage = 100),
)

@JvmName("translatedAppLanguageList")
internal fun getTranslatedAppLanguages(): List<TranslatedAppLanguage> = translatedAppLanguages

/**
 * The app language of a country, or null when the app has no language of its own for it (the
 * callers then use English).
 */
internal fun defaultLanguageCodeForCountry(countryCode: String): String? =
    if (countryCode.trim().uppercase(Locale.ROOT) == "SI") "sl" else null

/**
 * A served language code, e.g. " SL " gives "sl"; anything else gives "en".
 */
internal fun cleanAppLanguageCode(languageCode: String): String =
    languageCode.trim().lowercase(Locale.ROOT).takeIf { code -> translatedAppLanguages.any { it.code == code } }
        ?: "en"
