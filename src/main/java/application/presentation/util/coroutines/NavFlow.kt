package application.presentation.util.coroutines

import kotlin.reflect.KClass
import kotlin.reflect.safeCast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

fun interface NavFlowEmitter<in T> {
    suspend fun emit(value: T)
}

/**
 * Holds the pending navigation value. Each emit replaces it, and collectors of [updates] see every
 * emit, even of a value equal to the last. A view made by [filterIsInstance] shares the same value.
 */
class NavFlow<T : Any> private constructor(
    private val pending: MutableStateFlow<Pending?>,
    private val type: KClass<T>?,
) : NavFlowEmitter<T> {

    /** Wraps each emitted value, so that an equal value is still a new one for the state flow. */
    private class Pending(val value: Any)

    constructor(initial: T?) : this(MutableStateFlow(initial?.let { Pending(it) }), null)

    val value: T?
        get() = pending.value?.let { cast(it.value) }

    /** The values emitted after collection starts. */
    val updates: Flow<T>
        get() = pending.drop(1).mapNotNull { it?.let { pending -> cast(pending.value) } }

    override suspend fun emit(value: T) {
        pending.value = Pending(value)
    }

    fun <R : Any> filterIsInstance(kClass: KClass<R>): NavFlow<R> = NavFlow(pending, kClass)

    /** The pending value of [kClass], or the next one emitted. */
    suspend fun <R : Any> firstIsInstance(kClass: KClass<R>): R =
        pending.mapNotNull { it?.value?.let(kClass::safeCast) }.first()

    fun clear() {
        pending.value = null
    }

    @Suppress("UNCHECKED_CAST")
    private fun cast(value: Any): T? = if (type == null) value as T else type.safeCast(value)
}
