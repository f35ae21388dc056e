package application.desktop.main.swing

import javax.swing.SwingUtilities

/**
 * Runs [block] on the AWT event thread, waits for it and returns its result (or throws its failure).
 */
fun <T> runOnUiThread(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}
