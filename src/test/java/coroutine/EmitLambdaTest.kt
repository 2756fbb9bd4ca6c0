/*
 * Runs EmitLambda as an ordinary suspend (Any?) -> Any? through startCoroutine. A fake collector
 * records each value and either returns Unit or suspends, keeping its continuation in suspended.
 * The tests check that b gets the value once, that completion waits until the collector is
 * resumed, and that a failure passed on resume becomes the coroutine's result.
 */
package coroutine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine

class EmitLambdaTest {

    private val emitted = mutableListOf<Any?>()
    private var suspended: Continuation<Any?>? = null
    private var completed: Result<Any?>? = null

    private fun emit(value: Any?, suspend: Boolean) {
        val collector = object : h6.g_2 {
            override fun b(value: Any?, continuation: Continuation<Any?>): Any? {
                emitted += value
                if (!suspend) return Unit
                suspended = continuation
                return COROUTINE_SUSPENDED
            }
        }
        @Suppress("UNCHECKED_CAST")
        val lambda = EmitLambda(collector, null) as suspend (Any?) -> Any?
        lambda.startCoroutine(value, Continuation(EmptyCoroutineContext) { completed = it })
    }

    @Test
    fun emitsOnceAndCompletesWithUnit() {
        emit("v", false)
        assertEquals(listOf<Any?>("v"), emitted)
        assertEquals(Result.success(Unit), completed)
    }

    @Test
    fun completesOnlyWhenTheSuspendedCollectorResumes() {
        emit("v", true)
        // b returned COROUTINE_SUSPENDED, so completion has not been called yet.
        assertNull(completed)
        // Resuming enters label 1; emitted still holding one value shows b is not called again.
        suspended!!.resume(Unit)
        assertEquals(listOf<Any?>("v"), emitted)
        assertEquals(Result.success(Unit), completed)
        emit("w", true)
        val failure = IllegalStateException()
        // Label 1 rethrows this failure through getOrThrow, so it reaches completion as the
        // coroutine's result.
        suspended!!.resumeWith(Result.failure(failure))
        assertEquals(failure, completed!!.exceptionOrNull())
    }
}
