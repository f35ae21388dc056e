package application.desktop.main.bootstrap

import application.core.system.linux.userFreedesktopDesktopBaseDir
import application.shared.desktop.platform.conveyorProperties
import application.shared.desktop.platform.isLinuxDebInstall

import io.github.oshai.kotlinlogging.KotlinLogging

import shared.system.files.withOwnerOnlyPermissions
import shared.system.install.isRunningFromDistributable
import shared.system.install.ownExecutable
import shared.system.process.systemCommandLineOutputOf

private val logger = KotlinLogging.logger { }

internal object LinuxBootstrap {

    /**
     * Run after the single instance lock was applied.
     */
    @JvmStatic
    fun afterSingleInstanceLock() {
        // Runs on every start, so the Exec and Icon paths follow wherever the executable currently
        // lives. Deb installs and non-distributable runs skip it.
        if (isRunningFromDistributable() && !isLinuxDebInstall()) {
            /**
             * Registers a Freedesktop desktop file in the user's menu and makes it the
             * default handler for 'app.flechette' URIs, so that the desktop routes
             * such URIs to this application.
             */

            val desktopFile = userFreedesktopDesktopBaseDir.resolve("Flechette.desktop")
            // Overwrites any earlier file. conveyorProperties must be non-null here, or this
            // throws. %U lets the desktop pass one or more URLs as arguments.
            desktopFile.writeText(
                """
                |[Desktop Entry]
                |Name=Flechette
                |Type=Application
                |Icon=${conveyorProperties!!.appDir.resolve("icon-1024.png").canonicalPath}
                |Exec=${ownExecutable.absolutePath} %U
                |Categories=Network;WebBrowser
                |MimeType=application/xhtml+xml;text/html;x-scheme-handler/http;x-scheme-handler/https;x-scheme-handler/app.flechette;
                |X-GNOME-UsesNotifications=true
                |
                """.trimMargin()
            )
            desktopFile.withOwnerOnlyPermissions(true)

            /**
             * --novendor: the desktop file name carries no vendor prefix.
             */
            systemCommandLineOutputOf("xdg-desktop-menu", "install", "--novendor", desktopFile.absolutePath) { }
            // Runs after the menu install. Only the app.flechette scheme is made the default; the
            // other MimeType entries are just declared. xdg-mime takes the desktop file id, not a path.
            systemCommandLineOutputOf("xdg-mime", "default", desktopFile.name, "x-scheme-handler/app.flechette") { }
            logger.debug { "Freedesktop application file '$desktopFile' installed in menu and handling 'app.flechette://'" }
        }
    }
}
