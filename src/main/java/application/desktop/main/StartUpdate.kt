/*
 * Logs the target version and starts the update process held by updates.
 */
package application.desktop.main

internal fun DesktopComponent.startUpdate(updateVersion: String) {
  logger.info { "Starting update to $updateVersion" }
  updates.startUpdateProcess()
}
