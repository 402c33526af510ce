/*
 * Shows a small rounded panel with a Wi-Fi icon and a battery icon, each drawn on a Canvas, and a
 * spoken description for each. Wi-Fi state comes from a ConnectivityManager callback and battery
 * state from the sticky battery broadcast. Both are registered on every lifecycle start and
 * unregistered on stop, and they write into remembered state that recomposes the panel. The
 * battery extras go through toHomeBatteryStatus into homeBatteryStatus, which turns them into a
 * percent and a charging flag.
 */
package com.lorvevik.launch.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import java.text.NumberFormat

/**
 * The Wi-Fi slash and the charging bolt are drawn over the icons in this colour so they cut a gap
 * in whatever lies beneath them.
 */
private val StatusBackground = Color(0xEB1C1A30)
private val StatusForeground = Color(0xFFF3EFFC)
private val StatusMuted = Color(0xFFB8B2CD)

@Composable
fun HomeDeviceStatus(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The application context is used both as the remember key and for the registrations, so the
    // listeners are never tied to an activity context.
    val appContext = context.applicationContext
    val wifiConnected = rememberWifiConnection(appContext)
    val battery = rememberBatteryStatus(appContext)
    val locale = LocalConfiguration.current.locales[0]
    // Recomputed only when the percent or the locale changes. For example, 57 becomes 0.57 and is
    // then formatted with the locale's own percent style.
    val percentText = remember(battery.percent, locale) {
        battery.percent?.let { NumberFormat.getPercentInstance(locale).format(it / 100.0) }
    }
    // The three cases map the tri-state result: null means no callback could be registered.
    val wifiDescription = when (wifiConnected) {
        true -> "Wi-Fi bağlı"
        false -> "Wi-Fi bağlı değil"
        null -> "Wi-Fi durumu bilinmiyor"
    }
    // Builds a description such as "Pil 57%, şarj oluyor"; the charging suffix is added even when
    // the level is unknown.
    val batteryDescription = buildString {
        append(if (percentText == null) "Pil seviyesi bilinmiyor" else "Pil $percentText")
        if (battery.charging) append(", şarj oluyor")
    }

    Column(
        modifier = modifier
            .background(StatusBackground, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End
    ) {
        // clearAndSetSemantics replaces the row's child semantics, so each row is read aloud as a
        // single description.
        Row(
            modifier = Modifier.clearAndSetSemantics {
                contentDescription = wifiDescription
            },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            WifiStatusIcon(connected = wifiConnected)
        }
        Row(
            modifier = Modifier.clearAndSetSemantics {
                contentDescription = batteryDescription
            },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BatteryStatusIcon(status = battery)
        }
    }
}

@Composable
private fun rememberWifiConnection(context: Context): Boolean? {
    // Holds null for unknown, false after a successful registration, and then whatever the
    // callbacks report.
    val connected = remember(context) { mutableStateOf<Boolean?>(null) }
    LifecycleStartEffect(context) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // Created fresh on each start, so networks seen during an earlier start are never counted
        // again.
        val connections = WifiConnections()
        // Callbacks run on the main looper, as the effect does, so they cannot run before
        // registration finishes. Once stop sets this flag to false, any callbacks still queued are
        // ignored rather than overwriting the state.
        var hasCallback = false
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val any = connections.update(network.networkHandle, true)
                if (hasCallback) connected.value = any
            }

            override fun onLost(network: Network) {
                val any = connections.update(network.networkHandle, false)
                if (hasCallback) connected.value = any
            }
        }
        // Only Wi-Fi transport networks are matched, so onAvailable and onLost fire only for those
        // networks.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        // Reset on every start, so a value from before the last stop is not shown while the
        // listener re-registers.
        connected.value = null
        if (connectivityManager != null) {
            try {
                // The main-looper Handler keeps the callback writes on the same thread that reads
                // hasCallback and the state.
                connectivityManager.registerNetworkCallback(
                    request,
                    callback,
                    Handler(Looper.getMainLooper())
                )
                hasCallback = true
                // Starts as false; onAvailable then raises it to true for each matching network
                // reported.
                connected.value = false
            } catch (e: SecurityException) {
                // Keep unknown.
            }
        }

        onStopOrDispose {
            if (hasCallback && connectivityManager != null) {
                // Failures while unregistering are swallowed, and the flag is cleared either way.
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            hasCallback = false
        }
    }
    return connected.value
}

@Composable
private fun rememberBatteryStatus(context: Context): HomeBatteryStatus {
    // Before the first broadcast the level is unknown and the battery is shown as not charging.
    val battery = remember(context) { mutableStateOf(HomeBatteryStatus(null, false)) }
    LifecycleStartEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                battery.value = intent.toHomeBatteryStatus()
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the
        // current battery status.
        val stickyIntent = ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The sticky result may be null. A null intent reads as not present, so the percent stays
        // null.
        battery.value = stickyIntent.toHomeBatteryStatus()

        onStopOrDispose {
            // Paired with the registration on each start, so exactly one receiver is registered
            // while the lifecycle is started.
            context.unregisterReceiver(receiver)
        }
    }
    return battery.value
}

/**
 * With a null receiver, present becomes false, because null == true is false. A missing
 * EXTRA_PRESENT defaults to true, and a missing level, scale or status falls back to -1, -1 and
 * unknown.
 */
