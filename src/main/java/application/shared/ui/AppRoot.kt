/*
 * Wraps every window's content in the app theme and the shared composition locals. While composed,
 * it forwards each core notification to the desktop's notification service. The handler is
 * remembered per core services object, and the collecting effect is keyed on that handler, so a
 * new core object rebuilds both and restarts collection.
 */
package application.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

import application.core.settings.UiMode
import application.core.settings.UserSettingsRepository
import application.presentation.RootComponent
import application.shared.ui.notifications.SystemNotificationHandler
import application.shared.ui.theme.defaultAppColorScheme
import application.shared.ui.theme.platformUiMode
import application.shared.ui.util.compose.LocalStrings

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.CancellationException

private val logger = KotlinLogging.logger {}

/**
 * Both locals are static: reading one with no provider above fails with the given error, and
 * changing the provided value recomposes the whole subtree.
 */
val LocalUserSettingsSubComponent = staticCompositionLocalOf<UserSettingsRepository> { error("No user settings") }

val LocalApplicationExit = staticCompositionLocalOf<() -> Unit> { error("No application exit") }

/** Theme, composition locals and system notifications shared by every window. */
@Composable
fun AppRoot(component: RootComponent, exitApplication: () -> Unit, content: @Composable () -> Unit) {
    val core = component.services.coreServices
    val notificationHandler = remember(core) {
        SystemNotificationHandler(core.applicationDirectories, core.notifications)
    }
    // Collection runs in the composition's scope and stops when AppRoot leaves the composition.
    LaunchedEffect(notificationHandler) {
        core.notifications.notifications.collect {
            // A failing notification is logged and skipped, so one error does not end collection
            // for the ones after it.
            try {
                notificationHandler.handleNotification(it)
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the composition still stops the
                // collector instead of being logged as a failure.
                if (e is CancellationException) throw e
                logger.error(e) { "System notification failed: $it" }
            }
        }
    }
    // Dark colors are chosen only when platformUiMode().known() equals UiMode.Dark; any other
    // result gives the light scheme.
    MaterialTheme(colorScheme = defaultAppColorScheme(platformUiMode().known() == UiMode.Dark)) {
        CompositionLocalProvider(
            LocalStrings provides core.i18n.strings,
            LocalUserSettingsSubComponent provides core.userSettingsRepository,
            LocalApplicationExit provides exitApplication,
            content = content,
        )
    }
}
