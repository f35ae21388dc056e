// A small stand-in of KeepLink written for this project, holding only what the project calls.
package com.motorro.keeplink.deeplink

/** What a link asks the app to do: its path segments and its (non-UTM) query parameters. */
abstract class Action {
    abstract val path: List<String>
    open val query: List<Pair<String, String>> = emptyList()
}

/** The `utm_*` query parameters of a link. */
data class Utm(val params: List<Pair<String, String>> = emptyList())

data class DeepLink<out A : Action>(val action: A, val utm: Utm)

interface LinkParser<out A : Action> {
    fun parse(uri: String): DeepLink<A>?
}

interface LinkBuilder<in A : Action> {
    fun build(deepLink: DeepLink<A>): String
}
