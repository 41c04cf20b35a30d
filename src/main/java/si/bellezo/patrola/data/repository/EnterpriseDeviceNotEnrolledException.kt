/*
 * Thrown when an operation needs an enrolled enterprise device; it is an IllegalStateException.
 */
package si.bellezo.patrola.data.repository

class EnterpriseDeviceNotEnrolledException(message: String) : IllegalStateException(message)
