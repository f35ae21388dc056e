/*
 * Groups the application's services into plain holders: the presentation handlers with the desktop
 * component, then core and presentation services together. Last comes a component context that
 * delegates every ComponentContext member to the wrapped context while also carrying those
 * services.
 */
package application.presentation

import application.core.RealCoreServices
import application.desktop.main.DesktopComponent
import application.shared.ui.system.DesktopDefaultBrowserHandler
import application.shared.ui.system.DesktopLaunchOnStartupHandler

import com.arkivanov.decompose.ComponentContext

class RealPresentationServices(
    val defaultBrowserHandler: DesktopDefaultBrowserHandler,
    val launchOnStartupHandler: DesktopLaunchOnStartupHandler,
    val desktopComponent: DesktopComponent,
)

class RealAppServices(
    val coreServices: RealCoreServices,
    val presentationServices: RealPresentationServices,
)

/**
 * Components built from this context reach the services through appServices, as RootComponent
 * does. Lifecycle and the other ComponentContext members come unchanged from the wrapped context.
 */
class RealAppComponentContext(
    componentContext: ComponentContext,
    val appServices: RealAppServices,
) : ComponentContext by componentContext
