package application.shared.desktop.platform

import ch.qos.logback.core.PropertyDefinerBase

import java.io.File

/**
 * What a packaged start sets as `app.*` system properties; null when not started from a package.
 */
data class ConveyorProperties(val appDir: File, val appRepositoryUrl: String)

val conveyorProperties: ConveyorProperties? =
    System.getProperty("app.dir")?.let { dir ->
        System.getProperty("app.repositoryUrl")?.let { ConveyorProperties(File(dir), it) }
    }

/** Any start that is not from a package is a debug start. */
val isDesktopDebug: Boolean = conveyorProperties == null

fun isLinuxDebInstall(): Boolean =
    conveyorProperties?.appDir?.path?.let { it.startsWith("/usr/") || it.startsWith("/opt/") } == true

fun isManagedWindowsInstallation(): Boolean =
    conveyorProperties?.appDir?.path?.contains("\\WindowsApps\\") == true

/**
 * Hands the log directory to logback.xml.
 */
class LogDirectoryDefiner : PropertyDefinerBase() {
    override fun getPropertyValue(): String = applicationDirectories.logDirectory.toString()
}
