/*
 * Robolectric tests that drive AlarmService through the avt_lost_state preferences and watch the
 * alarm's MediaPlayer and the STREAM_ALARM volume. start writes the prefs and registers playable
 * media for the default alarm URI. It records every player created, starts the service and
 * advances the paused main looper one second so a tick runs. Ringing happens on another thread, so
 * checks poll with waitUntil. AlarmHelper.alarmRinging is class-level state read across all tests.
 */
package alarm

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("avt_lost_state", 0)
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val players = mutableListOf<MediaPlayer>()

    private fun volume() = audio.getStreamVolume(AudioManager.STREAM_ALARM)

    // Starts the service with the given prefs and ticks it for a second.
    private fun start(every: Int, secs: Int, agoMs: Long?, playable: Boolean = true) {
        val edit = prefs.edit().putBoolean("active", true).putInt("alarm_every", every).putInt("alarm_secs", secs)
        // A null agoMs leaves alarm_last absent, and a negative one puts it in the future.
        if (agoMs != null) edit.putLong("alarm_last", System.currentTimeMillis() - agoMs)
        edit.commit()
        // The shadow player's setDataSource throws IllegalArgumentException for a source with no
        // media info, which the failure test relies on. MediaInfo gives a 60000 ms duration and no
        // preparation delay.
        if (playable) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI),
                ShadowMediaPlayer.MediaInfo(60000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        Robolectric.buildService(AlarmService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Polls every 20 ms until done or the time runs out, then checks once more, so a condition met
     * at the deadline still counts.
     */
    private fun waitUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        return done()
    }

    private fun ringing() = waitUntil(2000) { players.isNotEmpty() && shadowOf(players[0]).state == State.STARTED }

    @Test
    fun dueAlarmRingsAtFullVolumeThenRestores() {
        // With a 300 s interval and the last alarm 301 s ago, the first tick is due and rings for
        // 3 s.
        start(300, 3, 301000)
        assertTrue(ringing())
        assertTrue(players[0].isLooping)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), volume())
        // The ring must have reset alarm_last to within 3 s of now.
        assertTrue(System.currentTimeMillis() - prefs.getLong("alarm_last", 0) < 3000)
        // The 3 s ring is given 5 s to finish and clear the flag.
        assertTrue(waitUntil(5000) { !AlarmHelper.alarmRinging })
        assertEquals(State.END, shadowOf(players[0]).state)
        // The stream was never set in this test, so reading its starting level again shows the
        // volume was put back.
        assertEquals(0, volume())
    }

    @Test
    fun clearingActiveStopsTheRing() {
        // A 60 s ring must stop within 1.2 s of active turning false, so the ringing thread has to
        // notice the flag while it plays.
        start(300, 60, 301000)
        assertTrue(ringing())
        prefs.edit().putBoolean("active", false).commit()
        assertTrue(waitUntil(1200) { !AlarmHelper.alarmRinging })
    }

    @Test
    fun firstTickOrNoIntervalDoesNotRing() {
        val before = System.currentTimeMillis()
        start(300, 3, null)
        val last = prefs.getLong("alarm_last", 0)
        // With no alarm_last, the tick stores a time 280 s back rather than ringing. The range
        // bounds it using the clock before start and after it.
        assertTrue(last in before - 280000..System.currentTimeMillis() - 280000)
        // With alarm_last 5 s in the future and a 10 s interval, the tick must leave it no later
        // than now.
        start(10, 3, -5000)
        assertTrue(prefs.getLong("alarm_last", 0) <= System.currentTimeMillis())
        // An alarm_every of 0 must not ring, even 301 s after alarm_last.
        start(0, 3, 301000)
        assertFalse(AlarmHelper.alarmRinging)
        // None of the three starts may have created a player.
        assertTrue(players.isEmpty())
    }

    @Test
    fun failedRingIsLoggedAndRestoresTheVolume() {
        // Volume 2 is set before the ring so that its return after the failure can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        start(300, 3, 301000, playable = false)
        assertTrue(waitUntil(3000) { !AlarmHelper.alarmRinging })
        // The failure is logged under AVTLOST as "alarm failed: " followed by the exception's
        // class name.
        assertTrue(ShadowLog.getLogsForTag("AVTLOST").any { it.msg.startsWith("alarm failed: IllegalArgumentException") })
        assertEquals(2, volume())
    }
}
