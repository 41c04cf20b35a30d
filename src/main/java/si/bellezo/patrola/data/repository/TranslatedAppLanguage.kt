/*
 * Immutable value pairing a language code and name with an integer coverage figure.
 */
package si.bellezo.patrola.data.repository

data class TranslatedAppLanguage(
    val code: String,
    val name: String,
    val coverage: Int,
)
