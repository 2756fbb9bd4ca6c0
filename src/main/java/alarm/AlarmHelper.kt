/*
 * Rings a device alarm on a schedule kept in the avt_lost_state preferences, and also unwraps an
 * RPC response and chooses how a location request is sent to a location service. onAlarmTick reads
 * the active flag, alarm_every and alarm_last to decide whether an alarm is due. When one is due,
 * it clamps alarm_secs and starts a daemon thread running AlarmRunnable. playAlarm raises the
 * alarm stream to maximum, loops the default sound and polls the active flag every 500 ms, so
 * clearing that flag cuts the alarm short. The static alarmRinging flag stops a new alarm from
 * starting while it is set.
 */
package alarm

import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import runnables.AlarmRunnable
import java.io.IOException

class AlarmHelper() : v3.a_2, n5.g_2, k1.f_2, e3.n_2 {

    constructor(owner: p0.p_2) : this()

    companion object {
        @JvmField
        var instance: AlarmHelper? = null

        // Volatile so a write from one thread is seen by the others; onAlarmTick sets it to true
        // and returns early while it is true.
        @Volatile
        @JvmField
        var alarmRinging = false

        // Holds the last alarm_every value that was logged; starting at -1 makes the first tick
        // log unless the stored value is -1.
        @JvmField
        var lastInterval = -1

        // Each of these six fields holds its own instance, separate from the one getInstance
        // creates lazily.
        @JvmField
        val shared = AlarmHelper()

        @JvmField
        val common = AlarmHelper()

        @JvmField
        val standard = AlarmHelper()

        @JvmField
        val basic = AlarmHelper()

        @JvmField
        val plain = AlarmHelper()

        @JvmField
        val simple = AlarmHelper()

        @JvmStatic
        @Synchronized
        fun getInstance(): AlarmHelper {
            // Synchronized, so callers racing here get the same instance.
            if (instance == null) instance = AlarmHelper()
            return instance!!
        }

        @JvmStatic
        fun playAlarm(ctx: Context, secs: Int) {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Saved before the volume is raised so the finally block can restore it.
            val origVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
            var mp: MediaPlayer? = null
            try {
                // alza il volume di allarme al massimo mentre suona
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
                var uri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                // Falls back to the ringtone, then the notification sound, when no earlier default
                // is set.
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                mp = MediaPlayer()
                mp.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                mp.setDataSource(ctx, uri)
                // Looping keeps the sound going for the whole countdown below, whatever the clip
                // length.
                mp.isLooping = true
                mp.prepare()
                mp.start()
                Log.d("AVTLOST", "alarm on for " + secs + " s")
                // Remaining time in ms, reduced by 500 per pass: secs=15 gives 30 passes, about 15
                // s.
                var end = secs * 1000
                while (end > 0) {
                    // Reads the flag on every pass, so clearing active stops the alarm within
                    // about 500 ms.
                    if (!ctx.getSharedPreferences("avt_lost_state", Context.MODE_PRIVATE).getBoolean("active", false)) break
                    try { Thread.sleep(500) } catch (e: InterruptedException) { break }
                    end -= 500
                }
            } catch (e: Exception) {
                // A failure at any step is only logged; the finally block still stops, releases
                // and restores the volume.
                Log.w("AVTLOST", "alarm failed: " + e.javaClass.simpleName
                        + " " + (e.message ?: ""))
            } finally {
                // stop + release + ripristino volume in QUALSIASI caso, anche se l'allarme salta prima
                if (mp != null) { try { mp.stop() } catch (ignored: Exception) {} }
                if (mp != null) { try { mp.release() } catch (ignored: Exception) {} }
                try { am.setStreamVolume(AudioManager.STREAM_ALARM, origVol, 0) } catch (ignored: Exception) {}
                Log.d("AVTLOST", "alarm off")
            }
        }
    }

    @Throws(IOException::class)
    override fun b(rpcResponse: v3.j_2): Any? {
        // When f() is true, the payload from d() is returned as a Bundle; otherwise the value from
        // c() is logged and becomes the cause of the IOException.
        if (rpcResponse.f()) {
            return rpcResponse.d() as Bundle?
        }
        if (Log.isLoggable("Rpc", Log.DEBUG)) {
            Log.d("Rpc", "Error making request: " + rpcResponse.c())
        }
        throw IOException("SERVICE_NOT_AVAILABLE", rpcResponse.c())
    }

