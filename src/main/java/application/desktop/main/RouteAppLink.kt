/*
 * Brings the window matching an app link to the front: Main to the main window, OpenLink to the
 * open-link window.
 */
package application.desktop.main

import application.deeplinks.AppLink

internal suspend fun DesktopComponent.routeAppLink(appLink: AppLink) {
  when (appLink) {
    is AppLink.Main -> {
      requestFront(DesktopWindowId.MAIN)
    }
    is AppLink.OpenLink -> {
      requestFront(DesktopWindowId.OPEN_LINK)
    }
  }
}
