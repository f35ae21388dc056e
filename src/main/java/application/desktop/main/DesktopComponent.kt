/*
 * Keeps the open, visible, front and move flags of the main and open-link windows in one
 * observable value and changes them on incoming links, app links and found updates. The init block
 * collects both NavFlows: plain URLs go to onIncomingUrl and app links go to routeAppLink. It also
 * starts the update loop, which calls handleAvailableUpdate.
 */
package application.desktop.main

import androidx.compose.ui.window.WindowPosition

import application.core.i18n.I18N
import application.core.notifications.RealNotifications
import application.core.notifications.SystemNotification
import application.deeplinks.AppLink
import application.presentation.IncomingUrl
import application.presentation.util.coroutines.NavFlow

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.decompose.value.Value
import com.arkivanov.decompose.value.update
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The state of the two windows, and what moves it: incoming links, app links and available updates.
 */
class DesktopComponent(
    componentContext: ComponentContext,
    private val i18n: I18N,
    private val notifications: RealNotifications,
    navFlow: NavFlow<IncomingUrl>,
    startupNavFlow: NavFlow<AppLink>,
    initialStartupWindow: DesktopWindowId,
) : ComponentContext by componentContext {

    val incomingUrlFlow = navFlow
    val appLinkFlow = startupNavFlow
    val updates = DesktopUpdates()
    /**
     * Holds the current wait before the next update check; monitorAvailableUpdates replaces it at
     * each wait, and cancelling it ends that wait early so the check runs at once.
     */
    var checkDelayJob: Job? = null

    /**
     * Exactly one window starts open: with initialStartupWindow OPEN_LINK, mainWindow gets isOpen
     * false and openLinkWindow gets isOpen true.
     */
    private val mutableState = MutableValue(
        DesktopState(
            mainWindow = DesktopWindowState(DesktopWindowId.MAIN, isOpen = initialStartupWindow == DesktopWindowId.MAIN),
            openLinkWindow = DesktopWindowState(DesktopWindowId.OPEN_LINK, isOpen = initialStartupWindow == DesktopWindowId.OPEN_LINK),
        )
    )
    val state: Value<DesktopState> = mutableState

    private val scope = coroutineScope()

    init {
        // The start's own link and screen chose the first window, so only later values are followed
        scope.launch(start = CoroutineStart.UNDISPATCHED) { incomingUrlFlow.updates.collect { onIncomingUrl(it) } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { appLinkFlow.updates.collect { routeAppLink(it) } }
        // The update loop runs on Dispatchers.IO and, like the two collectors, is cancelled with
        // the component's lifecycle scope.
        scope.launch(Dispatchers.IO) { monitorAvailableUpdates(this@DesktopComponent) }
    }

    /**
     * Applies change only to the named window's state and keeps the other one unchanged, so each
     * setter below touches one window.
     */
    private fun updateWindow(id: DesktopWindowId, change: (DesktopWindowState) -> DesktopWindowState) =
        mutableState.update {
            when (id) {
                DesktopWindowId.MAIN -> it.copy(mainWindow = change(it.mainWindow))
                DesktopWindowId.OPEN_LINK -> it.copy(openLinkWindow = change(it.openLinkWindow))
            }
        }

    fun requestFront(id: DesktopWindowId) = updateWindow(id) { it.copy(isOpen = true, isToFrontRequested = true) }

    fun clearFrontRequest(id: DesktopWindowId) = updateWindow(id) { it.copy(isToFrontRequested = false) }

    fun openWindow(id: DesktopWindowId) = updateWindow(id) { it.copy(isOpen = true) }

    fun closeWindow(id: DesktopWindowId) = updateWindow(id) { it.copy(isOpen = false, isVisible = false) }

    fun requestMove(id: DesktopWindowId, position: WindowPosition) = updateWindow(id) { it.copy(moveRequest = position) }

    fun onWindowGainedFocus(id: DesktopWindowId) = updateWindow(id) { it.copy(isVisible = true) }

    fun onWindowLostFocus(id: DesktopWindowId) = updateWindow(id) { it.copy(isVisible = false) }

    /** Called from the single-instance server thread. */
    fun onIncomingUri(uri: String) {
        // Launching on the component scope lets the calling thread return at once; parsing and
        // routing run in the coroutine.
        scope.launch { handleIncomingUri(uri) }
    }

    /**
     * After the notification only one path runs: the built-in update process when
     * canTriggerUpdateUi is set, else the download URL if one exists, else nothing more.
     */
    suspend fun handleAvailableUpdate(version: String) {
        notifications.notify(SystemNotification(i18n.strings.updates.available(version)))
        if (updates.canTriggerUpdateUi) {
            startUpdate(version)
        } else if (DesktopUpdates.getDownloadUrl() != null) {
            openUpdateDownloadUrl()
        }
    }
}
