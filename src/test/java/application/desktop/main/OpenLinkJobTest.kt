/*
 * Exercises the desktop path from an incoming URL to a chosen target. DesktopComponent opens the
 * matching window, OpenLinkComponent lists targets from a database and runs the one picked, and
 * SingleInstanceApp hands the arguments of a later launch to the first. The constructor sets a
 * temporary user.home and an unconfined Main dispatcher.
 */
package application.desktop.main

import application.core.database.sqldelight.ApplicationDatabaseFactory
import application.core.database.sqldelight.DesktopSqlDriverFactory
import application.core.i18n.I18N
import application.core.notifications.RealNotifications
import application.core.openlink.DesktopUrlOpenerFactory
import application.core.settings.UserSettingsRepository
import application.core.targets.LinkTarget
import application.core.targets.RealTargetsRepository
import application.deeplinks.AppLink
import application.deeplinks.UTM_EMPTY
import application.desktop.main.DesktopWindowId.MAIN
import application.desktop.main.DesktopWindowId.OPEN_LINK
import application.presentation.IncomingUrl
import application.presentation.openlink.OpenLinkComponent
import application.presentation.util.coroutines.NavFlow
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.decompose.childContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.motorro.keeplink.deeplink.DeepLink
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*
import okio.Path.Companion.toOkioPath
import org.codeartisans.singleinstanceapp.SingleInstanceApp
import org.newsclub.net.unix.AFUNIXServerSocket

@OptIn(ExperimentalCoroutinesApi::class)
class OpenLinkJobTest {
    /**
     * Each test instance gets its own temporary directory, and the init block then points
     * user.home at it.
     */
    private val tmp = Files.createTempDirectory("olj").toFile()

    init {
        System.setProperty("user.home", tmp.path)
        // Work that components dispatch to Main then runs at once, so state checks can follow
        // calls without waiting.
        Dispatchers.setMain(UnconfinedTestDispatcher())
    }

    @AfterTest
    fun tearDown() = Dispatchers.resetMain()

    private fun desktop(nav: NavFlow<IncomingUrl>, app: NavFlow<AppLink>, first: DesktopWindowId) = DesktopComponent(
        DefaultComponentContext(LifecycleRegistry()), I18N(UserSettingsRepository(PropertiesSettings(Properties()), "en")),
        RealNotifications(), nav, app, first,
    )

    /**
     * Polls every 20 ms for up to 10 seconds, then fails with "timed out"; it is used for work
     * that finishes on other threads or in child processes.
     */
    private fun await(ok: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!ok()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun startWithLinkOpensItWithPickedTarget() = runBlocking {
        val url = "https://example.org/a"
        val nav = NavFlow(IncomingUrl.external(url))
        val d = desktop(nav, NavFlow(null), OPEN_LINK)
        assertTrue(d.state.value.openLinkWindow.isOpen)
        assertFalse(d.state.value.mainWindow.isOpen)
        val db = ApplicationDatabaseFactory().createDatabase(DesktopSqlDriverFactory(File(tmp, "t.db").toOkioPath()).createDriver())
        val repo = RealTargetsRepository(db.targetsQueries)
        // Each command has sh write its $0, which is the URL, to a file named after the target, so
        // the test can tell which target ran.
        val targets = listOf("A", "B").map { LinkTarget(it, it, "/bin/sh -c \"echo \\\"\\\$0\\\" > $tmp/$it\" %u") }
        repo.replaceAll(targets)
        val root = DefaultComponentContext(LifecycleRegistry())
        // The close callback closes the open-link window, which the assertion after open relies
        // on.
        val c = OpenLinkComponent(root.childContext("open-link"), nav, repo, DesktopUrlOpenerFactory()) { d.closeWindow(OPEN_LINK) }
        await { c.state.value.targets == targets }
        assertEquals(IncomingUrl.external(url), c.state.value.url)
        c.open(targets[1])
        assertFalse(d.state.value.openLinkWindow.isOpen)
        // echo appends a newline, hence the expected text; the file for target A must never
        // appear.
        await { File(tmp, "B").run { exists() && readText() == "$url\n" } }
        assertFalse(File(tmp, "A").exists())
    }

    @Test
    fun incomingLinksRaiseTheirWindow() {
        val nav = NavFlow<IncomingUrl>(null)
        val app = NavFlow<AppLink>(null)
        val d = desktop(nav, app, MAIN)
        // Clears any earlier front request first, so a true result means this URI raised the
        // window again.
        fun raised(id: DesktopWindowId, uri: String): Boolean {
            d.clearFrontRequest(id)
            d.onIncomingUri(uri)
            val w = if (id == MAIN) d.state.value.mainWindow else d.state.value.openLinkWindow
            return w.isOpen && w.isToFrontRequested
        }
        val b = "https://example.org/b"
        repeat(2) { assertTrue(raised(OPEN_LINK, b)) }
        assertEquals(IncomingUrl.external(b), nav.value)
        assertTrue(raised(MAIN, AppLink.BUILDER.build(DeepLink(AppLink.Main.Onboarding(), UTM_EMPTY))))
        assertTrue(raised(OPEN_LINK, "app.flechette://open-link"))
        val loggedIn = AppLink.Auth.LoggedIn("c 1", "s&2")
        d.onIncomingUri(AppLink.BUILDER.build(DeepLink(loggedIn, UTM_EMPTY)))
        assertEquals(loggedIn, app.value)
        // An unknown app.flechette link is handed to the open-link window as an external URL.
        assertTrue(raised(OPEN_LINK, "app.flechette://nonsense"))
        assertEquals(IncomingUrl.external("app.flechette://nonsense"), nav.value)
    }

    @Test
    fun secondInstanceHandsArgsToFirst() {
        val path = tmp.toPath().resolve("run/instance.lock")
        Files.createDirectories(path.parent)
        // Binding and then closing leaves a socket file with no listener at the lock path.
        AFUNIXServerSocket.bindOn(path, false).close()
        assertTrue(Files.exists(path))
        val got = CopyOnWriteArrayList<List<String>>()
        var exits = 0
        // Each call creates a new instance that competes for the same lock path.
        fun app() = SingleInstanceApp(path, { got += it.toList() }, { exits++ }, Dispatchers.IO)
        app().lock(arrayOf())
        app().lock(arrayOf("https://example.org/b"))
        app().lock(arrayOf())
        // The later two launches each call the exit callback, and the first instance receives both
        // argument lists in order, the empty one included.
        assertEquals(2, exits)
        assertEquals(listOf(listOf("https://example.org/b"), listOf()), got)
    }
}
