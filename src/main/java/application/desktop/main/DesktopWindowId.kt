/*
 * Names each desktop window by a constant: the main window and the open-link window.
 */
package application.desktop.main

enum class DesktopWindowId { MAIN, OPEN_LINK }
