package si.bellezo.patrola.ui.patrol

/**
 * Numbers checkpoint scan requests. start() opens a new request and makes older ones stale,
 * cancel() closes the open one, and accept() takes a result of the open request once.
 */
class CheckpointScanGate {
    private var lastRequest = 0L

    var currentRequest = 0L
        private set

    fun start() {
        lastRequest++
        currentRequest = lastRequest
    }

    fun cancel() {
        currentRequest = 0L
    }

    fun isCurrent(requestId: Long): Boolean = requestId > 0L && requestId == currentRequest

    fun accept(requestId: Long): Boolean {
        if (!isCurrent(requestId)) return false
        currentRequest = 0L
        return true
    }
}
