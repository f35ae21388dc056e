/*
 * Classifies the host OS once, from the os.name property.
 */
package shared.system.os

enum class DesktopOS {
    Linux, Mac, Windows;

    fun isMac() = this == Mac
    fun isLinux() = this == Linux
    fun isWindows() = this == Windows
}

/**
 * Names that start with neither mac nor windows count as Linux.
 */
val currentDesktopOS: DesktopOS = System.getProperty("os.name").lowercase().let {
    when {
        it.startsWith("mac") -> DesktopOS.Mac
        it.startsWith("windows") -> DesktopOS.Windows
        else -> DesktopOS.Linux
    }
}
