/*
 * Composes a desktop window whose position and size are restored from a Settings store under a
 * per-window key prefix, and turns close and Ctrl+Q input into request flags. PositionedWindow
 * restores bounds first, then hands the shared request flags to PositionedWindowContent and to the
 * Window callbacks. Bounds are stored as a string of two comma-separated Dp numbers, written by
 * setDpPair and read by getDpPairOrNull, and a stored pair of zeros counts as nothing stored. The
 * other helpers report focus changes to DesktopComponent and raise a window when its state asks
 * for it.
 */
package application.desktop.main.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId
import application.desktop.main.DesktopWindowState
import application.shared.generated.resources.Res
import application.shared.generated.resources.icon_vector
import application.shared.ui.LocalUserSettingsSubComponent
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.russhwolf.settings.Settings
import java.awt.Desktop
import java.awt.Frame
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.compose.resources.painterResource

@Composable
fun PositionedWindow(
    title: String,
    windowId: DesktopWindowId,
    windowState: WindowState = rememberWindowState(),
    desktop: DesktopComponent,
    desktopWindowState: DesktopWindowState,
    settings: Settings,
    settingsPrefix: String,
    decoration: WindowDecoration = WindowDecoration.SystemDefault,
    resizable: Boolean = decoration is WindowDecoration.SystemDefault,
    initialSize: DpSize,
    startMinimized: Boolean = false,
    repositionable: Boolean = decoration is WindowDecoration.SystemDefault,
    closeOnLostFocus: () -> Boolean = { false },
    defaultPosition: WindowPosition,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    val settingsState = LocalUserSettingsSubComponent.current.settings.subscribeAsState()

    // A minimized window is closed instead when it should live in the tray
    if (settingsState.value.desktopMinimizeToTray && windowState.isMinimized) {
        // Returning here skips the Window call, so the window leaves composition instead of
        // staying minimized.
        desktop.closeWindow(desktopWindowState.id)
        return
    }

    // Runs before Window is composed, so the window starts from the stored bounds rather than the
    // WindowState defaults.
    restorePositionFromSettings(windowState, settings, settingsPrefix, repositionable, defaultPosition)
    restoreSizeFromSettings(windowState, settings, settingsPrefix, resizable, initialSize)

    // The three flags are remembered so they survive recomposition, and the same instances are
    // shared by the close callback, the key handler and the window content.
    val minimizeRequestState = remember { mutableStateOf(false) }
    val closeRequestState = remember { mutableStateOf(false) }
    val exitRequestState = remember { mutableStateOf(false) }
    val windowContent = PositionedWindowContent(
        settingsState = settingsState,
        desktop = desktop,
        windowId = windowId,
        closeOnLostFocus = closeOnLostFocus,
        desktopWindowState = desktopWindowState,
        windowState = windowState,
        settings = settings,
        settingsPrefix = settingsPrefix,
        resizable = resizable,
        repositionable = repositionable,
        content = content,
        startMinimized = startMinimized,
        minimizeRequestState = minimizeRequestState,
        closeRequestState = closeRequestState,
        exitRequestState = exitRequestState,
    )

    Window(
        icon = painterResource(Res.drawable.icon_vector),
        onCloseRequest = remember {
            {
                // With tray support the close button only requests a minimize, and without it the
                // button requests a real close.
                if (isTraySupported) minimizeRequestState.value = true
                else closeRequestState.value = true
            }
        },
        state = windowState,
        title = title,
        decoration = decoration,
        resizable = resizable,
        onKeyEvent = remember { CtrlQExitKeyHandler(exitRequestState) },
        content = { windowContent(this) },
    )
}

@Composable
internal fun FrameWindowScope.listenWindowFocusChanges(
    desktop: DesktopComponent,
    windowId: DesktopWindowId,
    closeOnLostFocus: () -> Boolean,
) {
    // Keyed on Unit, so the listener is added once for this window, and the returned remover is
    // the effect's disposal result when the window leaves composition.
    DisposableEffect(Unit) {
        val windowFocusListener = DesktopWindowFocusListener(desktop, windowId, closeOnLostFocus)
        window.addWindowFocusListener(windowFocusListener)
        WindowFocusListenerRemover(this@listenWindowFocusChanges, windowFocusListener)
    }
}

