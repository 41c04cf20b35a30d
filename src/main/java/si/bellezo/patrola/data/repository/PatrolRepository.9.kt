package si.bellezo.patrola.data.repository

import org.json.JSONObject

class PatrolRepository {
    companion object

    // Returns null when the Sync API URL is unusable or the request/response fails.
    suspend fun provisionEnterprisePhone(
        syncApiBaseUrl: String,
        provisioningCode: String,
        deviceId: String,
        displayName: String
    ): EnterprisePhoneProvisionResult? {
        val endpoint = toSyncEndpoint(
            syncApiBaseUrl = syncApiBaseUrl,
            path = "/api/phones/provision"
        ) ?: return null

        val body = JSONObject()
            .put("provisioningCode", provisioningCode.trim())
            .put("deviceId", deviceId.trim())
            .put("displayName", displayName.trim())
            .toString()

        // Any network, parse or missing-key exception becomes a null result instead of reaching
        // the caller.
        return runCatching {
            val payload = httpPostJson(url = endpoint, jsonBody = body)
            val json = JSONObject(payload)

            // isPrimaryForLocation is true when either isNfcSyncAble or isPrimaryForLocation is
            // true, and false when both are absent. A missing phoneId, companyId or syncToken
            // throws here, so the result is null.
            EnterprisePhoneProvisionResult(
                phoneId = json.getString("phoneId"),
                companyId = json.getString("companyId"),
                locationId = json.optString("locationId").cleanOptional(),
                patrolPersonnelId = json.optString("patrolPersonnelId").cleanOptional(),
                syncToken = json.getString("syncToken"),
                isPrimaryForLocation = json.optBoolean("isNfcSyncAble", false) ||
                    json.optBoolean("isPrimaryForLocation", false),
                raw = payload
            )
        }.getOrNull()
    }

    suspend fun fetchEnterpriseMobileConfig(
        syncApiBaseUrl: String,
        syncToken: String
    ): JSONObject {
        // Unlike provisioning, this throws on an unusable URL, and request or parse failures
        // propagate.
        val endpoint = toSyncEndpoint(
            syncApiBaseUrl = syncApiBaseUrl,
            path = "/api/mobile/config"
        ) ?: throw IllegalArgumentException("Invalid Sync API URL: $syncApiBaseUrl")

        val headers = mapOf(
            "X-Patrola-Device-Token" to syncToken.trim()
        )

        val payload = httpGet(url = endpoint, headers = headers)
        return JSONObject(payload)
    }
}
