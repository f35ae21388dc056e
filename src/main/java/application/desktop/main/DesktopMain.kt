/*
 * Starts the desktop application and keeps it running until it exits. It first filters the
 * launcher arguments and reads the last one as either a known in-app action or an external URL,
 * then loads settings and builds the lifecycle, services and `DesktopComponent`. Next come the
 * single-instance lock (skipped on macOS), the database and the `RootComponent`, and finally the
 * Compose application, which draws a tray plus two windows whose visibility follows
 * `desktopComponent` state. Cleanup steps go into a name-keyed map that a JVM shutdown hook runs
 * in reverse order. A throwable raised in the startup body is reported to Sentry, shown in a crash
 * dialog, and ends the process with status 1.
 */
package application.desktop.main

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.configureSwingGlobalsForCompose
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory

import application.core.RealCoreServices
import application.core.account.DesktopSubscriptionHelper
import application.core.database.sqldelight.ApplicationDatabaseFactory
import application.core.database.sqldelight.DesktopSqlDriverFactory
import application.core.i18n.I18N
import application.core.icons.RealIconsRepository
import application.core.links.RealLinksRepository
import application.core.links.RealSentLinksRepository
import application.core.notifications.RealNotifications
import application.core.openlink.DesktopUrlOpenerFactory
import application.core.platform.DesktopPlatform
import application.core.rules.RealRulesRepository
import application.core.settings.UserSettingsRepository
import application.core.targets.RealTargetsRepository
import application.core.targets.discovery.DesktopTargetDiscovery
import application.deeplinks.AppLink
import application.deeplinks.UTM_EMPTY
import application.deeplinks.parseKnownAction
import application.desktop.main.bootstrap.DesktopBootstrap
import application.desktop.main.oidc.DesktopCodeAuthFlowFactory
import application.desktop.main.oidc.DesktopTokenStore
import application.desktop.main.splash.ComposeSplashScreen
import application.desktop.main.swing.runOnUiThread
import application.desktop.main.tray.DesktopTray
import application.desktop.main.windows.MainWindow
import application.desktop.main.windows.OpenLinkWindow
import application.presentation.IncomingUrl
import application.presentation.RealAppComponentContext
import application.presentation.RealAppServices
import application.presentation.RealPresentationServices
import application.presentation.RootComponent
import application.presentation.util.coroutines.NavFlow
import application.shared.desktop.platform.applicationDirectories
import application.shared.desktop.platform.isDesktopDebug
import application.shared.ui.AppRoot
import application.shared.ui.system.DesktopDefaultBrowserHandler
import application.shared.ui.system.DesktopLaunchOnStartupHandler

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.arkivanov.essenty.lifecycle.stop
import com.motorro.keeplink.deeplink.DeepLink

import io.sentry.kotlin.multiplatform.Sentry

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers

import org.codeartisans.singleinstanceapp.SingleInstanceApp

import shared.system.install.ownExecutable
import shared.system.os.currentDesktopOS
import shared.system.settings.createDesktopSettings

