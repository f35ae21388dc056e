package application.desktop.main.tray

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.isTraySupported

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.net.URL

import javax.imageio.ImageIO

/**
 * Puts the tray icon up while composed, where a system tray exists; a left click calls [onClick].
 * The AWT icon is read from [iconPath]; [icon] is the same art as a painter.
 */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
@Composable
fun ApplicationScope.Tray(iconPath: () -> URL, icon: Painter, tooltip: String, onClick: () -> Unit) {
    if (!isTraySupported) return
    val currentOnClick by rememberUpdatedState(onClick)
    DisposableEffect(Unit) {
        val trayIcon = TrayIcon(ImageIO.read(iconPath()), tooltip).apply {
            isImageAutoSize = true
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.button == MouseEvent.BUTTON1) currentOnClick()
                }
            })
        }
        SystemTray.getSystemTray().add(trayIcon)
        onDispose { SystemTray.getSystemTray().remove(trayIcon) }
    }
}
