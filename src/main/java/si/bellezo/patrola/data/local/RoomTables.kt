package si.bellezo.patrola.data.local

/** Table names that entity annotations share with hand-written SQL. */
object RoomTables {
    const val USERS = "app_users"
}
