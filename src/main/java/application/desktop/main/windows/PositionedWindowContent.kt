/*
 * Renders one desktop window's content under a density override and turns three one-shot boolean
 * request states into window actions: minimize, close through the desktop component, and
 * application exit. Each request flag is reset to false in the same composition that acts on it,
 * so one write to it leads to one action. Focus tracking, bringing the window to front and saving
 * position and size to settings are composed on every pass, before the content.
 */
package application.desktop.main.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import application.core.settings.UserSettingsState
import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId
import application.desktop.main.DesktopWindowState
import application.shared.ui.LocalApplicationExit

import com.russhwolf.settings.Settings

import kotlinx.coroutines.yield

import shared.system.os.currentDesktopOS

// Window body: sets macOS title bar properties,
// provides LocalDensity scaled by the ui density setting,
// handles minimize, close and exit requests
internal class PositionedWindowContent(
    private val settingsState: State<UserSettingsState>,
    private val desktop: DesktopComponent,
    private val windowId: DesktopWindowId,
    private val closeOnLostFocus: () -> Boolean,
    private val desktopWindowState: DesktopWindowState,
    private val windowState: WindowState,
    private val settings: Settings,
    private val settingsPrefix: String,
    private val resizable: Boolean,
    private val repositionable: Boolean,
    private val content: @Composable FrameWindowScope.() -> Unit,
    private val startMinimized: Boolean,
    private val minimizeRequestState: MutableState<Boolean>,
    private val closeRequestState: MutableState<Boolean>,
    private val exitRequestState: MutableState<Boolean>,
) : @Composable (FrameWindowScope) -> Unit {

    @Composable
    override fun invoke(scope: FrameWindowScope) {
        // These client properties apply only on macOS; they let the content extend under a
        // transparent title bar.
        if (currentDesktopOS.isMac()) {
            with(scope.window.rootPane) {
                putClientProperty("apple.awt.fullWindowContent", true)
                putClientProperty("apple.awt.transparentTitleBar", true)
            }
        }
        // Platform density times systemSizeFactor times uiDensity; for example 2.0 * 1.0 * 1.25
        // gives 2.5, so every dp in the content renders 25% larger.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = LocalDensity.current.density * systemSizeFactor * settingsState.value.uiDensity
            )
        ) {
            scope.listenWindowFocusChanges(desktop, windowId, closeOnLostFocus)
            scope.bringWindowToFrontIfRequested(desktop, desktopWindowState)
            updateSettingsWithPositionAndSize(windowState, settings, settingsPrefix, resizable, repositionable)
            content(scope)

            // Keyed on Unit, so it runs once when first composed; yield suspends once, so the
            // minimize happens after the initial composition work rather than inside it.
            LaunchedEffect(Unit) {
                if (startMinimized) {
                    yield()
                    scope.window.isMinimized = true
                }
            }
            if (minimizeRequestState.value) {
                minimizeRequestState.value = false
                scope.window.isMinimized = true
            }
            if (closeRequestState.value) {
                closeRequestState.value = false
                desktop.closeWindow(desktopWindowState.id)
            }
            if (exitRequestState.value) {
                // exit the application once requested
                exitRequestState.value = false
                // The exit callback is read here during composition because composition locals
                // can't be read inside the effect's coroutine; exit() then runs from the launched
                // effect.
                val exit = LocalApplicationExit.current
                LaunchedEffect(Unit) {
                    exit()
                }
            }
        }
    }
}
