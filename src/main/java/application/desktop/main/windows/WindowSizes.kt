/*
 * Default window sizes, each scaled by one factor chosen from the current desktop OS.
 */
package application.desktop.main.windows

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

/**
 * On Mac every size shrinks to 85%, so 400×600 dp becomes 340×510 dp.
 */
val systemSizeFactor = if (currentDesktopOS == DesktopOS.Mac) 0.85f else 1f

val openLinkWindowSize: DpSize = DpSize(400.dp, 600.dp) * systemSizeFactor

val dockedMainWindowSize: DpSize = DpSize(400.dp, 800.dp) * systemSizeFactor

val floatingMainWindowSize: DpSize = DpSize(900.dp, 600.dp) * systemSizeFactor
