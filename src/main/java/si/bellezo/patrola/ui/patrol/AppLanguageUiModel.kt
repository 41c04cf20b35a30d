/*
 * Describes one app language as an immutable value, with its code, name and an integer coverage.
 */
package si.bellezo.patrola.ui.patrol

data class AppLanguageUiModel(
    val code: String,
    val name: String,
    val coverage: Int
)
