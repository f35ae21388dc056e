/*
 * Opens OIDC login pages in one chosen link target by building that target's opener on each call
 * and running it on the IO dispatcher, because opening starts an external process.
 */
package application.core.oidc

import application.core.openlink.DesktopUrlOpenerFactory
import application.core.targets.LinkTarget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import shared.oidc.OidcBrowserOpener

class LinkTargetOidcBrowserOpener(
    private val target: LinkTarget,
    private val urlOpenerFactory: DesktopUrlOpenerFactory,
) : OidcBrowserOpener {

    override suspend fun openUrl(url: String) = withContext(Dispatchers.IO) {
        urlOpenerFactory.create(target).open(url)
    }
}
