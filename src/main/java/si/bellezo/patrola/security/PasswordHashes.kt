package si.bellezo.patrola.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Password hashes of users and of the admin settings password.
 *
 * Current format: "pbkdf2-sha1$<iterations>$<salt hex>$<hash hex>" (PBKDF2WithHmacSHA1, the PBKDF2
 * every supported Android version has; 16-byte random salt, 20-byte hash, lower-case hex). The
 * Sync API sends users' mobilePasswordHash in this format. Older rows (and MIGRATION_2_3's default
 * admin password) hold the unsalted upper-case hex SHA-256 of the password: it still verifies, and
 * needsUpgrade asks the caller to replace it after a successful sign-in.
 */
object PasswordHashes {
    private const val PREFIX = "pbkdf2-sha1"
    private const val ITERATIONS = 100_000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 160

    fun hash(password: String): String {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        return listOf(PREFIX, ITERATIONS.toString(), salt.toHex(), pbkdf2(password, salt, ITERATIONS, HASH_BITS).toHex())
            .joinToString("$")
    }

    fun verify(password: String, storedHash: String): Boolean {
        val parts = storedHash.trim().split('$')
        if (parts.size == 4 && parts[0] == PREFIX) {
            val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
            val salt = parts[2].hexToBytesOrNull()?.takeIf { it.isNotEmpty() } ?: return false
            val expected = parts[3].hexToBytesOrNull()?.takeIf { it.isNotEmpty() } ?: return false
            return MessageDigest.isEqual(pbkdf2(password, salt, iterations, expected.size * 8), expected)
        }
        val legacy = MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
        return MessageDigest.isEqual(legacy.toHex().toByteArray(), storedHash.trim().lowercase().toByteArray())
    }

    fun needsUpgrade(storedHash: String): Boolean = !storedHash.trim().startsWith("$PREFIX$")

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int, bits: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, bits))
            .encoded

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.hexToBytesOrNull(): ByteArray? {
        if (length % 2 != 0) return null
        return ByteArray(length / 2) { index ->
            substring(index * 2, index * 2 + 2).toIntOrNull(16)?.toByte() ?: return null
        }
    }
}
