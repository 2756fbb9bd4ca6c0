// Stand-in for the services library's connected client and the features its service reports.
package f3

import android.os.IInterface

abstract class h_2 {
    abstract fun k(): Array<Feature>?
    abstract fun m(): IInterface
}

class Feature(@JvmField val a: String, private val version: Long) {
    fun a() = version
}
