/*
 * Builds the two window components from one root context. The main component and the open-link
 * component each get a child context tied to their own window's lifecycle, so each is started,
 * stopped and destroyed with its window rather than with the root. Core services are read from the
 * app context and handed to each child. At construction the root also launches one discovery of
 * link targets, whose result replaces the stored targets.
 */
package application.presentation

import application.deeplinks.AppLink
import application.presentation.main.MainComponent
import application.presentation.openlink.OpenLinkComponent
import application.presentation.util.coroutines.NavFlow

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The root of the components: one child per window, each living with its window's lifecycle.
 */
class RootComponent(
    componentContext: RealAppComponentContext,
    mainWindowLifecycle: Lifecycle,
    openLinkWindowLifecycle: Lifecycle,
    navFlow: NavFlow<IncomingUrl>,
    startupNavFlow: NavFlow<AppLink>,
    closeMainWindow: () -> Unit,
    closeOpenLinkWindow: () -> Unit,
) : ComponentContext by componentContext {

    val services: RealAppServices = componentContext.appServices
    private val core = services.coreServices

    /**
     * The keys "main" and "open-link" must stay distinct, because child contexts under one parent
     * are told apart by their key.
     */
    val mainComponent = MainComponent(
        componentContext = childContext("main", mainWindowLifecycle),
        startupNavFlow = startupNavFlow,
        userSettingsRepository = core.userSettingsRepository,
        closeMainWindow = closeMainWindow,
    )

    val openLinkComponent = OpenLinkComponent(
        componentContext = childContext("open-link", openLinkWindowLifecycle),
        navFlow = navFlow,
        targetsRepository = core.targetsRepository,
        urlOpenerFactory = core.urlOpenerFactory,
        closeOpenLinkWindow = closeOpenLinkWindow,
    )

    init {
        // The stored link targets follow the installed browsers, refreshed once at start
        coroutineScope(Dispatchers.IO).launch {
            // The scope is tied to the root's lifecycle, so a discovery still running when the
            // root is destroyed is cancelled and nothing is replaced.
            core.targetsRepository.replaceAll(core.targetDiscovery.discover())
        }
    }
}
