/*
 * Keeps a voice call alive as a microphone-type foreground service with an ongoing notification. A
 * caller gets a Lease from begin(), which records it as pending and starts the service.
 * onStartCommand then promotes the lease with the matching call id to owner and completes its
 * ready signal. Closing the lease stops the service, while the notification's end action or
 * Android destroying the service reports back through the lease's onStop. Only one lease can exist
 * at a time, because pending stays set until the lease closes or the service is destroyed.
 */
package com.lorvevik.launch.game

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.ServiceCompat

import com.lorvevik.launch.MainActivity

import kotlinx.coroutines.CompletableDeferred

class VoiceForegroundService : Service() {
    /**
     * Handle for one call's foreground session. onStop gets null when the call is ended from the
     * notification, and a reason when Android destroys the service.
     */
    class Lease(
        val id: String,
        val onStop: (String?) -> Unit,
    ) {
        /**
         * Completes when the service goes foreground for this lease, or fails if startForeground
         * throws.
         */
        val ready = CompletableDeferred<Unit>()
        /**
         * Set only after promotion, so closing the lease before then just clears pending.
         */
        var service: VoiceForegroundService? = null

        fun close() {
            // Clearing pending lets begin() accept a new call; until then it stays set for the
            // whole call.
            if (pending === this) pending = null
            service?.finish()
            service = null
        }
    }

    private var owner: Lease? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val id = intent?.getStringExtra(EXTRA_CALL_ID)
        when (intent?.action) {
            ACTION_START -> promote(id, startId)
            // Only an owner whose id matches is told to stop, so an end tap from an older call's
            // notification is ignored.
            ACTION_END -> owner?.takeIf { it.id == id }?.onStop(null)
            else -> Unit
        }
        // Stops when nothing runs or waits, such as an end tap after the call closed;
        // stopSelfResult ignores this if a newer start has arrived.
        if (owner == null && pending == null) stopSelfResult(startId)
        return START_NOT_STICKY
    }

    private fun promote(
        id: String?,
        startId: Int,
    ) {
        val lease = pending?.takeIf { it.id == id }
        // A start with no matching lease must not replace the notification of a call that is
        // already running.
        if (lease == null && owner != null) return
        try {
            // A service launched through startForegroundService must reach startForeground even
            // when no lease matches, or Android faults the app.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification(lease?.id),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
            )
        } catch (_: RuntimeException) {
            lease?.ready?.completeExceptionally(VoiceAudioFailure(START_ERROR))
            stopSelfResult(startId)
            return
        }
        if (lease == null) {
            // With no lease to serve, the placeholder notification is dropped once this start is
            // the latest and no lease is waiting.
            if (pending == null && stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }
        owner = lease
        lease.service = this
        lease.ready.complete(Unit)
    }

    /**
     * Reached only through Lease.close(), so onDestroy later finds no owner and stays silent.
     */
    private fun finish() {
        owner = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * If owner is still set, the service ended without close(), so the lease is detached and told
     * why.
     */
    override fun onDestroy() {
        owner?.let {
            owner = null
            it.service = null
            if (pending === it) pending = null
            it.onStop("Android sesli görüşmeyi durdurdu.")
        }
        super.onDestroy()
    }

    private fun notification(id: String?): Notification {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Sesli görüşmeler", NotificationManager.IMPORTANCE_LOW))
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("JozzLaunch sesli görüşme")
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setShowWhen(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        // With no id, the notification has no tap or end action; this is the placeholder used for
        // unmatched starts.
        if (id != null) {
            val opener = Intent(this, MainActivity::class.java)
                .setAction(ACTION_OPEN)
                .putExtra(EXTRA_CALL_ID, id)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            val stop = Intent(this, VoiceForegroundService::class.java)
                .setAction(ACTION_END)
                .putExtra(EXTRA_CALL_ID, id)
            // CANCEL_CURRENT replaces the earlier PendingIntent with the same request code, so its
            // extras carry this call's id.
            builder
                .setContentText("Görüşmeye dönmek için dokun.")
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        opener,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ))
                .addAction(
                    Notification.Action.Builder(
                        null,
                        "Görüşmeyi bitir",
                        PendingIntent.getService(
                            this,
                            0,
                            stop,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )).build(),
                )
        }
        return builder.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun begin(
            context: Context,
            id: String,
            onStop: (String?) -> Unit,
        ): Lease {
            // Only one lease may be outstanding; its ready signal tells whether the service really
            // went foreground.
            if (pending != null) throw VoiceAudioFailure("Bir sesli görüşme zaten açık.")
            val lease = Lease(id, onStop)
            pending = lease
            try {
                context.startForegroundService(
                    Intent(context, VoiceForegroundService::class.java)
                        .setAction(ACTION_START)
                        .putExtra(EXTRA_CALL_ID, id),
                )
            } catch (_: RuntimeException) {
                // Clearing pending here keeps a failed start from blocking the next begin().
                lease.close()
                throw VoiceAudioFailure(START_ERROR)
            }
            return lease
        }

        const val START_ERROR = "Android mikrofon hizmetini başlatamadı. Uygulama açıkken tekrar dene."

        /**
         * Returns the call id only for the notification's open intent, and null for any other
         * intent.
         */
        fun callToOpen(intent: Intent?): String? =
            intent?.takeIf { it.action == ACTION_OPEN }?.getStringExtra(EXTRA_CALL_ID)

        // Lease handed out by begin() that the service has not yet taken over.
        private var pending: Lease? = null
        private const val ACTION_START = "com.lorvevik.launch.voice.START"
        private const val ACTION_OPEN = "com.lorvevik.launch.voice.OPEN"
        private const val ACTION_END = "com.lorvevik.launch.voice.END"
        private const val EXTRA_CALL_ID = "voiceCallId"
        private const val CHANNEL_ID = "voice-calls"
        /**
         * One shared id, so each startForeground replaces the previous notification.
         */
        private const val NOTIFICATION_ID = 701
    }
}
