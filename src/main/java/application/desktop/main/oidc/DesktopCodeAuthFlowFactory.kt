/*
 * Supplies the OIDC library with an authorization-code flow for the desktop. The flow opens the
 * authorization URL in a browser. It then suspends until an auth app link arrives on the shared
 * appLinkFlow, which it turns into the library's code result. The inner class borrows the outer
 * factory's repository, URL opener factory and link flow.
 */
package application.desktop.main.oidc

import application.core.oidc.LinkTargetOidcBrowserOpener
import application.core.openlink.DesktopUrlOpenerFactory
import application.core.targets.TargetsRepository
import application.deeplinks.AppLink
import application.presentation.util.coroutines.NavFlow
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.appsupport.CodeAuthFlowFactory
import org.publicvalue.multiplatform.oidc.flows.AuthCodeResult
import org.publicvalue.multiplatform.oidc.flows.CodeAuthFlow
import org.publicvalue.multiplatform.oidc.types.AuthCodeRequest
import shared.oidc.OidcBrowserOpener
import shared.oidc.OidcException

internal class DesktopCodeAuthFlowFactory(
    private val targetsRepository: TargetsRepository,
    private val urlOpenerFactory: DesktopUrlOpenerFactory,
    private val appLinkFlow: NavFlow<AppLink.Auth>,
) : CodeAuthFlowFactory {

    inner class DesktopCodeAuthFlow(
        client: OpenIdConnectClient,
        private val browserOpener: OidcBrowserOpener?
    ) : CodeAuthFlow(client) {
        override suspend fun getAuthorizationCode(request: AuthCodeRequest): Result<AuthCodeResult> {
            // Without a given opener, fall back to the first stored link target
            val browserOpener = browserOpener
                ?: targetsRepository.fetchAll().firstOrNull()?.firstOrNull()?.let {
                    LinkTargetOidcBrowserOpener(it, urlOpenerFactory)
                }
                ?: return Result.failure(OidcException("No browser available!"))

            browserOpener.openUrl(request.url.toString())
            return waitForCallback()
        }

        private suspend fun waitForCallback(): Result<AuthCodeResult> {
            // Waits up to five minutes. On timeout, withTimeoutOrNull yields null and the flow
            // returns a failure instead of throwing.
            val result = withTimeoutOrNull(5.minutes) {
                appLinkFlow.firstIsInstance(AppLink.Auth.LoggedIn::class)
            } ?: return Result.failure(OidcException("No auth callback in time"))

            // Clear the flow so that a second attempt does not interpret an old link!
            appLinkFlow.clear()

            // The code and state from the link are passed on unchanged.
            return Result.success(AuthCodeResult(result.code, result.state))
        }
    }
}
