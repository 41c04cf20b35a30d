/*
 * Pairs a country code with its name for holiday selection.
 */
package si.bellezo.patrola.ui.patrol

data class HolidayCountryUiModel(
    val countryCode: String,
    val name: String
)
