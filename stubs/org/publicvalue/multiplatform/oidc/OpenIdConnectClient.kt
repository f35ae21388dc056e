// A small stand-in of kotlin-multiplatform-oidc written for this project, holding only what the project calls.
package org.publicvalue.multiplatform.oidc

class OpenIdConnectClient
