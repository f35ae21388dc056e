/*
 * Keeps one state holding the pending URL and the stored link targets, filled by two collectors
 * that each replace only their own field. It opens the URL with the target the user picks and then
 * closes the window.
 */
package application.presentation.openlink

import application.core.openlink.DesktopUrlOpenerFactory
import application.core.targets.LinkTarget
import application.core.targets.TargetsRepository
import application.presentation.IncomingUrl
import application.presentation.util.coroutines.NavFlow

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.decompose.value.Value
import com.arkivanov.decompose.value.update
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * url is null while no link is pending; targets stays empty until the repository's flow first
 * emits.
 */
data class OpenLinkState(val url: IncomingUrl?, val targets: List<LinkTarget>)

/**
 * Shows the pending URL with the stored targets and opens it with the one the user picks.
 */
class OpenLinkComponent(
    componentContext: ComponentContext,
    navFlow: NavFlow<IncomingUrl>,
    targetsRepository: TargetsRepository,
    private val urlOpenerFactory: DesktopUrlOpenerFactory,
    private val closeOpenLinkWindow: () -> Unit,
) : ComponentContext by componentContext {

    /**
     * The URL is seeded from the pending value because updates skips it.
     */
    private val mutableState = MutableValue(OpenLinkState(navFlow.value, emptyList()))
    val state: Value<OpenLinkState> = mutableState

    init {
        val scope = coroutineScope()
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            navFlow.updates.collect { url -> mutableState.update { it.copy(url = url) } }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            targetsRepository.fetchAll().collect { targets -> mutableState.update { it.copy(targets = targets) } }
        }
    }

    /**
     * With no pending URL nothing is opened, but the window still closes. The opener is requested
     * from the factory for the picked target on each call.
     */
    fun open(target: LinkTarget) {
        state.value.url?.let { urlOpenerFactory.create(target).open(it.url) }
        closeOpenLinkWindow()
    }

    fun close() = closeOpenLinkWindow()
}
