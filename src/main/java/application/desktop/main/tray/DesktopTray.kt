/*
 * Shows the app's system tray icon and uses a click on it to show or hide the main window. When
 * the tray-docking setting is on, the click first moves the window next to the icon. The desktop
 * component's state and the user settings are read as Compose state, so the click handler and the
 * effect below see current values. A separate effect passes the main window's pending move request
 * back to the component whenever the docking setting or that request changes.
 */
package application.desktop.main.tray

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId
import application.desktop.main.windows.dockedMainWindowSize
import application.shared.generated.resources.Res
import application.shared.generated.resources.icon_vector
import application.shared.ui.LocalUserSettingsSubComponent
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.MouseInfo
import org.jetbrains.compose.resources.painterResource

private val logger: KLogger = KotlinLogging.logger {}

@Composable
fun ApplicationScope.DesktopTray(
    desktop: DesktopComponent,
    mainWindowState: WindowState
) {
    // Subscribing turns the component state into Compose state, so the tray recomposes and the
    // click lambda reads the latest window flags.
    val desktopState by desktop.state.subscribeAsState()
    val userSettingsSubComponent = LocalUserSettingsSubComponent.current
    val settingsState by userSettingsSubComponent.settings.subscribeAsState()

    val icon = painterResource(Res.drawable.icon_vector)
    Tray(
        iconPath = { ClassLoader.getSystemResource("icon_256.png")!! },
        icon =  icon,
        tooltip = "Flechette",
        onClick =  {
            if (settingsState.desktopDockedToTray) {
                // When docked to the tray, the main window is moved next to the icon before the
                // visibility toggle runs.
                // The pointer sits on the tray icon during the click, so its location serves as
                // the icon position.
                val iconPos = MouseInfo.getPointerInfo().location
                desktop.requestMove(
                    DesktopWindowId.MAIN,
                    calculateDockedWindowPosition(iconPos, dockedMainWindowSize)
                )
            }

            // Toggle: hide a visible main window, otherwise restore it and bring it to front
            if (desktopState.mainWindow.isOpen && !mainWindowState.isMinimized) {
                // Reached only when the window is open and not minimized: a visible window is
                // hidden, and a hidden one is brought forward.
                if (desktopState.mainWindow.isVisible) {
                    desktop.closeWindow(DesktopWindowId.MAIN)
                } else {
                    mainWindowState.isMinimized = false
                    desktop.requestFront(DesktopWindowId.MAIN)
                }
            } else {
                // Clearing the flag on the shared WindowState restores a minimized window before
                // the front request.
                mainWindowState.isMinimized = false
                desktop.requestFront(DesktopWindowId.MAIN)
            }
        },
    )

    // Reading these into locals makes them the effect's keys, so the effect restarts when the
    // docking setting flips or the move request changes.
    val desktopDockedToTray = settingsState.desktopDockedToTray
    val moveRequest = desktopState.mainWindow.moveRequest
    LaunchedEffect(
        desktopDockedToTray,
        moveRequest
    ) {
        // A null request does nothing; otherwise the position is passed back to the component as a
        // move request.
        desktopState.mainWindow.moveRequest?.let { newPosition ->
            logger.debug { "moveMainWindowRequestState = $newPosition" }
            desktop.requestMove(DesktopWindowId.MAIN, newPosition)
        }
    }
}
