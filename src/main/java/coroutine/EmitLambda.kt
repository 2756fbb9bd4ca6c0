/*
 * Forwards one value to a h6.g_2 collector's b and completes with Unit, as a two-argument suspend
 * lambda built by hand on the internal SuspendLambda, which is why visibility errors are
 * suppressed. invoke makes a fresh copy through create, which stores the value in result, then
 * starts it at label 0. If b returns COROUTINE_SUSPENDED, the caller is told to wait, and the same
 * object is later resumed at label 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class EmitLambda(
    val flow: h6.g_2,
    completion: Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Carries the value to emit from create to label 0; it is not the result parameter of
     * invokeSuspend.
     */
    var result: Any? = null
    var label: Int = 0

    /**
     * Label 0 passes the stored value to flow.b once; label 1 is reached only when resumed after
     * flow.b suspended, and then rethrows a failed result or completes with Unit.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                val value: Any? = this.result
                // Set before calling b so that a resumption after suspension enters branch 1
                // instead of emitting a second time.
                label = 1
                if (flow.b(value, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }

            1 -> {
                result.getOrThrow()
                return Unit
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val suspendLambda = EmitLambda(flow, completion as Continuation<Any?>)
        // The first invoke argument is kept in result and read at label 0.
        suspendLambda.result = value
        return suspendLambda
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = create(p1, p2 as Continuation<*>) as EmitLambda
        // Result.success(Unit) only starts the body; label 0 ignores it and reads this.result.
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
