// Stand-in for the location library's last-location request.
package r3

import android.os.Parcel
import android.os.Parcelable

class e_2(val a: Long, val b: Int, val c: Boolean, val d: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(a)
        dest.writeInt(b)
        dest.writeInt(if (c) 1 else 0)
        dest.writeString(d)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<e_2> {
            override fun createFromParcel(source: Parcel) =
                e_2(source.readLong(), source.readInt(), source.readInt() != 0, source.readString())

            override fun newArray(size: Int) = arrayOfNulls<e_2>(size)
        }
    }
}
