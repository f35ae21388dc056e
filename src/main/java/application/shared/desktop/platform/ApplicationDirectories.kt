/*
 * Works out once where the application keeps configuration, data, logs, cache and temporary files
 * on the current desktop OS, and tries to create each folder when the holder is built. On Linux
 * and Windows, environment variables pick the base folder, falling back to paths under the user's
 * home. On macOS the paths are fixed under ~/Library. Every OS shares one temporary folder under
 * java.io.tmpdir, named after the user.
 */
package application.shared.desktop.platform

import io.github.oshai.kotlinlogging.KotlinLogging

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

private val logger = KotlinLogging.logger { }

class ApplicationDirectories(
    val configurationDirectory: Path,
    val dataDirectory: Path,
    val logDirectory: Path,
    val cacheDirectory: Path,
    val temporaryDirectory: Path,
) {
    init {
        // A folder that can't be made fails later, where it is written, and reaches the crash dialog there.
        listOf(configurationDirectory, dataDirectory, logDirectory, cacheDirectory, temporaryDirectory)
            .forEach { runCatching { FileSystem.SYSTEM.createDirectories(it) } }
    }

    /**
     * Writes one info line per folder, in the same order as the constructor parameters.
     */
    fun logApplicationDirectories() {
        logger.info { "Configuration directory: $configurationDirectory" }
        logger.info { "Data directory: $dataDirectory" }
        logger.info { "Log directory: $logDirectory" }
        logger.info { "Cache directory: $cacheDirectory" }
        logger.info { "Temporary directory: $temporaryDirectory" }
    }
}

/**
 * default() is evaluated only when the variable is unset. For example, with XDG_CONFIG_HOME unset
 * and home /home/u, the result is /home/u/.config.
 */
private fun env(name: String, default: () -> String): Path = (System.getenv(name) ?: default()).toPath()

private val home: String = System.getProperty("user.home")

/**
 * Per OS: XDG folders on Linux, ~/Library on macOS, %APPDATA% and %LOCALAPPDATA% on Windows.
 */
val applicationDirectories: ApplicationDirectories = run {
    // With tmpdir /tmp and user name u, this is /tmp/flechette-u.
    val temporary = System.getProperty("java.io.tmpdir").toPath() / "flechette-${System.getProperty("user.name")}"
    // The when is used as a value with no else, so adding a DesktopOS value stops compiling here
    // until it gets a branch.
    when (currentDesktopOS) {
        // Logs sit under the XDG state home; with XDG_STATE_HOME unset and home /home/u they go to
        // /home/u/.local/state/flechette/logs.
        DesktopOS.Linux -> ApplicationDirectories(
            configurationDirectory = env("XDG_CONFIG_HOME") { "$home/.config" } / "flechette",
            dataDirectory = env("XDG_DATA_HOME") { "$home/.local/share" } / "flechette",
            logDirectory = env("XDG_STATE_HOME") { "$home/.local/state" } / "flechette" / "logs",
            cacheDirectory = env("XDG_CACHE_HOME") { "$home/.cache" } / "flechette",
            temporaryDirectory = temporary,
        )
        // Configuration and data share one folder here, while Linux and Windows keep them apart.
        DesktopOS.Mac -> ApplicationDirectories(
            configurationDirectory = "$home/Library/Application Support/Flechette".toPath(),
            dataDirectory = "$home/Library/Application Support/Flechette".toPath(),
            logDirectory = "$home/Library/Logs/Flechette".toPath(),
            cacheDirectory = "$home/Library/Caches/Flechette".toPath(),
            temporaryDirectory = temporary,
        )
        // Configuration follows APPDATA, while data, logs and cache are three sibling folders
        // under LOCALAPPDATA/Flechette.
        DesktopOS.Windows -> ApplicationDirectories(
            configurationDirectory = env("APPDATA") { "$home/AppData/Roaming" } / "Flechette",
            dataDirectory = env("LOCALAPPDATA") { "$home/AppData/Local" } / "Flechette" / "data",
            logDirectory = env("LOCALAPPDATA") { "$home/AppData/Local" } / "Flechette" / "logs",
            cacheDirectory = env("LOCALAPPDATA") { "$home/AppData/Local" } / "Flechette" / "cache",
            temporaryDirectory = temporary,
        )
    }
}
