/*
 * Turns a Ctrl+Q or Cmd+Q key release into an exit request by setting a shared boolean state that
 * composable code can observe.
 */
package application.desktop.main.windows

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CtrlQExitKeyHandler(private val exitRequestState: MutableState<Boolean>) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyUp matches, so holding the keys fires once, on release; Meta covers the macOS
        // command key.
        if ((event.isCtrlPressed || event.isMetaPressed) &&
            event.type == KeyEventType.KeyUp &&
            event.key == Key.Q
        ) {
            exitRequestState.value = true
            // True marks the event consumed; any other key returns false so it keeps propagating.
            return true
        }
        return false
    }
}
