/*
 * Stores and reads sign-in records in the `login_logs` table through Room, using raw SQL over a
 * SQLite connection. Inserts go through a prepared insert adapter built once in `init`, which
 * binds one entity's fifteen fields in column order. The three reads bind their arguments, resolve
 * column positions by name, and turn each result row into a `LoginLogEntity`, while the observer
 * repeats its query each time the table changes. The two close methods stamp a logout time and
 * compute the session length in SQL, touching only rows whose logout is still null, so a session
 * is closed at most once.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements `LoginLogDao` over one `RoomDatabase`; every method opens its own connection scope,
 * so callers need no ordering between calls beyond what the data implies.
 */
public class LoginLogDao_Impl(
  __db: RoomDatabase,
) : LoginLogDao {
  /**
   * Every query and update in this class runs against this database; the observer also listens on
   * it for changes to `login_logs`.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused for every insert, so the SQL text and the binding order are
   * defined in one place.
   */
  private val __insertAdapterOfLoginLogEntity: EntityInsertAdapter<LoginLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLoginLogEntity = object : EntityInsertAdapter<LoginLogEntity>() {
      // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns the next rowid; an entity
      // with id 0 gets a fresh key, while a nonzero id is stored as given and makes the insert
      // fail under `OR ABORT` if that id already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `login_logs` (`loginLogId`,`appUserId`,`userName`,`userCompany`,`personType`,`phoneId`,`phoneName`,`appMode`,`siteName`,`siteAddress`,`loginMethod`,`loginAtEpochMillis`,`logoutAtEpochMillis`,`durationMillis`,`synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LoginLogEntity) {
        // Placeholder numbers follow the column list in the INSERT text exactly; adding or
        // reordering a column means changing both the SQL and every index below.
        statement.bindLong(1, entity.loginLogId)
        // Nullable fields are copied to a local first so the null check and the bind see the same
        // value; a null is written as SQL NULL rather than a default.
        val _tmpAppUserId: Long? = entity.appUserId
        if (_tmpAppUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpAppUserId)
        }
        statement.bindText(3, entity.userName)
        statement.bindText(4, entity.userCompany)
        val _tmpPersonType: String? = entity.personType
        if (_tmpPersonType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPersonType)
        }
        statement.bindText(6, entity.phoneId)
        statement.bindText(7, entity.phoneName)
        statement.bindText(8, entity.appMode)
        val _tmpSiteName: String? = entity.siteName
        if (_tmpSiteName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSiteName)
        }
        val _tmpSiteAddress: String? = entity.siteAddress
        if (_tmpSiteAddress == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSiteAddress)
        }
        statement.bindText(11, entity.loginMethod)
        statement.bindLong(12, entity.loginAtEpochMillis)
        val _tmpLogoutAtEpochMillis: Long? = entity.logoutAtEpochMillis
        if (_tmpLogoutAtEpochMillis == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLogoutAtEpochMillis)
        }
        val _tmpDurationMillis: Long? = entity.durationMillis
        if (_tmpDurationMillis == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpDurationMillis)
        }
        // SQLite has no boolean type, so `synced` is stored as 1 for true and 0 for false; the
        // readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(15, _tmp.toLong())
      }
    }
  }

  /**
   * Writes one entity in a write transaction and returns the rowid SQLite assigned or kept, for
   * example 42 if the table's next key was 42 and the entity's id was 0.
   */
  public override suspend fun insertLoginLog(log: LoginLogEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoginLogEntity.insertAndReturnId(_connection, log)
  }

  /**
   * Returns every row whose id is in `ids`, in whatever order SQLite yields them rather than the
   * order of the list; ids with no row are simply absent, and duplicate ids do not duplicate rows.
   */
  public override suspend fun getLogsByIds(ids: List<Long>): List<LoginLogEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM login_logs WHERE loginLogId IN (")
    val _inputSize: Int = ids.size
    // Adds one `?` per id, comma separated, so three ids produce `IN (?,?,?)`; the SQL text
    // therefore depends on the list size and is built before the connection is opened.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The flags ask for a read-only connection without a transaction, which fits a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1, so the first id goes to index 1 and the loop advances
        // one index per id.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Positions are looked up by name once per query instead of assumed from `SELECT *`, so a
        // column moved in the schema still maps correctly, while a missing column throws before
        // any row is read.
        val _columnIndexOfLoginLogId: Int = getColumnIndexOrThrow(_stmt, "loginLogId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserCompany: Int = getColumnIndexOrThrow(_stmt, "userCompany")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfSiteName: Int = getColumnIndexOrThrow(_stmt, "siteName")
        val _columnIndexOfSiteAddress: Int = getColumnIndexOrThrow(_stmt, "siteAddress")
        val _columnIndexOfLoginMethod: Int = getColumnIndexOrThrow(_stmt, "loginMethod")
        val _columnIndexOfLoginAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "loginAtEpochMillis")
        val _columnIndexOfLogoutAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "logoutAtEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _result: MutableList<LoginLogEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last, so an empty match
        // ends with an empty list rather than null.
        while (_stmt.step()) {
          val _item_1: LoginLogEntity
          val _tmpLoginLogId: Long
          _tmpLoginLogId = _stmt.getLong(_columnIndexOfLoginLogId)
          // Nullable columns are checked with `isNull` before reading, because a numeric getter
          // would otherwise turn NULL into 0 and hide the difference.
          val _tmpAppUserId: Long?
          if (_stmt.isNull(_columnIndexOfAppUserId)) {
            _tmpAppUserId = null
          } else {
            _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          }
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserCompany: String
          _tmpUserCompany = _stmt.getText(_columnIndexOfUserCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpSiteName: String?
          if (_stmt.isNull(_columnIndexOfSiteName)) {
            _tmpSiteName = null
          } else {
            _tmpSiteName = _stmt.getText(_columnIndexOfSiteName)
          }
          val _tmpSiteAddress: String?
          if (_stmt.isNull(_columnIndexOfSiteAddress)) {
            _tmpSiteAddress = null
          } else {
            _tmpSiteAddress = _stmt.getText(_columnIndexOfSiteAddress)
          }
          val _tmpLoginMethod: String
          _tmpLoginMethod = _stmt.getText(_columnIndexOfLoginMethod)
          val _tmpLoginAtEpochMillis: Long
          _tmpLoginAtEpochMillis = _stmt.getLong(_columnIndexOfLoginAtEpochMillis)
          val _tmpLogoutAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLogoutAtEpochMillis)) {
            _tmpLogoutAtEpochMillis = null
          } else {
            _tmpLogoutAtEpochMillis = _stmt.getLong(_columnIndexOfLogoutAtEpochMillis)
          }
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpSynced: Boolean
          val _tmp: Int
          // The stored integer is read as a long and narrowed; only 0 maps to false.
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          // Constructor arguments are positional and must match the entity's declared parameter
          // order.
          _item_1 =
              LoginLogEntity(_tmpLoginLogId,_tmpAppUserId,_tmpUserName,_tmpUserCompany,_tmpPersonType,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpSiteName,_tmpSiteAddress,_tmpLoginMethod,_tmpLoginAtEpochMillis,_tmpLogoutAtEpochMillis,_tmpDurationMillis,_tmpSynced)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the latest session on this phone that has not been logged out yet, or null when every
   * session for the phone is closed or none exists.
   */
  public override suspend fun getOpenLogin(phoneId: String): LoginLogEntity? {
    val _sql: String =
        "SELECT * FROM login_logs WHERE phoneId = ? AND logoutAtEpochMillis IS NULL ORDER BY loginAtEpochMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the phone id; the null check on logout time is fixed in the
        // SQL and takes no argument.
        _stmt.bindText(_argIndex, phoneId)
        val _columnIndexOfLoginLogId: Int = getColumnIndexOrThrow(_stmt, "loginLogId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserCompany: Int = getColumnIndexOrThrow(_stmt, "userCompany")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfSiteName: Int = getColumnIndexOrThrow(_stmt, "siteName")
        val _columnIndexOfSiteAddress: Int = getColumnIndexOrThrow(_stmt, "siteAddress")
        val _columnIndexOfLoginMethod: Int = getColumnIndexOrThrow(_stmt, "loginMethod")
        val _columnIndexOfLoginAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "loginAtEpochMillis")
        val _columnIndexOfLogoutAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "logoutAtEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _result: LoginLogEntity?
        if (_stmt.step()) {
          val _tmpLoginLogId: Long
          _tmpLoginLogId = _stmt.getLong(_columnIndexOfLoginLogId)
          val _tmpAppUserId: Long?
          if (_stmt.isNull(_columnIndexOfAppUserId)) {
            _tmpAppUserId = null
          } else {
            _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          }
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserCompany: String
          _tmpUserCompany = _stmt.getText(_columnIndexOfUserCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpSiteName: String?
          if (_stmt.isNull(_columnIndexOfSiteName)) {
            _tmpSiteName = null
          } else {
            _tmpSiteName = _stmt.getText(_columnIndexOfSiteName)
          }
          val _tmpSiteAddress: String?
          if (_stmt.isNull(_columnIndexOfSiteAddress)) {
            _tmpSiteAddress = null
          } else {
            _tmpSiteAddress = _stmt.getText(_columnIndexOfSiteAddress)
          }
          val _tmpLoginMethod: String
          _tmpLoginMethod = _stmt.getText(_columnIndexOfLoginMethod)
          val _tmpLoginAtEpochMillis: Long
          _tmpLoginAtEpochMillis = _stmt.getLong(_columnIndexOfLoginAtEpochMillis)
          val _tmpLogoutAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLogoutAtEpochMillis)) {
            _tmpLogoutAtEpochMillis = null
          } else {
            _tmpLogoutAtEpochMillis = _stmt.getLong(_columnIndexOfLogoutAtEpochMillis)
          }
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          _result =
              LoginLogEntity(_tmpLoginLogId,_tmpAppUserId,_tmpUserName,_tmpUserCompany,_tmpPersonType,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpSiteName,_tmpSiteAddress,_tmpLoginMethod,_tmpLoginAtEpochMillis,_tmpLogoutAtEpochMillis,_tmpDurationMillis,_tmpSynced)
        } else {
          _result = null
        }
        // The block's last expression is its value, so this becomes the suspend function's result
        // after the statement is closed.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest 250 sessions, newest first, and emits again whenever `login_logs` is written,
   * including by the two close methods; older rows beyond 250 are never included.
   */
  public override fun observeRecentLoginLogs(): Flow<List<LoginLogEntity>> {
    val _sql: String = "SELECT * FROM login_logs ORDER BY loginAtEpochMillis DESC LIMIT 250"
    // The table name array lists which table's changes trigger a fresh query; the `false` flag
    // runs each query outside a transaction.
    return createFlow(__db, false, arrayOf("login_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLoginLogId: Int = getColumnIndexOrThrow(_stmt, "loginLogId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfUserCompany: Int = getColumnIndexOrThrow(_stmt, "userCompany")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfSiteName: Int = getColumnIndexOrThrow(_stmt, "siteName")
        val _columnIndexOfSiteAddress: Int = getColumnIndexOrThrow(_stmt, "siteAddress")
        val _columnIndexOfLoginMethod: Int = getColumnIndexOrThrow(_stmt, "loginMethod")
        val _columnIndexOfLoginAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "loginAtEpochMillis")
        val _columnIndexOfLogoutAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "logoutAtEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        // Each run builds a new list from scratch, so collectors receive a full snapshot rather
        // than a delta.
        val _result: MutableList<LoginLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoginLogEntity
          val _tmpLoginLogId: Long
          _tmpLoginLogId = _stmt.getLong(_columnIndexOfLoginLogId)
          val _tmpAppUserId: Long?
          if (_stmt.isNull(_columnIndexOfAppUserId)) {
            _tmpAppUserId = null
          } else {
            _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          }
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpUserCompany: String
          _tmpUserCompany = _stmt.getText(_columnIndexOfUserCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpSiteName: String?
          if (_stmt.isNull(_columnIndexOfSiteName)) {
            _tmpSiteName = null
          } else {
            _tmpSiteName = _stmt.getText(_columnIndexOfSiteName)
          }
          val _tmpSiteAddress: String?
          if (_stmt.isNull(_columnIndexOfSiteAddress)) {
            _tmpSiteAddress = null
          } else {
            _tmpSiteAddress = _stmt.getText(_columnIndexOfSiteAddress)
          }
          val _tmpLoginMethod: String
          _tmpLoginMethod = _stmt.getText(_columnIndexOfLoginMethod)
          val _tmpLoginAtEpochMillis: Long
          _tmpLoginAtEpochMillis = _stmt.getLong(_columnIndexOfLoginAtEpochMillis)
          val _tmpLogoutAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLogoutAtEpochMillis)) {
            _tmpLogoutAtEpochMillis = null
          } else {
            _tmpLogoutAtEpochMillis = _stmt.getLong(_columnIndexOfLogoutAtEpochMillis)
          }
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          _item =
              LoginLogEntity(_tmpLoginLogId,_tmpAppUserId,_tmpUserName,_tmpUserCompany,_tmpPersonType,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpSiteName,_tmpSiteAddress,_tmpLoginMethod,_tmpLoginAtEpochMillis,_tmpLogoutAtEpochMillis,_tmpDurationMillis,_tmpSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Closes every still-open session for one phone in a single write transaction, for example
   * before a new login on that phone, leaving already closed rows untouched.
   */
  public override suspend fun closeOpenLoginLogsForPhone(phoneId: String, logoutAtEpochMillis: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE login_logs
        |        SET logoutAtEpochMillis = ?,
        |            durationMillis = ? - loginAtEpochMillis
        |        WHERE phoneId = ? AND logoutAtEpochMillis IS NULL
        |        
        """.trimMargin()
    // `use` closes the statement even if binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The logout time is bound twice because the SQL uses it both as the stored value and in the
      // subtraction: login at 1000 and logout at 4500 store a duration of 3500.
      _stmt.bindLong(_argIndex, logoutAtEpochMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, logoutAtEpochMillis)
      _argIndex = 3
      _stmt.bindText(_argIndex, phoneId)
      // One `step()` runs the UPDATE to completion; no row count is returned, so callers cannot
      // tell whether any session was closed.
      _stmt.step()
    }
  }

  /**
   * Closes one session by id, only if it is still open; calling it again later changes nothing, so
   * the first logout time and duration stay in place.
   */
  public override suspend fun closeLoginLog(loginLogId: Long, logoutAtEpochMillis: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE login_logs
        |        SET logoutAtEpochMillis = ?,
        |            durationMillis = ? - loginAtEpochMillis
        |        WHERE loginLogId = ? AND logoutAtEpochMillis IS NULL
        |        
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Same double bind as above: the first value sets the logout time and the second feeds `? -
      // loginAtEpochMillis`, so a logout earlier than the login would store a negative duration.
      _stmt.bindLong(_argIndex, logoutAtEpochMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, logoutAtEpochMillis)
      _argIndex = 3
      // The id goes to the third placeholder; with no matching open row the UPDATE affects nothing
      // and no error is raised.
      _stmt.bindLong(_argIndex, loginLogId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are involved, since every column maps directly to a SQLite integer or
     * text value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
