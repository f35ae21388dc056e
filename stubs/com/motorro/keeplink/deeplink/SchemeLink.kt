// A small stand-in of KeepLink written for this project, holding only what the project calls.
package com.motorro.keeplink.deeplink

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

private const val UTM_PREFIX = "utm_"

/** Parses `<scheme>://seg1/seg2?k=v&utm_source=x`; null for another scheme, a malformed URI or an unknown action. */
class SchemeLinkParser<A : Action>(
    private val scheme: String,
    private val actionOf: (path: List<String>, query: Map<String, String>) -> A?,
) : LinkParser<A> {
    override fun parse(uri: String): DeepLink<A>? = try {
        val parsed = URI(uri)
        if (!scheme.equals(parsed.scheme, ignoreCase = true)) {
            null
        } else {
            val rest = parsed.rawSchemeSpecificPart.removePrefix("//")
            val path = rest.substringBefore('?').split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) }
            val params = rest.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
            }
            val (utm, query) = params.partition { it.first.startsWith(UTM_PREFIX) }
            actionOf(path, query.toMap())?.let { DeepLink(it, Utm(utm)) }
        }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: URISyntaxException) {
        null
    }
}

/** Builds `<scheme>://seg1/seg2?k=v&utm_source=x` with URL-encoded segments and query. */
class SchemeLinkBuilder<A : Action>(private val scheme: String) : LinkBuilder<A> {
    override fun build(deepLink: DeepLink<A>): String {
        val path = deepLink.action.path.joinToString("/") { encode(it).replace("+", "%20") }
        val params = deepLink.action.query + deepLink.utm.params
        val query = if (params.isEmpty()) "" else params.joinToString("&", "?") { (k, v) -> "${encode(k)}=${encode(v)}" }
        return "$scheme://$path$query"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, UTF_8)
}
