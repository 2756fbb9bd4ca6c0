// Stand-in for the services library's remote call, run on a connected client.
package e3

interface n_2 {
    fun d(client: f3.h_2, source: Any?)
}
