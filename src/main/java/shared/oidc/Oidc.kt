/*
 * Declares the browser-opening hook and error type for OIDC sign-in.
 */
package shared.oidc

fun interface OidcBrowserOpener {
    suspend fun openUrl(url: String)
}

class OidcException(message: String) : Exception(message)
