/*
 * Registers the running executable with Windows as a per-user web browser by writing keys under
 * HKEY_CURRENT_USER. It does this only when the distributable check passes and the
 * managed-installation check fails. It fills the StartMenuInternet client entry with its
 * Capabilities, a Software\Classes program class, a class for the app.flechette URL scheme, and
 * finally a RegisteredApplications value that points back at the Capabilities key. Every value is
 * written again on each call, so a repeated run overwrites with the same data.
 */
package application.desktop.main.bootstrap

import application.shared.desktop.platform.isManagedWindowsInstallation
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import io.github.oshai.kotlinlogging.KotlinLogging
import shared.system.install.isRunningFromDistributable
import shared.system.install.ownExecutable

internal object WindowsBootstrap {
    fun afterSingleInstanceLock() {
        // Wraps the JNA setter so each string write below only names the subkey, value name and
        // data under HKEY_CURRENT_USER; JNA throws Win32Exception on a failed write, and nothing
        // here catches it.
        fun regCurrentUser(keyPath: String, name: String, value: String) {
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, keyPath, name, value)
        }

        // When this condition fails, the method returns without touching the registry.
        if (isRunningFromDistributable() && !isManagedWindowsInstallation()) {
            val appName = "Flechette"
            // The path is wrapped in double quotes so that command lines stay one argument when
            // the install folder contains spaces.
            val quotedExe = "\"${ownExecutable.absolutePath}\""
            // The trailing ",0" picks icon index 0 inside the executable.
            val iconValue = "\"${ownExecutable.absolutePath}\",0"

            // Set up as default browser

            // StartMenuInternet
            val clientKey = "Software\\Clients\\StartMenuInternet\\$appName"
            // Each key is created before values go into it, and this order repeats for every key
            // below; registryCreateKey also opens a key that already exists.
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, clientKey)
            regCurrentUser(clientKey, "", appName)

            val clientOpenKey = "$clientKey\\shell\\open\\command"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, clientOpenKey)
            regCurrentUser(clientOpenKey, "", quotedExe)

            // Here the capabilities are defined
            val capabilitiesKey = "$clientKey\\Capabilities"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, capabilitiesKey)
            regCurrentUser(capabilitiesKey, "ApplicationName", "Flechette")
            regCurrentUser(capabilitiesKey, "ApplicationDescription", "Flechette")
            regCurrentUser(capabilitiesKey, "ApplicationIcon", iconValue)

            // This is used for search results in the start menu
            val capabilitiesStartKey = "$clientKey\\Capabilities\\StartMenu"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, capabilitiesStartKey)
            regCurrentUser(capabilitiesStartKey, "StartMenuInternet", appName)

            // This registers a few file type associations
            // And we add it to the capabilities as well
            val fileAssociationsKey = "$clientKey\\Capabilities\\FileAssociations"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, fileAssociationsKey)
            // Each extension is stored with a leading dot, for example "htm" becomes ".htm",
            // mapped to the program class name.
            listOf(
                "htm",
                "html",
                "shtml",
                "mhtml",
                "xhtml"
            ).forEach { regCurrentUser(fileAssociationsKey, ".$it", appName) }

            // We link all the protocols in capabilities as well
            val urlAssociationsKey = "$clientKey\\Capabilities\\UrlAssociations"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, urlAssociationsKey)
            // Each scheme, including the app's own app.flechette, maps to the same program class
            // that is registered under Software\Classes further down.
            listOf(
                "http",
                "https",
                "ftp",
                "app.flechette"
            ).forEach { regCurrentUser(urlAssociationsKey, it, appName) }

            val clientIconKey = "$clientKey\\DefaultIcon"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, clientIconKey)
            regCurrentUser(clientIconKey, "", iconValue)

            // Icon visibility state and the commands to change it
            val clientInstallInfoKey = "$clientKey\\InstallInfo"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, clientInstallInfoKey)
            // IconsVisible is the only DWORD value here; all the others are strings.
            Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, clientInstallInfoKey, "IconsVisible", 1)
            regCurrentUser(clientInstallInfoKey, "HideIconsCommand", "$quotedExe --hide-icons")
            regCurrentUser(clientInstallInfoKey, "ShowIconsCommand", "$quotedExe --show-icons")
            regCurrentUser(clientInstallInfoKey, "ReinstallIconsCommand", "$quotedExe --make-default-browser")

            // Here we register our browser as a class, we point it to the binary
            // and also do url protocol
            val browserClassKey = "Software\\Classes\\$appName"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, browserClassKey)
            regCurrentUser(browserClassKey, "", appName)
            regCurrentUser(browserClassKey, "FriendlyTypeName", "Flechette")

            val browserIconKey = "$browserClassKey\\DefaultIcon"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, browserIconKey)
            regCurrentUser(browserIconKey, "", iconValue)

            val browserOpenKey = "$browserClassKey\\shell\\open\\command"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, browserOpenKey)
            // Windows replaces "%1" with the file path or URL being opened, and it is quoted so
            // that paths with spaces arrive as a single argument.
            regCurrentUser(browserOpenKey, "", "$quotedExe \"%1\"")

            // Protocols
            val protocolClassKey = "Software\\Classes\\app.flechette"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, protocolClassKey)
            // An empty "URL Protocol" value is what marks this class as a URL scheme handler, so
            // links using app.flechette launch the executable through the open command below.
            regCurrentUser(protocolClassKey, "URL Protocol", "")
            regCurrentUser(protocolClassKey, "", "URL:app.flechette Protocol")

            val protocolIconKey = "$protocolClassKey\\DefaultIcon"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, protocolIconKey)
            regCurrentUser(protocolIconKey, "", iconValue)

            val protocolOpenKey = "$protocolClassKey\\shell\\open\\command"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, protocolOpenKey)
            regCurrentUser(protocolOpenKey, "", "$quotedExe \"%1\"")

            // Add to RegisteredApplications
            val registeredAppsKey = "Software\\RegisteredApplications"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, registeredAppsKey)

            // This is written last, after every key it refers to exists; the data is the
            // Capabilities path relative to HKEY_CURRENT_USER.
            regCurrentUser(
                registeredAppsKey,
                appName,
                "${clientKey}\\Capabilities"
            )

            logger.debug { "Registered as a Windows browser" }
        }
    }

}

private val logger = KotlinLogging.logger {}