fun main(args: Array<String>) {
    // Drops launcher-injected `CONVEYOR_INTERNAL_` arguments first, so `lastOrNull()` below never
    // reads one of them as a link.
    val safeArgs = args.filterNot { it.startsWith("CONVEYOR_INTERNAL_") }.toTypedArray()
    if (safeArgs.contains("--self-test")) {
        // The self-test runs outside the try block and before the splash, settings or services
        // exist, and main returns right after it.
        desktopSelfTest()
        return
    }
    try {
    logger.info { "Startup of Flechette $applicationVersion from ${ownExecutable.absolutePath}" }
    configureSwingGlobalsForCompose()
    // Kept nullable so it is closed once and then cleared, either by a forwarding second instance
    // in `onClientExit` or after the first composition.
    var splashScreen: ComposeSplashScreen? = ComposeSplashScreen()

    // Look for URL parameters. Treat anything non-parsable as external ones
    val (openLink, startScreen) = safeArgs.lastOrNull()?.let {
        // Only the last argument counts. If the parser knows it as an action, it becomes
        // `startScreen`. Anything else is kept whole as `openLink`. So at most one of the pair is
        // non-null, and both are null when there are no arguments.
        when (val link = AppLink.PARSER.parseKnownAction(it)) {
            null -> it to null
            else -> null to link
        }
    } ?: (null to null)

    applicationDirectories.logApplicationDirectories()
    val settings = createDesktopSettings(applicationDirectories, "settings")
    // The current UI locale tag is handed to the repository along with the persisted settings.
    val userSettingsRepository = UserSettingsRepository(settings, Locale.current.toLanguageTag())

    // If tray is not supported, then we must set all the tray-related settings to be always false,
    // because they make no sense in this case.
    if (!isTraySupported) {
        userSettingsRepository.desktopDockedToTray = false
        userSettingsRepository.desktopMinimizeToTray = false
        userSettingsRepository.desktopCloseOnLostFocus = false
    }

    // Override settings from runtime params
    // Back-End override
    System.getProperty("flechette.central-base-url")?.let {
        // Applied after the tray overrides and before any service reads the settings.
        userSettingsRepository.setCentralBaseUrl(it)
    }

    // `navFlow` starts with the external URL, if any. `startupNavFlow` starts with the parsed
    // action, or with onboarding when it isn't done, and an explicit action wins over onboarding.
    val navFlow = NavFlow(openLink?.let { IncomingUrl.external(it) })
    val startupNavFlow = NavFlow(startScreen ?: if (!userSettingsRepository.onboardingDone) AppLink.Main.Onboarding() else null)

    // Must run before the single-instance lock; its counterpart `afterSingleInstanceLock` runs
    // only after the lock and database setup.
    DesktopBootstrap.beforeSingleInstanceLock(applicationVersion)

    // Shutdown actions
    val shutdownActions = LinkedHashMap<String, () -> Unit>()
    // Actions run in reverse insertion order. With the current registrations that means
    // windows-lifecycle, then database, then lifecycle. A failing action is logged and the rest
    // still run. Re-putting an existing name replaces its action but keeps its original position.
    Runtime.getRuntime().addShutdownHook(Thread({
        shutdownActions.entries.reversed().forEach { (name, action) ->
            try {
                action()
            } catch (e: Throwable) {
                logger.error(e) { "Shutdown action '$name' failed" }
            }
        }
        logger.info { "Shutdown" }
    }, "Flechette-shutdown-hook"))

    // Components lifecycle
    val applicationLifecycleRegistry = LifecycleRegistry(Lifecycle.State.INITIALIZED).also {
        // Registered first so that destroying the components happens last, after the database
        // driver is stopped.
        shutdownActions["lifecycle"] = {
            it.destroy()
            logger.trace { "Components destroyed" }
        }
    }
    // Resumed before any component is built, so components created on this context start out
    // resumed.
    applicationLifecycleRegistry.resume()

    // Create early Services
    val i18n = I18N(userSettingsRepository)
    val notifications = RealNotifications()

    val desktopComponent =
        runOnUiThread {
            // Built on the UI thread. The first window is the open-link window when an external
            // URL was passed, otherwise the main window.
            DesktopComponent(
                componentContext = DefaultComponentContext(applicationLifecycleRegistry),
                i18n = i18n,
                notifications = notifications,
                navFlow = navFlow,
                startupNavFlow = startupNavFlow,
                initialStartupWindow = if (openLink != null) DesktopWindowId.OPEN_LINK else DesktopWindowId.MAIN,
            )
        }

    // Notify first instance or start it unless macOS
    val lockApp = !currentDesktopOS.isMac()
    // On non-macOS systems a Unix socket in the cache directory decides which process is first.
    // The first instance gets later launches' arguments: with no arguments the main window is
    // brought to the front, otherwise only the last argument goes to `onIncomingUri`. A launch
    // that only forwards its arguments closes the splash and exits with status 0 in
    // `onClientExit`.
    if (lockApp) {
        SingleInstanceApp(
            unixSocketPath = applicationDirectories.cacheDirectory.resolve("run/instance.lock").toNioPath(),
            onIncomingArgs = { incomingArgs ->
                if (incomingArgs.isEmpty()) desktopComponent.requestFront(DesktopWindowId.MAIN) else desktopComponent.onIncomingUri(incomingArgs.last())
            },
            onClientExit = {
                splashScreen?.close()
                splashScreen = null

                exitProcess(0)
            },
            serverDispatcher = Dispatchers.IO,
        ).lock(
            when {
                // The raw external URL is forwarded unchanged.
                openLink != null -> arrayOf(openLink)
                // A parsed action is rebuilt into link form with empty UTM data. The implicit
                // onboarding screen is not forwarded, because `startScreen` is null in that case.
                startScreen != null -> arrayOf(
                    AppLink.BUILDER.build(
                        deepLink = DeepLink(
                            action = startScreen,
                            utm = UTM_EMPTY,
                        )
                    )
                )
                else -> arrayOf()
            }
        )
    }

    // Init database
    val driverFactory = DesktopSqlDriverFactory(applicationDirectories)
    // Opened after the lock, so a launch that exits in `onClientExit` never reaches this point.
    // Stopping the driver is registered for shutdown straight away.
    val driver = driverFactory.createDriver().also {
        shutdownActions["database"] = {
            driverFactory.stopDriver(it)
            logger.trace { "DB stopped" }
        }
    }
    val database = ApplicationDatabaseFactory().createDatabase(driver)
    logger.trace { "DB started" }

    // Desktop fx
    DesktopBootstrap.afterSingleInstanceLock(navFlow, startupNavFlow)

    // Services
    val targetsRepository = RealTargetsRepository(database.targetsQueries)
    // One opener factory is shared by the auth flow and the core services.
    val urlOpenerFactory = DesktopUrlOpenerFactory()
    // The auth flow sees only the `AppLink.Auth` items of `startupNavFlow`, so auth results
    // arriving as deep links reach it.
    val codeAuthFlowFactory = DesktopCodeAuthFlowFactory(
        targetsRepository = targetsRepository,
        urlOpenerFactory = urlOpenerFactory,
        appLinkFlow = startupNavFlow.filterIsInstance(AppLink.Auth::class),
    )
    // Credentials live in their own `credentials` settings store, apart from the `settings` store
    // used for preferences. `authFlowFactory` is a constructor reference, so a flow is created
    // only when asked for.
    val coreServices = RealCoreServices(
        platform = DesktopPlatform(isDesktopDebug, applicationVersion),
        applicationDirectories = applicationDirectories,
        userSettingsRepository = userSettingsRepository,
        i18n = i18n,
        targetDiscovery = DesktopTargetDiscovery("Flechette", applicationDirectories),
        urlOpenerFactory = urlOpenerFactory,
        linksRepository = RealLinksRepository(database.linksQueries),
        targetsRepository = targetsRepository,
        rulesRepository = RealRulesRepository(database.rulesQueries),
        iconsRepository = RealIconsRepository(driver, database.iconsQueries),
        sentLinksRepository = RealSentLinksRepository(database.sentLinksQueries),
        notifications = notifications,
        tokenStore = DesktopTokenStore(
            settings = createDesktopSettings(applicationDirectories, "credentials"),
        ),
        authFlowFactory = codeAuthFlowFactory::DesktopCodeAuthFlow,
        subscriptionHelper = DesktopSubscriptionHelper(),
    )
    // The presentation layer reaches window control through the same `desktopComponent` created
    // earlier.
    val presentationServices = RealPresentationServices(
        defaultBrowserHandler = DesktopDefaultBrowserHandler(
            browserName = "app.flechette.application",
            notifications = coreServices.notifications,
            i18n = coreServices.i18n,
        ),
        launchOnStartupHandler = DesktopLaunchOnStartupHandler(),
        desktopComponent = desktopComponent,
    )

    // Window lifecycle
    val mainWindowLifecycle = LifecycleRegistry(Lifecycle.State.INITIALIZED)
    // These registries are not tied to the application lifecycle. They are resumed and stopped by
    // the window `DisposableEffect`s below and stopped again at shutdown, which runs before the
    // database is stopped.
    val openLinkWindowLifecycle = LifecycleRegistry(Lifecycle.State.INITIALIZED)
    // Stop the window lifecycles on shutdown
    shutdownActions["windows-lifecycle"] = {
        mainWindowLifecycle.stop()
        openLinkWindowLifecycle.stop()
    }

    // Root
    val rootComponent = RootComponent(
        componentContext = RealAppComponentContext(
            componentContext = DefaultComponentContext(applicationLifecycleRegistry),
            appServices = RealAppServices(
                coreServices = coreServices,
                presentationServices = presentationServices,
            ),
        ),
        mainWindowLifecycle = mainWindowLifecycle,
        openLinkWindowLifecycle = openLinkWindowLifecycle,
        navFlow = navFlow,
        startupNavFlow = startupNavFlow,
        closeMainWindow = { desktopComponent.closeWindow(DesktopWindowId.MAIN) },
        closeOpenLinkWindow = { desktopComponent.closeWindow(DesktopWindowId.OPEN_LINK) },
    )

    // Handler to show custom error reporter on application crash
    val crashReportDialog = WindowExceptionHandlerFactory { window ->
        { throwable ->
            // Dispose all activities
            window.dispose()
            // Report to crash analytics
            val eventId = Sentry.captureException(throwable)
            // The window is disposed and the crash captured first, so the log line carries the
            // same Sentry event id as the dialog.
            logger.error(throwable) { "Application UI crash ($eventId)" }
            // Show last log entries
            showCrashDialog(
                applicationDirectories.logDirectory.toString(),
                throwable,
                eventId.sentryIdString
            )
            // A UI crash always ends the process with status 1 after the dialog returns.
            exitProcess(1)
        }
    }

    // Blocks the main thread until the Compose application exits.
    application {
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides crashReportDialog
        ) {
            // Receives the application scope's `exitApplication`, so the UI can end the Compose
            // application itself.
            AppRoot(
                component = rootComponent,
                exitApplication = ::exitApplication,
            ) {
                // Subscribing makes the window conditions below recompose when a window's open
                // flag changes.
                val state = desktopComponent.state.subscribeAsState()
                // Applying initial _minimized_ state
                val windowState = rememberWindowState(
                    isMinimized = userSettingsRepository.desktopStartMinimized
                )
                // The tray shares the main window's state. Because this state is remembered
                // outside the `isOpen` check, it outlives closing and reopening the main window.
                DesktopTray(
                    desktop = desktopComponent,
                    mainWindowState = windowState,
                )
                if (state.value.openLinkWindow.isOpen) {
                    // The window lifecycle is resumed while the window is in composition and
                    // stopped when `isOpen` turns false and removes it.
                    DisposableEffect(openLinkWindowLifecycle) {
                        openLinkWindowLifecycle.resume()
                        onDispose {
                            openLinkWindowLifecycle.stop()
                        }
                    }
                    OpenLinkWindow(
                        desktop = desktopComponent,
                        openLink = rootComponent.openLinkComponent,
                        settings = settings,
                    )
                }
                if (state.value.mainWindow.isOpen) {
                    // Same pairing for the main window: resumed on entering composition, stopped
                    // on leaving it.
                    DisposableEffect(mainWindowLifecycle) {
                        mainWindowLifecycle.resume()
                        onDispose {
                            mainWindowLifecycle.stop()
                        }
                    }
                    MainWindow(
                        windowState = windowState,
                        desktop = desktopComponent,
                        main = rootComponent.mainComponent,
                        settings = settings,
                    )
                }
            }
        }
        // Runs once, after the first composition, so the splash stays up until the Compose UI has
        // started.
        LaunchedEffect(Unit) {
            splashScreen?.close()
            splashScreen = null
        }
    }
    } catch (e: Throwable) {
        // Covers failures in the startup body outside window handling, with the same Sentry, log
        // and dialog steps. No window exists here to dispose.
        val eventId = Sentry.captureException(e)
        logger.error(e) { "Application crash ($eventId)" }
        // Show last log entries
        showCrashDialog(applicationDirectories.logDirectory.toString(), e, eventId.sentryIdString)
        exitProcess(1)
    }
}
