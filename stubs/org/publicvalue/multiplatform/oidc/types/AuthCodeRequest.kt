// A small stand-in of kotlin-multiplatform-oidc written for this project, holding only what the project calls.
package org.publicvalue.multiplatform.oidc.types

import io.ktor.http.Url

class AuthCodeRequest(val url: Url)
