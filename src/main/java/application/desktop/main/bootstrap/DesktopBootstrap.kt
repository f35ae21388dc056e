package application.desktop.main.bootstrap

import application.deeplinks.AppLink
import application.presentation.IncomingUrl
import application.presentation.util.coroutines.NavFlowEmitter

import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

internal object DesktopBootstrap {

    /**
     * Early-bootstrap steps; must be run before the single instance lock is applied.
     */
    @JvmStatic
    fun beforeSingleInstanceLock(applicationVersion: String) {
        // Installed first so that failures in every later bootstrap step are reported.
        installCrashHandling(applicationVersion)
        if (currentDesktopOS.isWindows()) {
            // Loosens how the JDK quotes Windows command lines for launched processes; set early
            // so processes started later in startup see it.
            System.setProperty("jdk.lang.Process.allowAmbiguousCommands", "true")
        }
    }

    /**
     * Later-bootstrap steps; must be run after the single instance lock was applied.
     */
    @JvmStatic
    fun afterSingleInstanceLock(
        incomingUrlEmitter: NavFlowEmitter<IncomingUrl>,
        appLinkEmitter: NavFlowEmitter<AppLink>
    ) {
        // Exhaustive over DesktopOS. Only Mac takes the emitters, because URIs arrive there
        // through an in-process handler.
        when (currentDesktopOS) {
            DesktopOS.Linux -> LinuxBootstrap.afterSingleInstanceLock()
            DesktopOS.Mac -> MacBootstrap.afterSingleInstanceLock(incomingUrlEmitter, appLinkEmitter)
            DesktopOS.Windows -> WindowsBootstrap.afterSingleInstanceLock()
        }
    }
}
