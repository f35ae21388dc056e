/*
 * Shows one notification per call through the platform's own mechanism: notify-send on Linux, an
 * AppleScript notification run by osascript on macOS, and a balloon from an extra tray icon on any
 * other OS. The work runs on the IO dispatcher. The icon file and the tray icon are created lazily
 * on first use, so each OS builds only what its branch reads.
 */
package application.shared.ui.notifications

import application.core.notifications.RealNotifications
import application.core.notifications.SystemNotification
import application.shared.desktop.platform.ApplicationDirectories

import java.awt.SystemTray
import java.awt.TrayIcon
import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path

import shared.system.os.currentDesktopOS
import shared.system.process.systemCommandLineOutputOf

/** Shows notifications with the desktop's own notification service; throws when that fails. */
class SystemNotificationHandler(
    private val applicationDirectories: ApplicationDirectories,
    private val notifications: RealNotifications,
) {
    /** icon_256.png copied once into the cache directory, for notify-send. */
    private val iconFile: Path by lazy {
        val file = applicationDirectories.cacheDirectory / ICON
        // The icon is written only when missing, so an existing file is reused as it is.
        if (!FileSystem.SYSTEM.exists(file)) {
            // The !! throws when icon_256.png is not on the class path; AppRoot's collector then
            // logs the failure.
            val bytes = javaClass.getResourceAsStream("/$ICON")!!.use { it.readBytes() }
            FileSystem.SYSTEM.write(file) { write(bytes) }
        }
        file
    }

    /** A second tray icon on Windows, only used to show balloon messages. */
    private val trayIcon: TrayIcon by lazy {
        TrayIcon(ImageIO.read(javaClass.getResource("/$ICON")), TITLE).apply {
            isImageAutoSize = true
            // The icon is added to the system tray on the first balloon, because displayMessage
            // needs an icon that is in the tray.
            SystemTray.getSystemTray().add(this)
        }
    }

    suspend fun handleNotification(notification: SystemNotification): Unit = withContext(Dispatchers.IO) {
        val text = notification.text
        when {
            currentDesktopOS.isLinux() ->
                systemCommandLineOutputOf("notify-send", "-a", TITLE, "-i", iconFile.toString(), TITLE, text) {}
            currentDesktopOS.isMac() -> {
                // Backslashes are escaped before quotes, so the backslashes added for quotes are
                // not doubled again; a backslash followed by a quote becomes three backslashes and
                // a quote.
                val quoted = text.replace("\\", "\\\\").replace("\"", "\\\"")
                systemCommandLineOutputOf("osascript", "-e", "display notification \"$quoted\" with title \"$TITLE\"") {}
            }
            else -> trayIcon.displayMessage(TITLE, text, TrayIcon.MessageType.NONE)
        }
    }

    private companion object {
        /**
         * Used both as the application name and as the title of every notification.
         */
        const val TITLE = "Flechette"
        const val ICON = "icon_256.png"
    }
}
