/*
 * Bundles mail server host, port, login credentials and sender address as one value.
 */
package si.bellezo.patrola.report

data class DirectEmailConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val fromEmail: String
)
