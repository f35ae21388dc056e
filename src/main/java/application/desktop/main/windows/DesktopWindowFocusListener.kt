/*
 * Forwards one window's AWT focus gain and loss to the desktop component under its id, and closes
 * that window on focus loss when the predicate allows.
 */
package application.desktop.main.windows

import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

internal class DesktopWindowFocusListener(
    private val desktop: DesktopComponent,
    private val windowId: DesktopWindowId,
    private val closeOnLostFocus: () -> Boolean
) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        desktop.onWindowGainedFocus(windowId)
    }

    override fun windowLostFocus(e: WindowEvent) {
        desktop.onWindowLostFocus(windowId)
        // The predicate is evaluated at each loss, so its current answer decides.
        if (closeOnLostFocus()) {
            desktop.closeWindow(windowId)
        }
    }
}
