/*
 * Checks NavFlow: repeated equal values each reach updates, a filterIsInstance view shares the
 * base flow's one value (null when that value has another type), and firstIsInstance returns a
 * matching current value or suspends until one is emitted.
 */
package application.presentation.util.coroutines

import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.*

@OptIn(ExperimentalCoroutinesApi::class)
class NavFlowTest {
    @Test
    fun equalValuesAreSeenTwice() = runTest {
        val nav = NavFlow("start")
        val seen = mutableListOf<String>()
        // UnconfinedTestDispatcher starts collecting before the emits, and "start" is not
        // expected, so updates delivers only values emitted later.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { nav.updates.toList(seen) }
        nav.emit("x")
        nav.emit("x")
        assertEquals(listOf("x", "x"), seen)
    }

    @Test
    fun viewSharesAndClearsBaseValue() = runTest {
        val base = NavFlow<Any>(1)
        val view = base.filterIsInstance(String::class)
        assertNull(view.value)
        view.emit("b")
        assertEquals("b", base.value)
        view.clear()
        assertNull(base.value)
    }

    @Test
    fun firstIsInstanceTakesPendingOrWaits() = runTest {
        val nav = NavFlow<Any>("s")
        assertEquals("s", nav.firstIsInstance(String::class))
        val next = async { nav.firstIsInstance(Int::class) }
        nav.emit("t")
        runCurrent()
        assertFalse(next.isCompleted)
        nav.emit(5)
        assertEquals(5, next.await())
    }
}
