/*
 * Models the outcome of a check as success, failure holding its throwable, or a skip with a
 * reason.
 */
package application.desktop.main

sealed interface CheckResult {

    data object SUCCESS : CheckResult

    class FAILURE(val exception: Throwable) : CheckResult {
        override fun toString(): String {
            // A null message falls back to the exception's simple class name, e.g.
            // FAILURE(IOException).
            val message = exception.message ?: exception::class.simpleName
            return "FAILURE($message)"
        }
    }

    data class SKIPPED(val because: String) : CheckResult
}
