// Stand-in for the services library's binder proxy.
package m3

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

open class a_2(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder() = remote

    fun b(): Parcel {
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    fun g(parcel: Parcel, code: Int) {
        c(parcel, code).recycle()
    }

    // The reply is read past its exception header; the caller recycles it.
    fun c(parcel: Parcel, code: Int): Parcel {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, parcel, reply, 0)
            reply.readException()
        } finally {
            parcel.recycle()
        }
        return reply
    }
}
