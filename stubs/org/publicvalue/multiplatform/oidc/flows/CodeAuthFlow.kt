// A small stand-in of kotlin-multiplatform-oidc written for this project, holding only what the project calls.
package org.publicvalue.multiplatform.oidc.flows

import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.types.AuthCodeRequest

data class AuthCodeResult(val code: String?, val state: String?)

abstract class CodeAuthFlow(val client: OpenIdConnectClient) {
    abstract suspend fun getAuthorizationCode(request: AuthCodeRequest): Result<AuthCodeResult>
}
