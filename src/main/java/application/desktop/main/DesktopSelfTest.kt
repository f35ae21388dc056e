/*
 * Prints a console diagnostic of the desktop runtime: JVM system properties, Skiko render
 * settings, application directories and platform details. It then runs checks for Unix sockets,
 * SQLite, Skia raster drawing and system notifications. Each check helper catches its own errors
 * and returns its name paired with a CheckResult. The results are collected in order into a map,
 * printed, and used to pick the exit status: 1 if any check failed or an Exception escaped,
 * otherwise 0.
 */
package application.desktop.main

import androidx.compose.ui.window.isTraySupported

import application.core.database.sqldelight.DesktopSqlDriverFactory
import application.core.notifications.RealNotifications
import application.core.notifications.SystemNotification
import application.core.platform.DesktopPlatform
import application.shared.desktop.platform.isDesktopDebug
import application.shared.desktop.platform.applicationDirectories
import application.shared.ui.notifications.SystemNotificationHandler

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface
import org.jetbrains.skiko.SkikoProperties
import org.newsclub.net.unix.AFUNIXServerSocket
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress
import org.slf4j.LoggerFactory

import shared.system.os.currentDesktopOS
import shared.system.runtime.currentJvmArchitecture

fun desktopSelfTest(): Unit =
    try {
        // The cast yields null when the SLF4J binding is not logback, and then the level is left
        // unchanged; raising it to WARN keeps info and debug logging out of the report.
        val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as? Logger
        rootLogger?.level = Level.WARN

        val selfTestTitle = "Flechette $applicationVersion Self Test"

        println()
        printThickLine()
        println(selfTestTitle)
        printThickLine()

        printHeader(">> JVM")
        // jvm.arch is not a property the JVM sets itself; writing it here lets the loop below
        // print it with the others.
        System.setProperty("jvm.arch", currentJvmArchitecture.name)
        listOf(
            "os.name",
            "os.version",
            "os.arch",
            "jvm.arch",
            "java.version",
            "java.vendor",
            "java.vendor.version",
            "java.home",
            "java.library.path",
            "java.io.tmpdir",
            "file.encoding",
            "awt.toolkit.name",
            "user.home",
            "user.dir",
            "user.country",
            "user.language",
            "app.dir",
            "app.displayName",
            "app.version",
            "app.revision",
            "app.vendor",
            "app.repositoryUrl",
        ).apply {
            // The longest key, "java.vendor.version" at 19 characters, sets the width, so
            // "os.name" (7) gets 12 spaces of padding and every "=" lines up; properties that are
            // not set print as null.
            val maxLength = maxOf { it.length }
            forEach {
                println("${it.padStart(maxLength)} = ${System.getProperty(it)}")
            }
        }

        printHeader(">> Skiko")
        println("     renderApi = ${SkikoProperties.renderApi}")
        println("   gpuPriority = ${SkikoProperties.gpuPriority}")
        println("frameBuffering = ${SkikoProperties.frameBuffering}")
        println("  vsyncEnabled = ${SkikoProperties.vsyncEnabled}")
        println("   libraryPath = ${SkikoProperties.libraryPath}")
        println("      dataPath = ${SkikoProperties.dataPath}")

        printHeader(">> Application Directories")
        with(applicationDirectories) {
            println("configurationDirectory = $configurationDirectory")
            println("         dataDirectory = $dataDirectory")
            println("          logDirectory = $logDirectory")
            println("        cacheDirectory = $cacheDirectory")
            println("    temporaryDirectory = $temporaryDirectory")
        }

        printHeader(">> Platform")
        with(DesktopPlatform(isDesktopDebug, applicationVersion)) {
            println("           name = $name")
            println("    machineName = $machineName")
            println("    machineType = $machineType")
            println("        isDebug = $isDebug")
        }
        println("isTraySupported = $isTraySupported")

        printHeader(">> Checks")
        val checkResults = buildMap {
            // runBlocking is needed because the notification check suspends; checks run one after
            // another and buildMap keeps insertion order, so output follows this sequence.
            runBlocking {
                // On macOS the socket check is not run at all, so its key is absent from the
                // results rather than reported as skipped.
                if (!currentDesktopOS.isMac()) {
                    runUnixSocketCheck().let { (key, result) ->
                        put(key, result)
                    }
                }

                runSqliteCheck().let { (key, result) ->
                    put(key, result)
                }

                runSkikoCheck().let { (key, result) ->
                    put(key, result)
                }

                runSystemNotificationCheck().let { (key, result) ->
                    put(key, result)
                }
            }
        }
        checkResults.run {
            // maxOf throws on an empty map, but the three checks below the macOS branch are always
            // added, so there are at least three keys.
            val maxResultNameLength = keys.maxOf { it.length }
            forEach { name, result ->
                println("${name.padStart(maxResultNameLength)} = $result")
            }
        }

        println()
        printThickLine()
        // SKIPPED results do not count here; only FAILURE entries are listed on stderr with their
        // stack traces and lead to exit code 1.
        if (checkResults.any { (_, result) -> result is CheckResult.FAILURE }) {
            val failedChecks = checkResults.filter { it.value is CheckResult.FAILURE }
            System.err.println("Some check(s) failed: ${failedChecks.keys}")
            failedChecks.forEach { name, r ->
                val result = r as CheckResult.FAILURE
                System.err.println()
                System.err.println("Failure for '$name'")
                result.exception.printStackTrace(System.err)
            }
            printThickLine()
            exitProcess(1)
        } else exitProcess(0)
    } catch (e: Exception) {
        e.printStackTrace(System.err)
        exitProcess(1)
    }

