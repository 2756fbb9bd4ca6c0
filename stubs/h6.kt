// Stand-in for the coroutines library's flow collector.
package h6

import kotlin.coroutines.Continuation

interface g_2 {
    fun b(value: Any?, continuation: Continuation<Any?>): Any?
}
