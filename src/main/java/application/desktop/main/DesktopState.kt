/*
 * Holds the window states of the main window and the open-link window.
 */
package application.desktop.main

data class DesktopState(
    val mainWindow: DesktopWindowState,
    val openLinkWindow: DesktopWindowState,
)
