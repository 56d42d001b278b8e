/*
 * Rings one alarm when started with ACTION_START and the alarm_id and alarm_name extras. It
 * registers a high-importance channel with its sound muted, posts an ongoing alarm notification
 * whose content and full-screen intent both open AlarmRingActivity for that alarm, and enters the
 * foreground. It then starts a looping MediaPlayer and a repeating vibration. The player and
 * vibrator fields hold what is running. stopRinging releases both, and it runs before each new
 * ring and again in onDestroy, so a stopService call from the ring screen silences the sound and
 * the vibration.
 */
package com.mk.skyalarms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Rings an alarm: a foreground notification whose full-screen intent opens the ring screen, the
 * alarm sound looping on the alarm stream, and vibration, until the ring screen stops the service.
 */
class AlarmService : Service() {
    /**
     * Null before the first ring and after stopRinging; it holds the MediaPlayer even when
     * playback failed to start.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent also lands here, because intent?.action is then null; START_NOT_STICKY
        // asks the system not to recreate the service on its own after it is killed.
        if (intent?.action != ACTION_START) {
            stopSelf()
            return START_NOT_STICKY
        }
        val id = intent.getIntExtra("alarm_id", -1)
        val name = intent.getStringExtra("alarm_name") ?: getString(R.string.default_alarm_name)

        val nm = getSystemService(NotificationManager::class.java)
        // The channel's own sound is set to null, so the only sound comes from the MediaPlayer on
        // the alarm usage.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = getString(R.string.channel_desc); setSound(null, null) }
        )
        // The alarm id is the request code, so each alarm gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        val ring = PendingIntent.getActivity(
            this, id,
            Intent(this, AlarmRingActivity::class.java)
                .putExtra("alarm_id", id)
                .putExtra("alarm_name", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(name)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(ring)
            .setFullScreenIntent(ring, true)
            .build()
        // The fixed NOTIFICATION_ID means a second start replaces the first notification instead
        // of adding another.
        startForeground(NOTIFICATION_ID, notification)
        startRinging()
        return START_NOT_STICKY
    }

    private fun startRinging() {
        // Releases any player that is already playing, so a second start does not layer two
        // sounds.
        stopRinging()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // If setDataSource, prepare or start throws, player still keeps the unstarted instance,
        // and stopRinging later releases it.
        player = MediaPlayer().also { p ->
            try {
                p.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                p.setDataSource(this, uri)
                p.isLooping = true
                p.prepare()
                p.start()
            } catch (_: Exception) { // no playable alarm sound: the vibration still rings
            }
        }
        vibrator = getSystemService(Vibrator::class.java)?.also {
            // The waveform is a 0 ms wait, 800 ms of vibration and 600 ms of pause; repeat index 0
            // loops it from the start until cancel is called.
            it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        }
    }

    private fun stopRinging() {
        player?.release()
        player = null
        vibrator?.cancel()
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    private companion object {
        const val ACTION_START = "com.mk.skyalarms.START"
        const val CHANNEL_ID = "alarms"
        const val NOTIFICATION_ID = 1
    }
}
