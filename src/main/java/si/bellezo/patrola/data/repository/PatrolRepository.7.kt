package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import org.json.JSONArray
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.HolidayCountryDao
import si.bellezo.patrola.data.local.HolidayCountryEntity
import si.bellezo.patrola.data.local.LoginLogDao
import si.bellezo.patrola.data.local.LoginLogEntity
import si.bellezo.patrola.data.local.PatrolaDatabase
import java.util.Locale

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val appSettingsDao: AppSettingsDao,
    private val holidayCountryDao: HolidayCountryDao,
    private val loginLogDao: LoginLogDao,
) {
    companion object

    // Only "Enterprise" is accepted; reports whether the stored mode already is Enterprise.
    suspend fun updateAppMode(appMode: String): Boolean {
        if (!appMode.equals("Enterprise", ignoreCase = true)) return false
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        return current.appMode == "Enterprise"
    }

    suspend fun updateAppTheme(appTheme: String): Boolean {
        // With no stored settings row, the defaults are used as the base.
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        appSettingsDao.upsertSettings(
            current.copy(
                appTheme = cleanAppTheme(appTheme),
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return true
    }

    suspend fun recordUserLogin(
        user: AppUserEntity,
        phoneIdentity: PhoneIdentity,
        loginMethod: String,
    ): Long {
        // The close and the insert commit together, so a failed insert never leaves this phone's
        // earlier logs closed without a new one.
        return database.withTransaction {
            // A blank login method falls back to the user's login value; both are trimmed and cut
            // to 160 characters.
            val cleanLogin = loginMethod.trim().ifBlank { user.loginValue.trim() }.take(160)
            loginLogDao.closeOpenLoginLogsForPhone(phoneIdentity.phoneId, System.currentTimeMillis())
            loginLogDao.insert(
                LoginLogEntity(
                    userId = user.id,
                    userName = user.name,
                    loginMethod = cleanLogin,
                    phoneId = phoneIdentity.phoneId.take(160),
                    enterpriseNo = phoneIdentity.enterpriseNo.take(120),
                    loginAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    suspend fun closeUserLogin(
        loginLogId: Long?,
        phoneIdentity: PhoneIdentity,
    ) {
        // In modes without login logs, nothing is closed and no sync is attempted.
        if (!loginLogsEnabled(cleanAppMode(phoneIdentity.appMode))) return
        val now = System.currentTimeMillis()
        // Without a known log id, every open log for this phone is closed.
        if (loginLogId != null) {
            loginLogDao.closeLoginLog(loginLogId = loginLogId, logoutAt = now)
        } else {
            loginLogDao.closeOpenLoginLogsForPhone(phoneId = phoneIdentity.phoneId, logoutAt = now)
        }
        syncEnterprisePatrolActivityIfConfigured()
    }

    suspend fun updateCountryCode(countryCode: String): Boolean {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        appSettingsDao.upsertSettings(
            current.copy(
                countryCode = cleanCountryCode(countryCode),
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return true
    }

    suspend fun syncHolidayCountries(): Boolean {
        val updatedAt = System.currentTimeMillis()
        // Any failure (network, JSON parsing, a missing key or the upsert) ends up as false;
        // nothing is written before the whole list is parsed.
        val synced = runCatching {
            val response = httpGet("https://date.nager.at/api/v3/AvailableCountries")
            val array = JSONArray(response)
            val countries = buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Locale.ROOT keeps the uppercased code the same whatever the device language
                    // is.
                    val countryCode = item.getString("countryCode").trim().uppercase(Locale.ROOT)
                    val name = holidayCountryDisplayName(
                        item.getString("countryCode").trim().uppercase(Locale.ROOT),
                        item.getString("name"),
                    )
                    add(HolidayCountryEntity(code = countryCode, name = name, updatedAt = updatedAt))
                }
            }
            holidayCountryDao.upsertCountries(filterEuropeanHolidayCountries(countries))
        }.isSuccess
        // Fall back to the built-in European list when the remote list can't be loaded.
        if (!synced) {
            // Still returns false even though the defaults are stored.
            holidayCountryDao.upsertCountries(defaultEuropeanHolidayCountries())
        }
        return synced
    }

}
