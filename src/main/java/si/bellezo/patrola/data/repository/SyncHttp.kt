package si.bellezo.patrola.data.repository

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val DEVICE_TOKEN_HEADER = "X-Patrola-Device-Token"

/**
 * The Sync API URL of path, e.g. " https://host/sync/ " and "/api/mobile/config" give
 * "https://host/sync/api/mobile/config"; null when the base is null, blank or not http(s).
 */
internal fun String?.toSyncEndpoint(path: String): String? {
    val base = this?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return null
    if (!base.startsWith("http://", ignoreCase = true) && !base.startsWith("https://", ignoreCase = true)) {
        return null
    }
    return "$base/${path.trimStart('/')}"
}

@JvmName("toSyncEndpointOf")
internal fun toSyncEndpoint(syncApiBaseUrl: String?, path: String): String? =
    syncApiBaseUrl.toSyncEndpoint(path)

/**
 * GET on the IO dispatcher; returns the response body. See [httpRequest] for failures.
 */
internal suspend fun httpGet(url: String, headers: Map<String, String> = emptyMap()): String =
    httpRequest("GET", url, null, headers)

/**
 * POST of a JSON body on the IO dispatcher; returns the response body. See [httpRequest].
 */
internal suspend fun httpPostJson(url: String, body: String, headers: Map<String, String> = emptyMap()): String =
    httpRequest("POST", url, body, headers)

/**
 * A 401 or 403 answer to a request that carried the device token means the web no longer knows
 * this phone: EnterpriseDeviceNotEnrolledException. Any other non-2xx answer throws IOException.
 */
private suspend fun httpRequest(
    method: String,
    url: String,
    body: String?,
    headers: Map<String, String>,
): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        if ((code == 401 || code == 403) && DEVICE_TOKEN_HEADER in headers) {
            throw EnterpriseDeviceNotEnrolledException("Device is no longer enrolled.")
        }
        if (code !in 200..299) throw IOException("Sync API request failed (HTTP $code).")
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
