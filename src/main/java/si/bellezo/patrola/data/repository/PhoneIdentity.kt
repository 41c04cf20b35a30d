/*
 * Holds a phone's id, display name and app mode string together.
 */
package si.bellezo.patrola.data.repository

data class PhoneIdentity(val phoneId: String, val phoneName: String, val appMode: String)
