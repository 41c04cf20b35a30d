/*
 * A holiday's date, held as a String, with its name.
 */
package si.bellezo.patrola.ui.patrol

data class HolidayDateUiModel(
    val date: String,
    val name: String
)
