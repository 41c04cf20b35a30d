/*
 * Maps AppUserEntity objects to and from rows of the app_users table of a Room database using
 * SQLite statements. Writes go through two statement adapters built once in init. Both adapters
 * bind the same fourteen entity fields by position, and each write runs inside a transaction via
 * performSuspending. Reads prepare a query, bind any argument, look up column indices by name,
 * step the rows into entities and close the statement in finally. Role text passes through one
 * shared PatrolTypeConverters instance in both directions, isActive is stored as 1 or 0, and
 * observeActiveUsers is the only method that returns a Flow.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.collections.emptyList
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements AppUserDao over the given RoomDatabase; every method runs its statements on a
 * connection obtained from db, and observeActiveUsers also uses db to learn when app_users
 * changes.
 */
@Suppress("ConvertCallChainIntoSequence", "ConvertArgumentToSet", "ConvertSecondaryConstructorToPrimary", "ConvertToStringTemplate", "ImplicitThis", "JoinDeclarationAndAssignment", "LocalVariableName", "MayBeConstant", "MayBeFromCallChainedThrowable", "MemberVisibilityCanBePrivate", "MoveVariableDeclarationIntoWhen", "OVERRIDE_DEPRECATION", "PrivatePropertyName", "RedundantUnitExpression", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "RemoveRedundantCallsOfConversionMethods", "RemoveRedundantQualifierName", "RemoveRedundantSpreadOperator", "RemoveSingleExpressionStringTemplate", "RemoveToOnlyPropertyNameInDataClassCopy", "ReplaceGetOrSet", "ReplaceNotNullAssertionWithElvisReturn", "UNCHECKED_CAST", "USELESS_ELVIS", "UnnecessaryOptInAnnotation", "UnnecessaryVariable", "UnusedImport", "UnusedVariable")
public class AppUserDao_Impl(
  private val db: RoomDatabase,
) : AppUserDao {
  /**
   * Assigned in init and used only by insertUser; its statement writes all fourteen columns of
   * app_users.
   */
  private val insertAdapter: EntityInsertAdapter<AppUserEntity>

  /**
   * Assigned in init and used only by updateUser; its statement rewrites one row chosen by
   * appUserId.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<AppUserEntity>

  /**
   * One converter instance shared by both adapters and by every read path, turning AppUserRole
   * into stored text and back.
   */
  private val patrolTypeConverters: PatrolTypeConverters = PatrolTypeConverters()

  /**
   * Both adapter fields are vals with no initializer, so they must be assigned here before any DAO
   * method can use them.
   */
  init {
    // The insert adapter supplies its SQL through createQuery and its values through bind;
    // insertUser hands each entity to it.
    this.insertAdapter = object : EntityInsertAdapter<AppUserEntity>() {
      // OR ABORT makes a constraint conflict abort this statement with an error instead of
      // replacing or ignoring the row. nullif(?, 0) stores NULL in the appUserId column when the
      // bound value is 0; any other value, such as 42, is inserted unchanged.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `app_users` (`serverUserId`,`appUserId`,`firstName`,`lastName`,`company`,`personType`,`nfcTagUid`,`phone`,`email`,`passwordHash`,`role`,`isActive`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 14 follow the column list in createQuery one for one; changing the order in
      // either place without the other shifts values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: AppUserEntity) {
        val _tmpServerUserId: String? = entity.serverUserId
        // Each nullable text field binds SQL NULL when it is null, and the read paths below turn
        // that back into Kotlin null through isNull.
        if (_tmpServerUserId == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpServerUserId)
        }
        // Bound as a plain long even when it is 0; the nullif in the SQL, not this code, handles
        // the 0 case.
        statement.bindLong(2, entity.appUserId)
        // firstName and company are non-null fields, so they are bound as text with no null
        // branch.
        statement.bindText(3, entity.firstName)
        val _tmpLastName: String? = entity.lastName
        if (_tmpLastName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastName)
        }
        statement.bindText(5, entity.company)
        val _tmpPersonType: String? = entity.personType
        if (_tmpPersonType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPersonType)
        }
        val _tmpNfcTagUid: String? = entity.nfcTagUid
        if (_tmpNfcTagUid == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNfcTagUid)
        }
        val _tmpPhone: String? = entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPhone)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEmail)
        }
        val _tmpPasswordHash: String? = entity.passwordHash
        if (_tmpPasswordHash == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPasswordHash)
        }
        // The role is stored as the text the converter returns. The count and list queries compare
        // it with the literals 'USER' and 'ADMIN', so they match only if the converter writes
        // exactly those strings.
        val _tmp: String = patrolTypeConverters.fromAppUserRole(entity.role)
        statement.bindText(11, _tmp)
        // true is stored as 1 and false as 0; the isActive = 1 filters in the queries depend on
        // exactly these values.
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        // Both timestamps are bound as raw longs with no conversion, and the readers return them
        // the same way.
        statement.bindLong(13, entity.createdAtEpochMillis)
        statement.bindLong(14, entity.updatedAtEpochMillis)
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<AppUserEntity>() {
      // Every column, appUserId included, is overwritten from the entity. The WHERE clause picks
      // the row by the entity's own appUserId, so the key is set to the value it already has. An
      // entity with no matching row changes nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_users` SET `serverUserId` = ?,`appUserId` = ?,`firstName` = ?,`lastName` = ?,`company` = ?,`personType` = ?,`nfcTagUid` = ?,`phone` = ?,`email` = ?,`passwordHash` = ?,`role` = ?,`isActive` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `appUserId` = ?"

      // Positions 1 to 14 match the insert binding exactly; position 15 is the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: AppUserEntity) {
        val _tmpServerUserId: String? = entity.serverUserId
        if (_tmpServerUserId == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmpServerUserId)
        }
        statement.bindLong(2, entity.appUserId)
        statement.bindText(3, entity.firstName)
        val _tmpLastName: String? = entity.lastName
        if (_tmpLastName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastName)
        }
        statement.bindText(5, entity.company)
        val _tmpPersonType: String? = entity.personType
        if (_tmpPersonType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPersonType)
        }
        val _tmpNfcTagUid: String? = entity.nfcTagUid
        if (_tmpNfcTagUid == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNfcTagUid)
        }
        val _tmpPhone: String? = entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPhone)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEmail)
        }
        val _tmpPasswordHash: String? = entity.passwordHash
        if (_tmpPasswordHash == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPasswordHash)
        }
        val _tmp: String = patrolTypeConverters.fromAppUserRole(entity.role)
        statement.bindText(11, _tmp)
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindLong(13, entity.createdAtEpochMillis)
        statement.bindLong(14, entity.updatedAtEpochMillis)
        // Uses the same appUserId as position 2; an id that is not in the table makes the update
        // match no row.
        statement.bindLong(15, entity.appUserId)
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, transaction true) and returns the row
   * id that insertAndReturnId reports for the new row. A conflict under OR ABORT surfaces as an
   * exception from this call.
   */
  public override suspend fun insertUser(user: AppUserEntity): Long = performSuspending(db, false,
      true) { _connection ->
    val _result: Long = insertAdapter.insertAndReturnId(_connection, user)
    _result
  }

  /**
   * Runs as a write inside a transaction. The number of rows handle changed is not passed back,
   * since the method returns Unit.
   */
  public override suspend fun updateUser(user: AppUserEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    updateAdapter.handle(_connection, user)
  }

  /**
   * createFlow runs the query outside a transaction and runs it again whenever app_users is
   * reported changed, for example after insertUser, updateUser or deactivateActivePatrolUsers
   * commits. Rows are sorted by firstName, then lastName ascending. Among equal first names, a
   * NULL lastName sorts before any text.
   */
  public override fun observeActiveUsers(): Flow<List<AppUserEntity>> {
    val _sql: String = "SELECT * FROM app_users WHERE isActive = 1 ORDER BY firstName ASC, lastName ASC"
    return createFlow(db, false, arrayOf("app_users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once per run, before any row is stepped, so the
        // column order of SELECT * does not matter; a missing column throws before any row is
        // read.
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
        val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfNfcTagUid: Int = getColumnIndexOrThrow(_stmt, "nfcTagUid")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        // The list starts empty, so when there are no active users the Flow emits an empty list,
        // not null.
        val _result: MutableList<AppUserEntity> = mutableListOf()
        // Each step moves to the next row; false ends the loop after the last row.
        while (_stmt.step()) {
          val _item: AppUserEntity
          val _tmpServerUserId: String?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getText(_columnIndexOfServerUserId)
          }
          val _tmpAppUserId: Long
          _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          val _tmpFirstName: String
          // Fields that are non-null in the entity are read directly with getText, with no null
          // check.
          _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
          val _tmpLastName: String?
          if (_stmt.isNull(_columnIndexOfLastName)) {
            _tmpLastName = null
          } else {
            _tmpLastName = _stmt.getText(_columnIndexOfLastName)
          }
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfNfcTagUid)) {
            _tmpNfcTagUid = null
          } else {
            _tmpNfcTagUid = _stmt.getText(_columnIndexOfNfcTagUid)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpPasswordHash: String?
          if (_stmt.isNull(_columnIndexOfPasswordHash)) {
            _tmpPasswordHash = null
          } else {
            _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRole)
          val _tmpRole: AppUserRole
          // Turns the stored role text back into an AppUserRole through the shared converter.
          _tmpRole = patrolTypeConverters.toAppUserRole(_tmp)
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          // Any nonzero value counts as active: 1 or 2 gives true, and only 0 gives false.
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Arguments are positional and follow the same field order as the insert binding.
          _item =
              AppUserEntity(_tmpServerUserId,_tmpAppUserId,_tmpFirstName,_tmpLastName,_tmpCompany,_tmpPersonType,_tmpNfcTagUid,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row, active or not, in a read-only call without a transaction.
   */
  public override suspend fun getUserCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_users"
    // The arguments true and false mean read-only with no transaction, the same mode every
    // non-Flow query below uses.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY yields one row, so the 0 branch runs only if step returns no
        // row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a long in column 0 and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows with isActive = 1, regardless of role.
   */
  public override suspend fun getActiveUserCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_users WHERE isActive = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts active rows whose stored role text is exactly 'USER'.
   */
  public override suspend fun getActivePatrolUserCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_users WHERE role = 'USER' AND isActive = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts active rows whose stored role text is exactly 'ADMIN'.
   */
  public override suspend fun getActiveAdminCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_users WHERE role = 'ADMIN' AND isActive = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts active admins whose id differs from userId. Example: with active admins 3 and 7, userId
   * 3 gives 1. A userId that is not an active admin gives the same number as getActiveAdminCount.
   */
  public override suspend fun getActiveAdminCountExcept(userId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_users WHERE role = 'ADMIN' AND isActive = 1 AND appUserId != ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The single ? is position 1; _argIndex is never advanced because there is only one
        // argument.
        _stmt.bindLong(_argIndex, userId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the active admins as a list. There is no ORDER BY, so the rows come back in whatever
   * order SQLite returns them.
   */
  public override suspend fun getActiveAdmins(): List<AppUserEntity> {
    val _sql: String = "SELECT * FROM app_users WHERE role = 'ADMIN' AND isActive = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
        val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfNfcTagUid: Int = getColumnIndexOrThrow(_stmt, "nfcTagUid")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        // An empty list means there is no active admin row.
        val _result: MutableList<AppUserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUserEntity
          val _tmpServerUserId: String?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getText(_columnIndexOfServerUserId)
          }
          val _tmpAppUserId: Long
          _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          val _tmpFirstName: String
          _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
          val _tmpLastName: String?
          if (_stmt.isNull(_columnIndexOfLastName)) {
            _tmpLastName = null
          } else {
            _tmpLastName = _stmt.getText(_columnIndexOfLastName)
          }
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfNfcTagUid)) {
            _tmpNfcTagUid = null
          } else {
            _tmpNfcTagUid = _stmt.getText(_columnIndexOfNfcTagUid)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpPasswordHash: String?
          if (_stmt.isNull(_columnIndexOfPasswordHash)) {
            _tmpPasswordHash = null
          } else {
            _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRole)
          val _tmpRole: AppUserRole
          // Same role conversion as the other readers, so an admin row whose text the converter
          // rejects fails the whole call.
          _tmpRole = patrolTypeConverters.toAppUserRole(_tmp)
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              AppUserEntity(_tmpServerUserId,_tmpAppUserId,_tmpFirstName,_tmpLastName,_tmpCompany,_tmpPersonType,_tmpNfcTagUid,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row with role 'USER', sorted by firstName, then lastName. There is no isActive
   * filter, so inactive patrol users are included.
   */
  public override suspend fun getAllPatrolUsers(): List<AppUserEntity> {
    val _sql: String = "SELECT * FROM app_users WHERE role = 'USER' ORDER BY firstName ASC, lastName ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
        val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfNfcTagUid: Int = getColumnIndexOrThrow(_stmt, "nfcTagUid")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        // Unlike observeActiveUsers, this list can hold entities whose isActive is false.
        val _result: MutableList<AppUserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUserEntity
          val _tmpServerUserId: String?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getText(_columnIndexOfServerUserId)
          }
          val _tmpAppUserId: Long
          _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          val _tmpFirstName: String
          _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
          val _tmpLastName: String?
          if (_stmt.isNull(_columnIndexOfLastName)) {
            _tmpLastName = null
          } else {
            _tmpLastName = _stmt.getText(_columnIndexOfLastName)
          }
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfNfcTagUid)) {
            _tmpNfcTagUid = null
          } else {
            _tmpNfcTagUid = _stmt.getText(_columnIndexOfNfcTagUid)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpPasswordHash: String?
          if (_stmt.isNull(_columnIndexOfPasswordHash)) {
            _tmpPasswordHash = null
          } else {
            _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRole)
          val _tmpRole: AppUserRole
          // The role is converted even though the WHERE clause already fixed it to 'USER', so each
          // entity carries the enum value the converter gives for that text.
          _tmpRole = patrolTypeConverters.toAppUserRole(_tmp)
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              AppUserEntity(_tmpServerUserId,_tmpAppUserId,_tmpFirstName,_tmpLastName,_tmpCompany,_tmpPersonType,_tmpNfcTagUid,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one user by appUserId among active users only; an inactive id and a missing id both
   * give null.
   */
  public override suspend fun getUserById(userId: Long): AppUserEntity? {
    val _sql: String = "SELECT * FROM app_users WHERE appUserId = ? AND isActive = 1 LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The id is bound before the column lookups; binding does not depend on them.
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
        val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfNfcTagUid: Int = getColumnIndexOrThrow(_stmt, "nfcTagUid")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        // LIMIT 1 returns at most one row; when the first step finds none, the result stays null.
        val _result: AppUserEntity?
        if (_stmt.step()) {
          val _tmpServerUserId: String?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getText(_columnIndexOfServerUserId)
          }
          val _tmpAppUserId: Long
          _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          val _tmpFirstName: String
          _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
          val _tmpLastName: String?
          if (_stmt.isNull(_columnIndexOfLastName)) {
            _tmpLastName = null
          } else {
            _tmpLastName = _stmt.getText(_columnIndexOfLastName)
          }
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfNfcTagUid)) {
            _tmpNfcTagUid = null
          } else {
            _tmpNfcTagUid = _stmt.getText(_columnIndexOfNfcTagUid)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpPasswordHash: String?
          if (_stmt.isNull(_columnIndexOfPasswordHash)) {
            _tmpPasswordHash = null
          } else {
            _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRole)
          val _tmpRole: AppUserRole
          _tmpRole = patrolTypeConverters.toAppUserRole(_tmp)
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Built only when step found a row.
          _result =
              AppUserEntity(_tmpServerUserId,_tmpAppUserId,_tmpFirstName,_tmpLastName,_tmpCompany,_tmpPersonType,_tmpNfcTagUid,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the first active user whose stored tag, normalized in SQL, equals the argument exactly.
   */
  public override suspend fun getUserByNfcTagUid(normalizedTagUid: String): AppUserEntity? {
    // COALESCE first replaces a NULL tag so the string functions get a value. The three REPLACE
    // calls then remove colons, hyphens and spaces, and UPPER upper-cases the rest. The argument
    // is compared as given, so the caller must pass it already upper-case with no separators.
    // Example: a stored 04:a1-b2 c3 becomes 04A1B2C3, which matches 04A1B2C3 but not 04a1b2c3.
    // trimMargin strips the leading bars and indentation.
    val _sql: String = """
        |
        |        SELECT * FROM app_users
        |        WHERE isActive = 1
        |          AND UPPER(REPLACE(REPLACE(REPLACE(COALESCE(nfcTagUid, ''), ':', ''), '-', ''), ' ', '')) = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The argument is bound as text without change; this method does not normalize it.
        _stmt.bindText(_argIndex, normalizedTagUid)
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfAppUserId: Int = getColumnIndexOrThrow(_stmt, "appUserId")
        val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
        val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfPersonType: Int = getColumnIndexOrThrow(_stmt, "personType")
        val _columnIndexOfNfcTagUid: Int = getColumnIndexOrThrow(_stmt, "nfcTagUid")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        // Because of LIMIT 1, when two active users normalize to the same tag, only the first row
        // SQLite returns is used.
        val _result: AppUserEntity?
        if (_stmt.step()) {
          val _tmpServerUserId: String?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getText(_columnIndexOfServerUserId)
          }
          val _tmpAppUserId: Long
          _tmpAppUserId = _stmt.getLong(_columnIndexOfAppUserId)
          val _tmpFirstName: String
          _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
          val _tmpLastName: String?
          if (_stmt.isNull(_columnIndexOfLastName)) {
            _tmpLastName = null
          } else {
            _tmpLastName = _stmt.getText(_columnIndexOfLastName)
          }
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpPersonType: String?
          if (_stmt.isNull(_columnIndexOfPersonType)) {
            _tmpPersonType = null
          } else {
            _tmpPersonType = _stmt.getText(_columnIndexOfPersonType)
          }
          val _tmpNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfNfcTagUid)) {
            _tmpNfcTagUid = null
          } else {
            // The returned entity keeps the tag exactly as stored, with any separators or
            // lowercase letters, not the normalized form used for matching.
            _tmpNfcTagUid = _stmt.getText(_columnIndexOfNfcTagUid)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpPasswordHash: String?
          if (_stmt.isNull(_columnIndexOfPasswordHash)) {
            _tmpPasswordHash = null
          } else {
            _tmpPasswordHash = _stmt.getText(_columnIndexOfPasswordHash)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRole)
          val _tmpRole: AppUserRole
          _tmpRole = patrolTypeConverters.toAppUserRole(_tmp)
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              AppUserEntity(_tmpServerUserId,_tmpAppUserId,_tmpFirstName,_tmpLastName,_tmpCompany,_tmpPersonType,_tmpNfcTagUid,_tmpPhone,_tmpEmail,_tmpPasswordHash,_tmpRole,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * In one write transaction, marks every active 'USER' row inactive and sets its
   * updatedAtEpochMillis to the given time. Admin rows and rows that were already inactive keep
   * their old timestamp.
   */
  public override suspend fun deactivateActivePatrolUsers(updatedAtEpochMillis: Long): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE app_users SET isActive = 0, updatedAtEpochMillis = ? WHERE role = 'USER' AND isActive = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The given time is the only argument and fills the SET clause, not the WHERE clause.
      _stmt.bindLong(_argIndex, updatedAtEpochMillis)
      // A single step runs the UPDATE; neither its result nor the changed-row count is used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Exposes the converter classes this DAO expects the database to supply.
   */
  public companion object {
    /**
     * Returns an empty list; the only converter used here is the instance built in
     * patrolTypeConverters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