@Composable
private fun restorePositionFromSettings(
    state: WindowState,
    settings: Settings,
    settingsPrefix: String,
    repositionable: Boolean,
    defaultPosition: WindowPosition,
) {
    // Read only when a key changes: the debounced save may not have stored a recent move yet.
    remember(state, settingsPrefix, repositionable, defaultPosition) {
        // Falls back to defaultPosition when the window is not repositionable, nothing is stored,
        // or the stored pair is zero, e.g. "120.0,80.0" gives WindowPosition(120.dp, 80.dp).
        val position = settings.getDpPairOrNull("$settingsPrefix.position")
        state.position = if (!repositionable || position == null || position.isZero()) defaultPosition
        else WindowPosition(position.first, position.second)
    }
}

@Composable
private fun restoreSizeFromSettings(
    state: WindowState,
    settings: Settings,
    settingsPrefix: String,
    resizable: Boolean,
    initialSize: DpSize,
) {
    remember(state, settingsPrefix, resizable, initialSize) {
        // A non-resizable window always gets initialSize, and a stored "0.0,0.0" also falls back
        // to initialSize.
        state.size = if (!resizable) initialSize
        else settings.getDpPairOrNull("$settingsPrefix.size")?.let { size ->
            if (size.isZero()) null else DpSize(size.first, size.second)
        } ?: initialSize
    }
}

internal fun Settings.getDpPairOrNull(key: String): Pair<Dp, Dp>? {
    // Only the first two comma parts are used, and a missing key gives null, while a value with
    // fewer than two parts or a non-number part throws instead.
    val split = this
        .getStringOrNull(key)
        ?.split(",")
        ?.map { Dp(it.toFloat()) } ?: return null

    return split[0] to split[1]
}

internal fun Settings.setDpPair(key: String, dpPair: Pair<Dp, Dp>?) {
    if (dpPair == null) {
        remove(key)
        return
    }
    // Locale.ROOT keeps a dot as the decimal separator, so the comma split still yields two
    // numbers, e.g. (120.26dp, 80dp) is stored as "120.3,80.0".
    putString(key, "%.1f,%.1f".format(Locale.ROOT, dpPair.first.value, dpPair.second.value))
}

private fun Pair<Dp, Dp>.isZero(): Boolean {
    // Both components must be exactly zero, so a window at x = 0 with y = 50 keeps its stored
    // position.
    return this.first.value == 0f && this.second.value == 0f
}

@Composable
internal fun updateSettingsWithPositionAndSize(
    state: WindowState,
    settings: Settings,
    settingsPrefix: String,
    resizable: Boolean,
    repositionable: Boolean,
) {
    // Keyed only on state, so repositionable and resizable are read when the effect starts, and a
    // later change to them does not restart the collectors.
    LaunchedEffect(state) {
        if (repositionable) {
            // The one-second debounce saves only a position that has stayed put for a second, so a
            // drag produces one write, not one per pixel.
            snapshotFlow { state.position }
                .debounce(1.seconds)
                .onEach { savePositionSetting(settings, settingsPrefix, it) }
                .launchIn(this)
        }
        if (resizable) {
            snapshotFlow { state.size }
                .debounce(1.seconds)
                .onEach { saveSizeSetting(settings, settingsPrefix, it) }
                .launchIn(this)
        }
    }
}

@Composable
internal fun FrameWindowScope.bringWindowToFrontIfRequested(
    desktop: DesktopComponent,
    desktopWindowState: DesktopWindowState
) {
    // Checked on each recomposition: openWindow runs every time while the flag is set, but the
    // effect below runs once until clearFrontRequest drops the flag and the branch leaves
    // composition.
    if (desktopWindowState.isToFrontRequested) {
        desktop.openWindow(desktopWindowState.id)
        LaunchedEffect(Unit) {
            window.isMinimized = false
            // Being always on top for a moment lifts the window above other windows, and the reset
            // after toFront drops it again. The order matters because toFront alone may not raise it.
            window.isAlwaysOnTop = true
            // Clears only the ICONIFIED bit, so other state bits such as maximized are kept.
            window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
            window.toFront()
            window.requestFocus()
            window.isAlwaysOnTop = false
            // requestForeground is called only where the platform reports support for it, because
            // AWT throws on unsupported actions.
            if (Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                Desktop.getDesktop().requestForeground(true)
            }
            // Cleared last, so the request stays pending until every raising step above has run.
            desktop.clearFrontRequest(desktopWindowState.id)
        }
    }
}
