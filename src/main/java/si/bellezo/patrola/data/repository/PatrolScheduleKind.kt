/*
 * Lists the three schedule kinds: weekday, Saturday, and Sunday or holiday.
 */
package si.bellezo.patrola.data.repository

enum class PatrolScheduleKind { WEEK, SATURDAY, SUNDAY_HOLIDAY }
