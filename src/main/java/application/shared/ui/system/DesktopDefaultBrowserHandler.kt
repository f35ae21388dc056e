/*
 * Holds a browser name, the notifications service and i18n as public values, with no behavior of
 * its own.
 */
package application.shared.ui.system

import application.core.i18n.I18N
import application.core.notifications.RealNotifications

class DesktopDefaultBrowserHandler(
    val browserName: String,
    val notifications: RealNotifications,
    val i18n: I18N,
)
