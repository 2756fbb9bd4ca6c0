/*
 * Robolectric tests for AlarmHelper's b and d. b gets fake v3.j_2 tasks: a successful one must
 * return the task's own result, and a failed one must throw an IOException with the failure as its
 * cause. d runs against a p3.LocationService whose onTransact records each transaction code. The
 * tests check which code each feature list leads to, and that the location comes back through the
 * k_2 source's task.
 */
package alarm

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Parcel
import f3.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AlarmHelperTest {

    private val context = RuntimeEnvironment.getApplication()
    private val codes = mutableListOf<Int>()

    private fun task(succeeded: Boolean, result: Any?, exception: Exception?) = object : v3.j_2 {
        override fun f() = succeeded
        override fun d() = result
        override fun c() = exception
    }

    @Test
    fun rpcAnswerIsTheBundleOrAnIOException() {
        val bundle = Bundle()
        // assertSame requires the very Bundle from the task, not a copy.
        assertSame(bundle, AlarmHelper().b(task(true, bundle, null)))
        val cause = IllegalStateException("down")
        // The cast makes the test fail with ClassCastException if b throws anything other than an
        // IOException.
        val e = runCatching { AlarmHelper().b(task(false, null, cause)) }.exceptionOrNull() as IOException
        assertEquals("SERVICE_NOT_AVAILABLE", e.message)
        assertSame(cause, e.cause)
    }

    // Asks the location service, recording the codes it is sent.
    private fun lastLocation(features: Array<Feature>?): Location? {
        val service = object : p3.LocationService(context) {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The code is recorded before delegating, so it is kept even if the service then
                // throws.
                codes += code
                return super.onTransact(code, data, reply, flags)
            }
        }
        val source = v3.k_2()
        AlarmHelper().d(p3.o_2(service, features), source)
        // d must complete the source before it returns; every path here is an in-process binder
        // call.
        assertTrue(source.task.f())
        return source.task.d() as Location?
    }

    @Test
    fun lastLocationTakesThePathTheFeaturesAllow() {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 45.5
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        // Each feature list is paired with the single transaction code expected. 7 is answered in
        // the reply, while 82 and 90 answer through a callback binder.
        val paths = listOf(
            arrayOf(Feature("location_updates_with_callback", 1)) to 90,
            arrayOf(Feature("get_last_location_with_request", 1)) to 82,
            null to 7,
            // features below version 1 are passed over
            arrayOf(Feature("location_updates_with_callback", 0), Feature("get_last_location_with_request", 0)) to 7,
        )
        for ((features, code) in paths) {
            codes.clear()
            // The 45.5 latitude simulated above must come back on every path.
            assertEquals(45.5, lastLocation(features)!!.latitude, 0.0)
            assertEquals(listOf(code), codes)
        }
    }

    @Test
    fun noLastLocationGivesNull() {
        // No location is simulated here, so the service writes the null marker and the task must
        // succeed with null.
        assertNull(lastLocation(null))
    }
}
