/*
 * Pushes the update download URL, as an internal IncomingUrl, into the incoming URL flow.
 */
package application.desktop.main

import application.presentation.IncomingUrl

internal suspend fun DesktopComponent.openUpdateDownloadUrl() {
  logger.info { "Opening the update download URL" }
  // Requires a set download URL; handleAvailableUpdate checks this before calling.
  val downloadUrl = DesktopUpdates.getDownloadUrl()!!
  incomingUrlFlow.emit(IncomingUrl.internal(downloadUrl))
}
