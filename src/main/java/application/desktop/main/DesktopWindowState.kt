/*
 * Immutable snapshot of one window's open and visible flags plus pending to-front and move
 * requests.
 */
package application.desktop.main

import androidx.compose.ui.window.WindowPosition

data class DesktopWindowState(
    val id: DesktopWindowId,
    val isOpen: Boolean,
    val isVisible: Boolean = false,
    val isToFrontRequested: Boolean = false,
    val moveRequest: WindowPosition? = null
)
