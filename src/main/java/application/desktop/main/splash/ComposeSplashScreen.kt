/*
 * Shows a splash window as its own Compose application, started on the Main dispatcher as soon as
 * the class is constructed. The window is undecorated, always on top and not focusable, and shows
 * a spinning logo, a version label and a progress bar under a theme picked from the platform's
 * dark or light mode. One boolean state flow ties the two ways out together: the window's close
 * request and close() both set it, and the composition that collects it then calls
 * exitApplication. All sizes scale by systemSizeFactor.
 */
package application.desktop.main.splash

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberWindowState
import org.jetbrains.compose.resources.painterResource

import application.core.settings.UiMode
import application.desktop.main.applicationVersion
import application.desktop.main.windows.systemSizeFactor
import application.shared.generated.resources.Res
import application.shared.generated.resources.icon_vector
import application.shared.ui.composables.ApplicationIcon
import application.shared.ui.composables.LabelLarge
import application.shared.ui.theme.defaultAppColorScheme
import application.shared.ui.theme.logo
import application.shared.ui.theme.platformUiMode
import application.shared.ui.theme.spacing
import application.shared.ui.theme.tonalElevation
import application.shared.ui.util.compose.ProvideViewportSizeInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class ComposeSplashScreen {

    /**
     * Only ever moves from false to true. Because the composition reads it as state, setting it
     * from outside triggers a recomposition that performs the exit.
     */
    private val closeRequest = MutableStateFlow(false)

    /**
     * The constructor does not block: launch returns at once, while awaitApplication keeps the
     * launched coroutine suspended until exitApplication runs.
     */
    init {
        CoroutineScope(Dispatchers.Main).launch {
            awaitApplication {
                val windowState = rememberWindowState(
                    position = WindowPosition(Alignment.Center),
                    size = DpSize(WIDTH.dp, HEIGHT.dp),
                )
                val icon = painterResource(Res.drawable.icon_vector)
                // The close handler only sets the flag, so closing the window and calling close()
                // both exit through the same check at the end of the application block.
                Window(
                    state = windowState,
                    onCloseRequest = { closeRequest.value = true },
                    title = "Flechette",
                    icon = icon,
                    undecorated = true,
                    transparent = false,
                    resizable = false,
                    enabled = true,
                    focusable = false,
                    alwaysOnTop = true,
                ) {
                    ProvideViewportSizeInfo {
                        SplashTheme {
                            Surface(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .border(
                                        1.dp,
                                        MaterialTheme.colorScheme.logo.gray_0d7,
                                        RectangleShape
                                    ),
                                tonalElevation = MaterialTheme.tonalElevation.level0
                            ) {
                                // SpaceBetween pins the logo to the top and the progress bar to
                                // the bottom, with the label between them.
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(MaterialTheme.spacing.level5),
                                    verticalArrangement = Arrangement.SpaceBetween,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    RotatingLogo()
                                    LabelLarge(text = "Flechette $applicationVersion")
                                    // No progress value is passed, so the bar runs indeterminately
                                    // until the window goes away.
                                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                }

                // Leave the application once a close has been requested
                if (closeRequest.collectAsState().value) exitApplication()
            }
        }
    }

    /**
     * Can be called before the window has composed, since collectAsState starts from the flow's
     * current value. Repeat calls leave the value true and change nothing.
     */
    fun close() {
        closeRequest.value = true
    }

    @Composable
    private fun RotatingLogo() {
        val infiniteTransition = rememberInfiniteTransition()
        // The angle moves linearly from 0 to 360 over 2000 ms and then restarts, giving one full
        // turn every two seconds at constant speed. For example, 500 ms into a cycle the angle is
        // 90.
        val angle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2000, easing = LinearEasing),
            ),
        )
        // The angle is read inside the graphicsLayer block, so each frame updates only the layer's
        // rotation and does not recompose the icon.
        ApplicationIcon(
            size = LOGO.dp,
            modifier = Modifier.graphicsLayer { rotationZ = angle },
        )
    }

    @Composable
    private fun SplashTheme(content: @Composable () -> Unit) {
        // The dark scheme is used only when the known platform mode is Dark, and any other result
        // gives the light scheme. Shapes and typography are the Material defaults.
        MaterialTheme(
            colorScheme = defaultAppColorScheme(platformUiMode().known() == UiMode.Dark),
            shapes = Shapes(),
            typography = Typography()
        ) {
            content()
        }
    }

    private companion object {

        /**
         * Base sizes are in dp before scaling. With a factor of 1.5, the window becomes 591 by 384
         * dp and the logo 240 dp.
         */
        private val WIDTH = 394f * systemSizeFactor
        private val HEIGHT = 256f * systemSizeFactor

        val LOGO = 160f * systemSizeFactor
    }
}
