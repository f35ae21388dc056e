/*
 * Declares an empty class with no state or behavior.
 */
package application.shared.ui.system

class DesktopLaunchOnStartupHandler
