/*
 * Opens the open-link window and requests it in front for any incoming URL.
 */
package application.desktop.main

import application.presentation.IncomingUrl

internal suspend fun DesktopComponent.onIncomingUrl(url: IncomingUrl) {
  requestFront(DesktopWindowId.OPEN_LINK)
}
