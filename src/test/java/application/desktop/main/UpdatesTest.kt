/*
 * Checks DesktopUpdates against a fake SoftwareUpdateController, and checks that
 * monitorAvailableUpdates notifies, opens the download page and repeats hourly. The companion sets
 * user.home, app.dir and app.repositoryUrl to temporary directories, and the repository holds a
 * metadata.properties with version 1.1.0.
 */
package application.desktop.main

import application.core.i18n.I18N
import application.core.notifications.RealNotifications
import application.core.settings.UserSettingsRepository
import application.deeplinks.AppLink
import application.desktop.main.swing.runOnUiThread
import application.presentation.IncomingUrl
import application.presentation.util.coroutines.NavFlow
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.resume
import com.russhwolf.settings.PropertiesSettings
import dev.hydraulic.conveyor.control.SoftwareUpdateController
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Availability
import dev.hydraulic.conveyor.control.SoftwareUpdateController.UpdateCheckException
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Version
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*

@OptIn(ExperimentalCoroutinesApi::class)
class UpdatesTest {
    companion object {
        private fun tmp() = Files.createTempDirectory("upd").toFile()
        /**
         * These properties are set when the test class loads, before any component reads them; the
         * repository URL is stored without a trailing slash.
         */
        private val repo = tmp().let {
            System.setProperty("user.home", tmp().path)
            System.setProperty("app.dir", tmp().path)
            File(it, "metadata.properties").writeText("app.version=1.1.0\n")
            it.toPath().toUri().toString().trimEnd('/').also { url -> System.setProperty("app.repositoryUrl", url) }
        }
    }

    // A fake version ordered by n alone, whose revision is always 0.
    private class V(val n: Int) : Version {
        override fun getVersion() = "1.$n"
        override fun getRevision() = 0
        override fun compareTo(other: Version?) = n.compareTo((other as V).n)
    }

    // A fake controller: the current version is V(5), the remote version and UI availability can
    // be swapped, and UI triggers are counted.
    private class Ctl(var remote: () -> Version?, var ui: Availability) : SoftwareUpdateController {
        var triggered = 0
        override fun triggerUpdateCheckUI() { triggered++ }
        override fun getCurrentVersion() = V(5)
        override fun getCurrentVersionFromRepository() = remote()
        override fun canTriggerUpdateCheckUI() = ui
    }

    @AfterTest
    fun reset() = Dispatchers.resetMain()

    @Test
    fun monitorNotifiesAndOpensDownloadPageThenHourly() = runTest {
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        val lifecycle = LifecycleRegistry(Lifecycle.State.INITIALIZED).apply { resume() }
        val notifications = RealNotifications()
        val navFlow = NavFlow<IncomingUrl>(null)
        val settings = UserSettingsRepository(PropertiesSettings(Properties()), "en")
        val c = runOnUiThread {
            DesktopComponent(DefaultComponentContext(lifecycle), I18N(settings), notifications, navFlow,
                NavFlow<AppLink>(null), DesktopWindowId.MAIN)
        }
        val texts = mutableListOf<String>()
        // Collects notification texts on the test scheduler so that emissions are recorded as
        // virtual time advances.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            notifications.notifications.collect { texts += it.text }
        }
        val monitor = launch { monitorAvailableUpdates(c) }
        // The first check is expected at 30 seconds: nothing happens 1 ms before that, and 2 ms
        // later the notice and the download page appear.
        advanceTimeBy(30.seconds - 1.milliseconds)
        assertEquals(emptyList(), texts)
        assertNull(navFlow.value)
        assertFalse(c.state.value.openLinkWindow.isOpen)
        advanceTimeBy(2.milliseconds)
        assertEquals(listOf("Flechette 1.1.0 is available"), texts)
        assertEquals(IncomingUrl.internal("$repo/download.html"), navFlow.value)
        // The download page is sent to the open-link window as an internal URL, and the window is
        // raised.
        assertTrue(c.state.value.openLinkWindow.run { isOpen && isToFrontRequested })
        c.clearFrontRequest(DesktopWindowId.OPEN_LINK)
        // One hour later a second notice arrives and the window is raised again, although its
        // front request was cleared.
        advanceTimeBy(60.minutes)
        assertEquals(2, texts.size)
        assertTrue(c.state.value.openLinkWindow.isToFrontRequested)
        // Cancelling stops the repeating monitor so that runTest can finish.
        monitor.cancel()
    }

    @Test
    fun updateRules() {
        val ctl = Ctl({ V(6) }, Availability.AVAILABLE)
        val updates = DesktopUpdates(ctl)
        // A newer remote version (1.6 against the current 1.5) is reported, while equal, older,
        // missing or failing lookups give null.
        assertEquals("1.6", updates.queryAvailableUpdateVersion())
        for (r in listOf<() -> Version?>({ V(5) }, { V(4) }, { null }, { throw UpdateCheckException("down") })) {
            ctl.remote = r
            assertNull(updates.queryAvailableUpdateVersion())
        }
        // With AVAILABLE, starting the update triggers the controller UI; with
        // UNSUPPORTED_PACKAGE_TYPE it does nothing.
        assertTrue(updates.canTriggerUpdateUi)
        updates.startUpdateProcess()
        assertEquals(1, ctl.triggered)
        ctl.ui = Availability.UNSUPPORTED_PACKAGE_TYPE
        assertFalse(updates.canTriggerUpdateUi)
        updates.startUpdateProcess()
        assertEquals(1, ctl.triggered)
    }
}
