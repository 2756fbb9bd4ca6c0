package alarm

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import f3.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AlarmHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun task(succeeded: Boolean, result: Any?, exception: Exception?) = object : v3.j_2 {
        override fun f() = succeeded
        override fun d() = result
        override fun c() = exception
    }

    @Test
    fun rpcAnswerIsTheBundleOrAnIOException() {
        val continuation: v3.a_2 = AlarmHelper()
        val bundle = Bundle()
        assertSame(bundle, continuation.b(task(true, bundle, null)))

        val cause = IllegalStateException("down")
        try {
            continuation.b(task(false, null, cause))
            fail("no IOException")
        } catch (e: IOException) {
            assertEquals("SERVICE_NOT_AVAILABLE", e.message)
            assertSame(cause, e.cause)
        }
    }

    // Records the codes sent to the location service.
    private val codes = mutableListOf<Int>()

    private fun lastLocation(features: Array<Feature>?): Location? {
        val service = p3.LocationService(context)
        val recorder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                codes += code
                return service.transact(code, data, reply, flags)
            }
        }
        val source = v3.k_2()
        val call: e3.n_2 = AlarmHelper()
        call.d(p3.o_2(recorder, features), source)
        assertTrue(source.task.f())
        return source.task.d() as Location?
    }

    @Test
    fun lastLocationTakesThePathTheFeaturesAllow() {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 45.5
        location.longitude = 9.25
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(location)

        val paths = listOf(
            arrayOf(Feature("location_updates_with_callback", 1)) to 90,
            arrayOf(Feature("get_last_location_with_request", 1)) to 82,
            null to 7,
            // features below version 1 are passed over
            arrayOf(Feature("location_updates_with_callback", 0), Feature("get_last_location_with_request", 0)) to 7,
        )
        for ((features, code) in paths) {
            codes.clear()
            val found = lastLocation(features)!!
            assertEquals(listOf(code), codes)
            assertEquals(45.5, found.latitude, 0.0)
            assertEquals(9.25, found.longitude, 0.0)
        }
    }

    @Test
    fun noLastLocationGivesNull() {
        assertNull(lastLocation(null))
        assertNull(lastLocation(arrayOf(Feature("location_updates_with_callback", 1))))
    }
}
