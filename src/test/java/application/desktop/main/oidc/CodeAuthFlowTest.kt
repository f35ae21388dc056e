/*
 * Checks DesktopCodeAuthFlow. It opens the authorization URL with the stored link target and
 * completes with the code and state of the next LoggedIn link. It times out after five minutes,
 * and it fails when no target is stored.
 */
package application.desktop.main.oidc

import application.core.database.sqldelight.ApplicationDatabaseFactory
import application.core.database.sqldelight.DesktopSqlDriverFactory
import application.core.openlink.DesktopUrlOpenerFactory
import application.core.targets.LinkTarget
import application.core.targets.RealTargetsRepository
import application.deeplinks.AppLink
import application.presentation.util.coroutines.NavFlow
import io.ktor.http.Url
import java.io.File
import java.nio.file.Files
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*
import okio.Path.Companion.toPath
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.flows.AuthCodeResult
import org.publicvalue.multiplatform.oidc.types.AuthCodeRequest
import shared.oidc.OidcException

class CodeAuthFlowTest {
    companion object {
        /**
         * Points user.home at a temporary directory that both tests share.
         */
        private val dir = Files.createTempDirectory("auth").toFile().also { System.setProperty("user.home", it.path) }
    }

    private val out = File(dir, "opened")
    /**
     * A database file named with nanoTime gives each test instance its own empty targets table.
     */
    private val targets = RealTargetsRepository(ApplicationDatabaseFactory().createDatabase(
        DesktopSqlDriverFactory(dir.path.toPath() / "t${System.nanoTime()}.db").createDriver()).targetsQueries)
    private val links = NavFlow<AppLink>(null)
    private val flow = DesktopCodeAuthFlowFactory(targets, DesktopUrlOpenerFactory(), links.filterIsInstance(AppLink.Auth::class))
        .DesktopCodeAuthFlow(OpenIdConnectClient(), null)
    private val request = AuthCodeRequest(Url("https://id.example/auth?x=1"))

    @Test
    fun opensStoredTargetAndTakesNextLoggedInLinkOnce() = runTest {
        val script = File(dir, "rec.sh").apply {
            // The target writes its first argument to a temp file and then moves it, so the test
            // never reads a half-written file.
            writeText("#!/bin/sh\nprintf %s \"\$1\" > $out.tmp && mv $out.tmp $out\n")
            setExecutable(true)
        }
        targets.replaceAll(listOf(LinkTarget("rec", "Recorder", "$script %u")))
        // The flow runs on Default while this coroutine polls on IO for the opened URL.
        val result = async(Dispatchers.Default) { flow.getAuthorizationCode(request) }
        val opened = withContext(Dispatchers.IO) {
            withTimeout(10.seconds) { while (!out.exists()) delay(20) }
            out.readText()
        }
        assertEquals("https://id.example/auth?x=1", opened)
        links.emit(AppLink.Auth.LoggedIn("c1", "s1"))
        assertEquals(AuthCodeResult("c1", "s1"), result.await().getOrThrow())
        // Consuming the callback clears the link flow, so the same link cannot complete a later
        // request.
        assertNull(links.value)
        val start = currentTime
        // With no new link, the second request fails after exactly five minutes of virtual time.
        val again = flow.getAuthorizationCode(request).exceptionOrNull()
        assertIs<OidcException>(again)
        assertEquals("No auth callback in time", again.message)
        assertEquals(5.minutes.inWholeMilliseconds, currentTime - start)
    }

    @Test
    fun failsWithoutStoredTarget() = runTest {
        val e = flow.getAuthorizationCode(request).exceptionOrNull()
        assertIs<OidcException>(e)
        assertEquals("No browser available!", e.message)
    }
}
