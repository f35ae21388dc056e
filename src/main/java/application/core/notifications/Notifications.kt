/*
 * Relays notifications through a shared flow with no replay: notify drops an item when nobody is
 * collecting, and suspends only once 16 items are waiting for a slow collector.
 */
package application.core.notifications

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

data class SystemNotification(val text: String)

/**
 * Posted notifications, handed to whoever shows them (AppRoot).
 */
class RealNotifications {
    private val posted = MutableSharedFlow<SystemNotification>(extraBufferCapacity = 16)
    val notifications: SharedFlow<SystemNotification> = posted

    suspend fun notify(notification: SystemNotification) = posted.emit(notification)
}
