/*
 * Shows the main desktop window in one of two modes, chosen by the user's docked-to-tray setting.
 * It subscribes to the desktop component's state and the user settings. From them it derives a
 * settings key prefix, an initial size and a default position, all recomputed when either source
 * changes. These values go to `PositionedWindow`, which hosts `MainViewport` for the main
 * component.
 */
package application.desktop.main.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.russhwolf.settings.Settings
import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId
import application.presentation.main.MainComponent
import application.shared.ui.LocalUserSettingsSubComponent
import application.shared.ui.main.MainViewport
import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

// Corner where the docked main window appears by default on each OS.
private val defaultDockedWindowPosition = when (currentDesktopOS) {
  DesktopOS.Mac -> WindowPosition(
    alignment = Alignment.TopEnd,
  )

  DesktopOS.Linux, DesktopOS.Windows -> WindowPosition(
    alignment = Alignment.BottomEnd,
  )
}

@Composable
public fun MainWindow(
  windowState: WindowState,
  desktop: DesktopComponent,
  main: MainComponent,
  settings: Settings,
) {
  val desktopState = desktop.state.subscribeAsState()

  // `userSettings` is read directly for the start-minimized and close-on-lost-focus values, while
  // `userSettingsState` drives the derived values below.
  val userSettings = LocalUserSettingsSubComponent.current.settings
  val userSettingsState = userSettings.subscribeAsState()
  // Each mode gets its own key prefix in `settings`, so values stored for docked and floating
  // windows are kept apart.
  val settingsPrefix = remember(userSettingsState) {
    derivedStateOf {
      if (userSettingsState.value.desktopDockedToTray) {
        "desktop.windows.main.docked"
      } else {
        "desktop.windows.main.floating"
      }
    }
  }
  val initialSize = remember(userSettingsState) {
    derivedStateOf {
      if (userSettingsState.value.desktopDockedToTray) {
        dockedMainWindowSize
      } else {
        floatingMainWindowSize
      }
    }
  }
  // Only docked mode uses the desktop's pending `moveRequest`. For example, with no request on
  // Linux the window goes to the bottom-right corner, while floating mode always centers and
  // ignores any request.
  val defaultPosition = remember(userSettingsState, desktopState) {
    derivedStateOf {
      if (!userSettingsState.value.desktopDockedToTray) {
        WindowPosition(Alignment.Center)
      } else {
        desktopState.value.mainWindow.moveRequest
          ?: defaultDockedWindowPosition
      }
    }
  }

  // The two branches differ only in decoration. Because they are separate call sites, toggling the
  // setting drops one `PositionedWindow` and composes the other from scratch.
  if (userSettingsState.value.desktopDockedToTray) {
    // `closeOnLostFocus` is a lambda that reads the setting each time it is called, so later
    // changes take effect without rebuilding the window.
    PositionedWindow(
      title = "Flechette",
      windowId = DesktopWindowId.MAIN,
      windowState = windowState,
      desktop = desktop,
      desktopWindowState = desktopState.value.mainWindow,
      settings = settings,
      settingsPrefix = settingsPrefix.value,
      decoration = WindowDecoration.Undecorated(0.dp),
      initialSize = initialSize.value,
      startMinimized = userSettings.value.desktopStartMinimized,
      closeOnLostFocus = remember(userSettings) { { userSettings.value.desktopCloseOnLostFocus } },
      defaultPosition = defaultPosition.value,
    ) {
      MainViewport(main)
    }
  } else {
    PositionedWindow(
      title = "Flechette",
      windowId = DesktopWindowId.MAIN,
      windowState = windowState,
      desktop = desktop,
      desktopWindowState = desktopState.value.mainWindow,
      settings = settings,
      settingsPrefix = settingsPrefix.value,
      decoration = WindowDecoration.SystemDefault,
      initialSize = initialSize.value,
      startMinimized = userSettings.value.desktopStartMinimized,
      closeOnLostFocus = remember(userSettings) { { userSettings.value.desktopCloseOnLostFocus } },
      defaultPosition = defaultPosition.value,
    ) {
      MainViewport(main)
    }
  }
}
