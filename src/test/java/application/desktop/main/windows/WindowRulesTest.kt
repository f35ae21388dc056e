/*
 * Checks how DesktopComponent window state responds to requests and to the focus listener, and
 * checks dp pair settings, the Ctrl or Meta+Q exit handler and UserSettingsRepository persistence.
 * The tests share one in-memory Properties-backed settings object per instance.
 */
package application.desktop.main.windows

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.key.KeyEventType.Companion.KeyUp
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.WindowPosition
import application.core.i18n.I18N
import application.core.notifications.RealNotifications
import application.core.settings.UserSettingsRepository
import application.core.settings.UserSettingsState
import application.desktop.main.DesktopComponent
import application.desktop.main.DesktopWindowId.*
import application.presentation.util.coroutines.NavFlow
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.*
import com.russhwolf.settings.PropertiesSettings
import java.awt.*
import java.awt.event.WindowEvent
import java.nio.file.Files
import java.util.*
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*

@OptIn(ExperimentalCoroutinesApi::class, InternalComposeUiApi::class)
class WindowRulesTest {
    companion object {
        /**
         * Points user.home at a temporary directory before any test runs.
         */
        init { System.setProperty("user.home", Files.createTempDirectory("wr").toString()) }
    }

    private val props = Properties()
    private val s = PropertiesSettings(props)

    @Test
    fun windowStateFollowsRequestsAndFocus() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val life = LifecycleRegistry(Lifecycle.State.INITIALIZED).apply { resume() }
        try {
            val d = DesktopComponent(DefaultComponentContext(life), I18N(UserSettingsRepository(s, "en")),
                RealNotifications(), NavFlow(null), NavFlow(null), OPEN_LINK)
            // Reads the current main window state afresh on each call.
            fun w() = d.state.value.mainWindow
            assertTrue(d.state.value.openLinkWindow.isOpen)
            assertFalse(w().isOpen)
            d.openWindow(MAIN)
            var close = false
            // The lambda supplies the close-on-lost-focus choice and is read at each focus event,
            // so flipping close changes later behaviour.
            val l = DesktopWindowFocusListener(d, MAIN) { close }
            val e = WindowEvent(Frame(), WindowEvent.WINDOW_GAINED_FOCUS)
            // Gaining focus makes the opened main window visible.
            l.windowGainedFocus(e)
            assertTrue(w().isOpen && w().isVisible)
            d.closeWindow(MAIN)
            assertFalse(w().isOpen || w().isVisible)
            // A front request on a closed window reopens it.
            d.requestFront(MAIN)
            assertTrue(w().isOpen && w().isToFrontRequested)
            d.clearFrontRequest(MAIN)
            assertFalse(w().isToFrontRequested)
            d.requestMove(MAIN, WindowPosition(3.dp, 4.dp))
            assertEquals(WindowPosition(3.dp, 4.dp), w().moveRequest)
            l.windowGainedFocus(e)
            // While close is false, losing focus only hides the window and it stays open.
            l.windowLostFocus(e)
            assertTrue(w().isOpen && !w().isVisible)
            close = true
            // While close is true, losing focus closes the window.
            l.windowGainedFocus(e)
            l.windowLostFocus(e)
            assertFalse(w().isOpen || w().isVisible)
        } finally {
            life.destroy()
            Dispatchers.resetMain()
        }
    }

    @Test
    fun dpPairsRoundTripAndBadValuesKeepEarlierOnes() {
        // A German locale writes a decimal comma, so 120.5 checks that stored numbers do not
        // depend on the default locale.
        Locale.setDefault(Locale.GERMANY)
        assertNull(s.getDpPairOrNull("k"))
        s.setDpPair("k", 120.5.dp to 80.dp)
        assertEquals(120.5.dp to 80.dp, s.getDpPairOrNull("k"))
        // Storing null removes the pair.
        s.setDpPair("k", null)
        assertNull(s.getDpPairOrNull("k"))
        savePositionSetting(s, "w", WindowPosition(10.dp, 20.dp))
        saveSizeSetting(s, "w", DpSize(300.dp, 200.dp))
        // Negative or unspecified values are not saved, so the earlier position and size remain
        // under w.position and w.size.
        for (bad in listOf((-1).dp, Dp.Unspecified)) {
            savePositionSetting(s, "w", WindowPosition(bad, 5.dp))
            savePositionSetting(s, "w", WindowPosition(5.dp, bad))
            saveSizeSetting(s, "w", DpSize(bad, 5.dp))
            saveSizeSetting(s, "w", DpSize(5.dp, bad))
        }
        assertEquals(10.dp to 20.dp, s.getDpPairOrNull("w.position"))
        assertEquals(300.dp to 200.dp, s.getDpPairOrNull("w.size"))
    }

    @Test
    fun ctrlOrMetaQReleaseRequestsExit() {
        fun ev(key: Key, ctrl: Boolean = false, meta: Boolean = false, type: KeyEventType = KeyUp) =
            KeyEvent(key, type, isCtrlPressed = ctrl, isMetaPressed = meta)
        // Only a key-up Q with Ctrl or Meta requests exit; key-down, a bare Q or Ctrl+W leave the
        // flag false and return false.
        for ((e, exits) in listOf(
            ev(Key.Q, ctrl = true) to true, ev(Key.Q, meta = true) to true,
            ev(Key.Q, ctrl = true, type = KeyEventType.KeyDown) to false, ev(Key.Q) to false, ev(Key.W, ctrl = true) to false,
        )) {
            val exit = mutableStateOf(false)
            assertEquals(exits, CtrlQExitKeyHandler(exit)(e))
            assertEquals(exits, exit.value)
        }
    }

    @Test
    fun userSettingsFollowEveryFlagAndPersist() {
        val r = UserSettingsRepository(s, "en")
        // A new repository over the same settings must read back the same state, which shows that
        // each setter persisted.
        fun check() = assertEquals(UserSettingsRepository(s, "en").settings.value, r.settings.value)
        r.desktopDockedToTray = true; check()
        r.desktopMinimizeToTray = true; check()
        r.desktopCloseOnLostFocus = true; check()
        r.desktopStartMinimized = true; check()
        // All four desktop flags are now true, and the last field stays 1f.
        assertEquals(UserSettingsState(true, true, true, true, 1f), r.settings.value)
        r.onboardingDone = true
        assertTrue(UserSettingsRepository(s, "en").onboardingDone)
    }
}
