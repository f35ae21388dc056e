/*
 * Checks for an available update 30 seconds after start and then every 60 minutes while the scope
 * is active. Any version found goes to handleAvailableUpdate, and a null result does nothing.
 */
package application.desktop.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal suspend fun CoroutineScope.monitorAvailableUpdates(component: DesktopComponent) {

  // First check shortly after start, then once an hour
  component.checkDelayJob = launch { delay(30.seconds) }
  component.checkDelayJob?.join()

  component.updates.queryAvailableUpdateVersion()?.let { component.handleAvailableUpdate(it) }

  while (isActive) {
    component.checkDelayJob = launch { delay(60.minutes) }
    component.checkDelayJob?.join()

    component.updates.queryAvailableUpdateVersion()?.let { component.handleAvailableUpdate(it) }
  }
}
