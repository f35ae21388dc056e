/*
 * Reads platform facts once at construction: the OS name, the host name from HOSTNAME or a
 * local-host lookup (else "unknown"), and the CPU architecture.
 */
package application.core.platform

import java.net.InetAddress

import shared.system.os.currentDesktopOS

class DesktopPlatform(val isDebug: Boolean, val version: String) {
    val name: String = currentDesktopOS.name
    val machineName: String = System.getenv("HOSTNAME")
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("unknown")
    val machineType: String = System.getProperty("os.arch")
}
