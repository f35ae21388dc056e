/*
 * Shows the open-link view in a desktop window without system decoration, centred by default, with
 * its sizing and placement handed to PositionedWindow. The desktop component's state supplies this
 * window's own state, and the settings and a key prefix are passed along with it.
 */
package application.desktop.main.windows

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition

import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId
import application.presentation.openlink.OpenLinkComponent
import application.shared.ui.openlink.OpenLinkViewport
import application.shared.ui.util.compose.strings

import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.russhwolf.settings.Settings

@Composable
internal fun OpenLinkWindow(
    desktop: DesktopComponent,
    openLink: OpenLinkComponent,
    settings: Settings,
) {
    // Subscribing turns the component's state into Compose state, so a change to openLinkWindow
    // recomposes this window.
    val desktopState by desktop.state.subscribeAsState()
    PositionedWindow(
        title = strings.openLink.openLink,
        windowId = DesktopWindowId.OPEN_LINK,
        desktop = desktop,
        desktopWindowState = desktopState.openLinkWindow,
        settings = settings,
        settingsPrefix = "desktop.windows.open-link",
        decoration = WindowDecoration.Undecorated(0.dp),
        initialSize = openLinkWindowSize,
        defaultPosition = WindowPosition(Alignment.Center),
        content = {
            WindowDraggableArea {
                // Wrapping the viewport in WindowDraggableArea lets the user move the window by
                // dragging its content, since the undecorated window has no title bar to drag.
                OpenLinkViewport(openLink = openLink)
            }
        },
    )
}
