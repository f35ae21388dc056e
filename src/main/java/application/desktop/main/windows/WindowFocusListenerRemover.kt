/*
 * Detaches the given focus listener from the window when its disposable effect leaves composition,
 * so listeners don't accumulate.
 */
package application.desktop.main.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class WindowFocusListenerRemover(
    private val scope: FrameWindowScope,
    private val listener: DesktopWindowFocusListener
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}
