package application.desktop.main.bootstrap

import io.github.oshai.kotlinlogging.KotlinLogging
import io.sentry.kotlin.multiplatform.Sentry

import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

private val logger = KotlinLogging.logger { }

/*
 * Sentry crash handling, with a DSN per OS and every event tagged with the OS name.
 */
internal fun installCrashHandling(applicationVersion: String) {
    // Sentry refuses a DSN placeholder of a build without crash reporting: startup goes on without it
    try { Sentry.init { options ->
        options.debug = false

        // Each OS reports to its own DSN.
        options.dsn = when (currentDesktopOS) {
            DesktopOS.Linux -> "<SENTRY_DSN_LINUX>"
            DesktopOS.Mac -> "<SENTRY_DSN_MAC>"
            DesktopOS.Windows -> "<SENTRY_DSN_WINDOWS>"
        }

        // Events are grouped by application version.
        options.release = applicationVersion

        // Returns the same event with the tag added, so no event is dropped.
        options.beforeSend = { event ->
            event.apply {
                tags["os.name"] = currentDesktopOS.name
            }
        }
    } } catch (e: IllegalArgumentException) {
        logger.warn { "Crash reporting is off: ${e.message}" }
        return
    }
    logger.trace { "Crash handling installed" }
}