/**
 * The header is set off by a blank line and framed with 64-character dash rules; the thick '='
 * rule frames the whole report.
 */
private fun printHeader(header: String) {
    println()
    printLine()
    println(header)
    printLine()
}

private fun printThickLine() {
    println("=".repeat(64))
}

private fun printLine() {
    println("-".repeat(64))
}

/**
 * The server socket binds to a file in the temporary directory, and a client connects and
 * immediately closes. The check then requires the socket file to exist. Any Throwable, including
 * the one thrown by require, becomes a FAILURE, and the file is deleted whether or not bind
 * succeeded.
 */
private fun runUnixSocketCheck(): Pair<String, CheckResult> {
    val socketFile = applicationDirectories.temporaryDirectory
        .resolve("unix_socket_self_test").toFile()

    val name = "unix_socket"
    return try {
        val address = AFUNIXSocketAddress.of(socketFile)
        AFUNIXServerSocket.newInstance().use { server ->
            server.bind(address)
            AFUNIXSocket.connectTo(address).use { }
            require(socketFile.exists())
        }
        Pair(name, CheckResult.SUCCESS)
    } catch (ex: Throwable) {
        Pair(name, CheckResult.FAILURE(ex))
    } finally {
        socketFile.delete()
    }
}

/**
 * The inner finally stops the driver even if the query throws. The outer finally then removes the
 * database file on both success and failure.
 */
private fun runSqliteCheck(): Pair<String, CheckResult> {
    val dbFile = applicationDirectories.temporaryDirectory
        .resolve("sqlite_self_test")
    val name = "sqlite"
    return try {
        val driverFactory = DesktopSqlDriverFactory(dbFile)
        val driver = driverFactory.createDriver()
        try {
            // The null identifier and zero parameters run the statement without a cache key or
            // bound arguments; success only shows that a connection can execute SQL.
            driver.execute(null, "SELECT 1;", 0)
        } finally {
            driverFactory.stopDriver(driver)
        }
        Pair(name, CheckResult.SUCCESS)
    } catch (ex: Throwable) {
        Pair(name, CheckResult.FAILURE(ex))
    } finally {
        dbFile.toFile().delete()
    }
}

/**
 * The snapshot is taken but its pixels are never inspected, so success means the native Skia
 * library loaded and drew on a 100×100 offscreen surface without throwing.
 */
private fun runSkikoCheck(): Pair<String, CheckResult> {
    val name = "skiko"
    return try {
        Surface.makeRasterN32Premul(100, 100).run {
            // Opaque red (ARGB 0xFFFF0000)
            canvas.drawCircle(50f, 50f, 30f, Paint().apply { color = 0xFFFF0000.toInt() })
            makeImageSnapshot()
        }
        Pair(name, CheckResult.SUCCESS)
    } catch (ex: Throwable) {
        Pair(name, CheckResult.FAILURE(ex))
    }
}

private suspend fun runSystemNotificationCheck(): Pair<String, CheckResult> {
    val name = "system_notification"
    return try {
        // On Linux, a missing or blank DESKTOP_SESSION yields SKIPPED with a reason instead of a
        // notification attempt; on other systems the variable is not consulted.
        if (currentDesktopOS.isLinux()) {
            val desktopSession = System.getenv("DESKTOP_SESSION")
            if ((desktopSession == null) || desktopSession.isBlank()) {
                return Pair(name, CheckResult.SKIPPED("No DESKTOP_SESSION"))
            }
        }

        val notificationHandler = SystemNotificationHandler(applicationDirectories, RealNotifications())
        val notification = SystemNotification("System Notifications Self Test")

        // SUCCESS only means handleNotification returned without throwing; whether the
        // notification was shown is not verified.
        notificationHandler.handleNotification(notification)
        Pair(name, CheckResult.SUCCESS)
    } catch (ex: Throwable) {
        Pair(name, CheckResult.FAILURE(ex))
    }
}