internal fun Intent?.toHomeBatteryStatus(): HomeBatteryStatus {
    return homeBatteryStatus(
        present = this?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) == true,
        level = this?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1,
        scale = this?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1,
        status = this?.getIntExtra(
            BatteryManager.EXTRA_STATUS,
            BatteryManager.BATTERY_STATUS_UNKNOWN
        ) ?: BatteryManager.BATTERY_STATUS_UNKNOWN
    )
}

/**
 * Returns a percent only for a present battery with scale > 0 and 0 ≤ level ≤ scale. For example,
 * level 45 with scale 50 gives 4500 / 50 = 90, level 60 with scale 50 gives null, and any scale of
 * 0 gives null.
 */
internal fun homeBatteryStatus(
    present: Boolean,
    level: Int,
    scale: Int,
    status: Int
): HomeBatteryStatus {
    if (!present) return HomeBatteryStatus(percent = null, charging = false)
    // The multiplication is done in Long so that a large level times 100 cannot overflow Int
    // before the division.
    val percent = if (scale <= 0 || level !in 0..scale) {
        null
    } else {
        ((level * 100L) / scale).toInt()
    }
    // Only BATTERY_STATUS_CHARGING counts as charging; every other status, including full, reads
    // as false.
    return HomeBatteryStatus(
        percent = percent,
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
    )
}

@Composable
private fun WifiStatusIcon(connected: Boolean?) {
    Canvas(modifier = Modifier.size(16.dp)) {
        // Coordinates are written on a 16×16 grid, and this factor maps them to the Canvas's real
        // pixel size.
        val scale = size.width / 16f
        val color = if (connected == true) StatusForeground else StatusMuted
        val stroke = Stroke(
            width = scale * 1.35f,
            cap = StrokeCap.Round
        )

        // Both arcs share the centre (8, 11.5), with radii 6 and 3.6. They start at 222° and sweep
        // 96°, ending at 318°, so they are symmetric about 270°, which is straight up. For radius
        // 6 the bounds start at (2, 5.5) and span 12 units.
        listOf(6f, 3.6f).forEach { radius ->
            drawArc(
                color = color,
                startAngle = 222f,
                sweepAngle = 96f,
                useCenter = false,
                topLeft = Offset((8f - radius) * scale, (11.5f - radius) * scale),
                size = Size(radius * 2f * scale, radius * 2f * scale),
                style = stroke
            )
        }
        drawCircle(
            color = color,
            radius = 0.9f * scale,
            center = Offset(8f * scale, 11.5f * scale)
        )

        // Only a known disconnect adds the slash; unknown shows the muted icon with no slash.
        if (connected == false) {
            // A wider line in opaque background colour is drawn first to cut a gap through the
            // arcs, and the thin slash is drawn on top.
            drawLine(
                color = StatusBackground.copy(alpha = 1f),
                start = Offset(3.5f * scale, 3.5f * scale),
                end = Offset(12.5f * scale, 12.5f * scale),
                strokeWidth = 3.2f * scale,
                cap = StrokeCap.Round
            )
            drawLine(
                color = color,
                start = Offset(3.5f * scale, 3.5f * scale),
                end = Offset(12.5f * scale, 12.5f * scale),
                strokeWidth = stroke.width,
                cap = stroke.cap
            )
        }
    }
}

@Composable
private fun BatteryStatusIcon(status: HomeBatteryStatus) {
    Canvas(modifier = Modifier.size(16.dp)) {
        val scale = size.width / 16f
        val color = StatusForeground
        // The body outline spans x 1–13 and y 4–12, and the short line at x 15 forms the terminal
        // nub.
        drawRoundRect(
            color = color,
            topLeft = Offset(1f * scale, 4f * scale),
            size = Size(12f * scale, 8f * scale),
            cornerRadius = CornerRadius(1.5f * scale, 1.5f * scale),
            style = Stroke(width = 1.15f * scale)
        )
        drawLine(
            color = color,
            start = Offset(15f * scale, 7f * scale),
            end = Offset(15f * scale, 9f * scale),
            strokeWidth = 1.1f * scale,
            cap = StrokeCap.Round
        )
        // An unknown percent draws an empty fill. At 50% the fill is 8.4 × 0.5 = 4.2 units wide,
        // starting inside the outline at x 2.8.
        val fillFraction = (status.percent ?: 0) / 100f
        drawRect(
            color = color,
            topLeft = Offset(2.8f * scale, 5.8f * scale),
            size = Size(8.4f * scale * fillFraction, 4.4f * scale)
        )

        if (status.charging) {
            val bolt = Path().apply {
                moveTo(8f * scale, 5.6f * scale)
                lineTo(5.8f * scale, 8f * scale)
                lineTo(8.2f * scale, 8f * scale)
                lineTo(6f * scale, 10.4f * scale)
            }
            // The wide background-coloured stroke separates the bolt from the fill, and the narrow
            // green stroke then draws the bolt itself.
            drawPath(
                path = bolt,
                color = StatusBackground,
                style = Stroke(
                    width = 2.4f * scale,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
            drawPath(
                path = bolt,
                color = Color(0xFF91F2BC),
                style = Stroke(
                    width = 1f * scale,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}
