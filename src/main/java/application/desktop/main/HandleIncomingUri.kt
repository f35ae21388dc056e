/*
 * Routes a URI: a known action goes to the app link flow, and anything else goes as an external
 * IncomingUrl to the incoming URL flow.
 */
package application.desktop.main

import application.deeplinks.AppLink
import application.deeplinks.parseKnownAction
import application.presentation.IncomingUrl

internal suspend fun DesktopComponent.handleIncomingUri(uri: String) {
  val appLink =
    AppLink.PARSER.parseKnownAction(
      uri = uri,
    )
  if (appLink == null) {
    incomingUrlFlow.emit(IncomingUrl.external(uri))
  } else {
    appLinkFlow.emit(appLink)
  }
}