    /**
     * Chooses one of three request paths from the features the service reports, checking them in a
     * fixed order of preference.
     */
    override fun d(requester: f3.h_2, rpcClient: Any?) {
        val taskSource = rpcClient as v3.k_2
        val locationService: f3.h_2 = requester as p3.o_2
        val locationRequest = r3.e_2(Long.MAX_VALUE, 0, false, null)
        // a call is used only when the service reports its feature at version 1 or later
        var locationUpdatesWithCallback = false
        val features = locationService.k()
        if (features != null) {
            for (feature in features) {
                if ("location_updates_with_callback" == feature.a) {
                    locationUpdatesWithCallback = feature.a() >= 1L
                    break
                }
            }
        }
        if (locationUpdatesWithCallback) {
            val locationProxy: m3.a_2 = locationService.m() as p3.j0_2
            val callback = p3.l_2(taskSource)
            val callbackRequest = p3.r_2(4, null, callback, null, null)
            val parcel = locationProxy.b()
            p3.e_2.b(parcel, locationRequest)
            p3.e_2.b(parcel, callbackRequest)
            locationProxy.g(parcel, 90)
        } else {
            // Same version check as above, for the second feature, used only when the first is
            // absent or too old.
            var isSupported = false
            val lastLocationFeatures = locationService.k()
            if (lastLocationFeatures != null) {
                for (feature in lastLocationFeatures) {
                    if ("get_last_location_with_request" == feature.a) {
                        isSupported = feature.a() >= 1L
                        break
                    }
                }
            }
            if (isSupported) {
                val locationProxy: m3.a_2 = locationService.m() as p3.j0_2
                val callback = p3.l_2(taskSource)
                val parcel = locationProxy.b()
                p3.e_2.b(parcel, locationRequest)
                parcel.writeStrongBinder(callback)
                locationProxy.g(parcel, 82)
                return
            }
            // With neither feature, the location is read synchronously from the reply, the parcel
            // is recycled, and the result goes straight to the task source.
            val locationProxy: m3.a_2 = locationService.m() as p3.j0_2
            val parcel = locationProxy.c(locationProxy.b(), 7)
            val location = p3.e_2.a(parcel, Location.CREATOR)
            parcel.recycle()
            taskSource.a(location)
        }
    }

    /**
     * Synchronized on this instance, so ticks on the same instance run one at a time.
     */
    @Synchronized
    fun onAlarmTick(c: ContextWrapper) {
        try {
            val p = c.getSharedPreferences("avt_lost_state", Context.MODE_PRIVATE)
            if (!p.getBoolean("active", false)) return
            val every = p.getInt("alarm_every", 0)
            if (every != lastInterval) {
                lastInterval = every
                Log.d("AVTLOST", "alarm: every=" + every + " s, length=" + p.getInt("alarm_secs", 15) + " s")
            }
            // A zero or negative interval turns scheduled alarms off.
            if (every <= 0) return
            if (alarmRinging) return
            val now = System.currentTimeMillis()
            var last = p.getLong("alarm_last", 0)
            if (last == 0L || last > now) {
                // On the first tick, or when the stored time is ahead of the clock, the last alarm
                // is backdated so the first one fires about 20 s later, or one interval later when
                // that is shorter: every=300 gives last = now - 280000, every=10 gives last = now.
                last = now - maxOf(every.toLong() * 1000L - 20000L, 0L)
                p.edit().putLong("alarm_last", last).apply()
            }
            // Not yet due: with every=300 and last set 100000 ms ago, 100000 < 300000, so it
            // returns.
            if (now - last < every.toLong() * 1000L) return
            // Stored before ringing, so the next interval counts from the start of this alarm.
            p.edit().putLong("alarm_last", now).apply()
            alarmRinging = true
            var secs = p.getInt("alarm_secs", 15)
            // Clamped to 3..60 s: alarm_secs=90 rings 60 s, alarm_secs=1 rings 3 s.
            if (secs < 3) secs = 3
            if (secs > 60) secs = 60
            // Passes the application context, which outlives the wrapper given to this method.
            val t = Thread(AlarmRunnable(secs, 1, c.applicationContext))
            // A daemon thread does not keep the process's JVM alive.
            t.isDaemon = true
            t.start()
        } catch (e: Exception) {
            Log.w("AVTLOST", "alarm tick failed: " + e.javaClass.simpleName)
        }
    }
}
