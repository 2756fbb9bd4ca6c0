// Stand-in for the location library's client, service proxy, callback and parcels, and for the
// phone's location service itself: a Binder that answers with Android's last known GPS location.
package p3

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

const val DESCRIPTOR = "p3.j0_2"

class o_2(private val service: IBinder, private val features: Array<f3.Feature>?) : f3.h_2() {
    override fun k() = features
    override fun m(): IInterface = j0_2(service)
}

class j0_2(remote: IBinder) : m3.a_2(remote, DESCRIPTOR)

// Hands the Location it is called with to the task source.
class l_2(private val source: v3.k_2) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        source.a(e_2.a(data, Location.CREATOR))
        return true
    }
}

class r_2(@JvmField val a: Int, b: Any?, @JvmField val c: IBinder?, d: Any?, e: Any?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(a)
        dest.writeStrongBinder(c)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<r_2> {
            override fun createFromParcel(source: Parcel) = r_2(source.readInt(), null, source.readStrongBinder(), null, null)
            override fun newArray(size: Int) = arrayOfNulls<r_2>(size)
        }
    }
}

object e_2 {
    @JvmStatic
    fun b(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }

    @JvmStatic
    fun <T> a(parcel: Parcel, creator: Parcelable.Creator<T>): T? =
        if (parcel.readInt() == 0) null else creator.createFromParcel(parcel)
}

// The location service: 7 returns the last location; 82 and 90 call back the binder they carry.
open class LocationService(private val context: Context) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(DESCRIPTOR)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        reply?.writeNoException()
        if (code == 7) {
            e_2.b(reply!!, location)
            return true
        }
        e_2.a(data, r3.e_2.CREATOR)
        val callback = if (code == 82) data.readStrongBinder() else e_2.a(data, r_2.CREATOR)!!.c!!
        val call = Parcel.obtain()
        e_2.b(call, location)
        callback.transact(FIRST_CALL_TRANSACTION, call, null, FLAG_ONEWAY)
        call.recycle()
        return true
    }
}
