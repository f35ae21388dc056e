/*
 * Launches the application's main class in a separate JVM with a fresh temporary home. It checks
 * the self-test output, the files made on first start, crash logging and the scheme handler
 * registration. It also checks, with two in-process starts, that onboarding runs once and that
 * settings persist.
 */
package application.desktop.main

import application.core.settings.UserSettingsRepository
import application.deeplinks.AppLink
import application.presentation.main.MainComponent
import application.presentation.util.coroutines.NavFlow
import application.shared.desktop.platform.ApplicationDirectories
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okio.Path.Companion.toOkioPath
import shared.system.settings.createDesktopSettings

class StartupTest {
    companion object {
        /**
         * Points user.home at a temporary directory before any test runs; each launched process
         * also gets its own home through -Duser.home.
         */
        init {
            System.setProperty("user.home", newHome().path)
        }

        private fun newHome() = createTempDirectory("flechette-test").toFile()
    }

    /**
     * A new home per test instance keeps the settings, database and log of each child apart.
     */
    private val home = newHome()
    private val out = File(home, "out")
    private val err = File(home, "err")
    private val log = File(home, ".local/state/flechette/logs/flechette.log")

    /**
     * Starts the JVM from the current java.home with the test classpath and sends stdout and
     * stderr to files; the version and tmpdir are passed as properties.
     */
    private fun launch(
        vararg args: String, tmp: File = File(home, "tmp"), env: Map<String, String> = emptyMap(), props: List<String> = emptyList(),
    ) =
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Dapp.version=1.0.0", "-Duser.home=$home", "-Djava.io.tmpdir=$tmp", *props.toTypedArray(),
            "-cp", System.getProperty("java.class.path"), "application.desktop.main.DesktopMainKt", *args,
        ).redirectOutput(out).redirectError(err).apply {
            // Desktop and XDG variables are removed so the child falls back to paths under the
            // given home, unless env sets them again.
            environment().run {
                listOf("DESKTOP_SESSION", "XDG_CONFIG_HOME", "XDG_DATA_HOME", "XDG_STATE_HOME", "XDG_CACHE_HOME")
                    .forEach { remove(it) }
                putAll(env)
            }
        }.start()

    private fun Process.exit(): Int {
        // Waits up to 90 seconds, so a self-test that is still running fails the test instead of
        // hanging it.
        assertTrue(waitFor(90, TimeUnit.SECONDS), "self-test still running")
        return exitValue()
    }

    /**
     * Polls every 200 ms for up to 40 seconds while the process lives, failing with the child's
     * stderr; the finally kills the long-running app in every case.
     */
    private fun Process.awaitThenKill(what: String, ok: () -> Boolean) = try {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(40)
        while (!ok()) {
            assertTrue(System.nanoTime() < end && isAlive, "$what\n${err.readText()}")
            Thread.sleep(200)
        }
    } finally {
        destroyForcibly().waitFor(10, TimeUnit.SECONDS)
    }

    private fun logText() = if (log.exists()) log.readText() else ""

    @Test
    fun selfTestPassesChecks() {
        assertEquals(0, launch("--self-test").exit(), err.readText())
        val text = out.readText()
        listOf(
            ">> JVM", ">> Skiko", ">> Application Directories", ">> Platform",
            "unix_socket = SUCCESS", "sqlite = SUCCESS", "skiko = SUCCESS", "system_notification = SKIPPED",
        ).forEach { assertTrue(it in text, "missing '$it' in\n$text") }
    }

    @Test
    fun selfTestFailsWithoutTemporaryDirectory() {
        val file = File(home, "file").apply { writeText("x") }
        // A tmpdir placed under a regular file cannot be created, so the sqlite check must fail
        // and the process must exit with 1.
        assertEquals(1, launch("--self-test", tmp = File(file, "tmp")).exit())
        val text = err.readText()
        assertTrue("Some check(s) failed" in text, text)
        assertTrue("Failure for 'sqlite'" in text, text)
    }

    @Test
    fun firstStartCreatesSettingsDatabaseAndLog() {
        val settings = File(home, ".config/flechette/settings.properties")
        val db = File(home, ".local/share/flechette/flechette.db")
        // The app keeps running after startup, so the test waits for the files and the log line
        // and then kills it.
        launch().awaitThenKill("no settings, database or startup log") {
            settings.exists() && db.exists() && "Startup of Flechette" in logText()
        }
    }

    @Test
    fun unwritableConfigurationIsLoggedAsCrash() {
        val file = File(home, "file").apply { writeText("x") }
        // A config home under a regular file makes writing settings.properties fail, and the log
        // must record this as a crash.
        launch(env = mapOf("XDG_CONFIG_HOME" to File(file, "config").path)).awaitThenKill("no crash logged") {
            logText().let { "Application crash" in it && "settings.properties" in it }
        }
    }

    @Test
    fun packagedStartMakesItsDesktopFileIdTheSchemeHandler() {
        val bin = File(home, "bin").apply { mkdirs() }
        val calls = File(home, "calls")
        listOf("xdg-desktop-menu", "xdg-mime").forEach {
            // Stub scripts for xdg-desktop-menu and xdg-mime come first on PATH and append each
            // call to a file instead of changing the desktop.
            File(bin, it).apply { writeText("#!/bin/sh\necho \"$it $*\" >> '$calls'\n") }.setExecutable(true)
        }
        launch(
            props = listOf("-Dapp.dir=$home/app", "-Dapp.repositoryUrl=file://$home/repo"),
            env = mapOf("PATH" to "$bin:${System.getenv("PATH")}"),
        ).awaitThenKill("xdg-mime not given the desktop file id") {
            calls.exists() && "xdg-mime default Flechette.desktop x-scheme-handler/app.flechette" in calls.readText()
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun onboardingOnlyOnFirstStartThenSettingsKept() {
        // Runs in-process with an unconfined Main so that component state updates are visible at
        // once.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            val root = home.toOkioPath()
            fun start(): Pair<UserSettingsRepository, MainComponent> {
                // Each start builds fresh objects over the same directories, so only what was
                // written to settings.properties carries over.
                val dirs = ApplicationDirectories(root / "c", root / "d", root / "l", root / "k", root / "t")
                val repo = UserSettingsRepository(createDesktopSettings(dirs, "settings"), "en")
                // Onboarding is requested only while the repository says it is not done.
                val nav = NavFlow<AppLink>(if (!repo.onboardingDone) AppLink.Main.Onboarding() else null)
                return repo to MainComponent(DefaultComponentContext(LifecycleRegistry()), nav, repo) {}
            }

            val first = start().second
            assertTrue(first.onboarding.value)
            first.setDesktopStartMinimized(true)
            first.finishOnboarding()
            assertFalse(first.onboarding.value)
            assertTrue(first.settings.value.desktopStartMinimized)

            val (repo, second) = start()
            assertTrue(repo.onboardingDone)
            assertFalse(second.onboarding.value)
            assertTrue(second.settings.value.desktopStartMinimized)
        } finally {
            Dispatchers.resetMain()
        }
    }
}
