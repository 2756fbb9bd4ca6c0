// Stand-in for the Tasks library: a continuation, a task and a source that completes its task.
package v3

interface a_2 {
    fun b(task: j_2): Any?
}

interface j_2 {
    fun f(): Boolean
    fun d(): Any?
    fun c(): Exception?
}

class k_2 {
    private var done = false
    private var result: Any? = null

    // The task this source completes; it succeeds once a(result) is called.
    val task: j_2 = object : j_2 {
        override fun f() = done
        override fun d() = result
        // Unlike real Tasks, this task never fails: c() is always null.
        override fun c(): Exception? = null
    }

    fun a(result: Any?) {
        this.result = result
        done = true
    }
}
