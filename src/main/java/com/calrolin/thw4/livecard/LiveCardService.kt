/*
 * Shows today's task progress as an ongoing notification built from RemoteViews, held by a
 * foreground service that Flutter drives through Intents. onStartCommand picks a payload (from the
 * Intent, or the cached one), then buildNotification and buildViews turn its keys into text,
 * progress, chips and banners. The last payload lives in the companion object, so an UPDATE
 * without data redraws from it. The vendor island query is only logged and never changes what is
 * built.
 */
package com.calrolin.thw4.livecard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.ServiceCompat
import com.calrolin.thw4.MainActivity
import com.calrolin.thw4.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 前台 Service：以 RemoteViews 自定义通知展示今日任务进度，点击通过 [PendingIntent] 打开应用。
 */
class LiveCardService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A missing payload with no cached one stops the service at once. Otherwise the payload is
     * cached, rendered, and posted through ServiceCompat.startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START 携带 payload，UPDATE 可能不带；缺失时复用上次的数据。
        val payload = extractPayload(intent) ?: lastPayload
        if (payload != null) {
            lastPayload = payload
        } else {
            stopSelf()
            return START_NOT_STICKY
        }

        // 超级岛能力缺失时不阻断主流程，走基线通知。
        val capability = VendorIslandRegistry.query()
        if (!capability.supported) {
            Log.d(TAG, "厂商岛不可用（${capability.vendor}）：${capability.reason}，走基线通知")
        }

        val notification = buildNotification(payload)

        try {
            // If this throws, the service stops itself and reports START_NOT_STICKY. The cached
            // payload is still cleared later in onDestroy.
            ServiceCompat.startForeground(
                this,
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } catch (e: Exception) {
            Log.w(TAG, "startForeground 失败，放弃本次锁屏卡片", e)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, Service.STOP_FOREGROUND_REMOVE)
        // Clearing the cache means a later UPDATE without a payload stops the service instead of
        // reviving old data.
        lastPayload = null
        super.onDestroy()
    }

    /**
     * From TIRAMISU on, the typed overload is used. In both branches, a value that is not a
     * HashMap gives null.
     */
    private fun extractPayload(intent: Intent?): HashMap<String, Any?>? {
        intent ?: return null
        @Suppress("UNCHECKED_CAST")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                EXTRA_PAYLOAD,
                HashMap::class.java,
            ) as? HashMap<String, Any?>
        } else {
            intent.getSerializableExtra(EXTRA_PAYLOAD) as? HashMap<String, Any?>
        }
    }

    private fun buildNotification(p: Map<String, Any?>): Notification {
        ensureChannel()
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // 复用已有 Activity 实例
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 together with FLAG_UPDATE_CURRENT means every rebuild reuses and
        // refreshes the same PendingIntent.
        val pending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val views = buildViews(p)
        // The same RemoteViews serve as both the collapsed and the expanded view. setOnlyAlertOnce
        // keeps repeated posts under NOTIF_ID from alerting again.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_live_card)
            .setCustomContentView(views)
            .setCustomBigContentView(views)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()
    }

    private fun buildViews(p: Map<String, Any?>): RemoteViews {
        val rv = RemoteViews(packageName, R.layout.live_card_notification)
        val done = p.intOf("done")
        val total = p.intOf("total")
        rv.setTextViewText(R.id.title_progress, "今日 $done/$total")
        // The max is kept at least 1. For example, total 0 and done 0 draw an empty bar with max 1
        // instead of max 0.
        rv.setProgressBar(R.id.progress, if (total <= 0) 1 else total, done, false)

        // Clears the container first so that only chips from this payload are shown.
        rv.removeAllViews(R.id.chip_container)
        val breakdown = p["breakdown"] as? List<*> ?: emptyList<Any>()
        for (raw in breakdown) {
            // Breakdown entries that are not maps, or that have no label, are skipped silently.
            val map = raw as? Map<*, *> ?: continue
            @Suppress("UNCHECKED_CAST")
            val item = map as Map<String, Any?>
            val label = item["label"]?.toString() ?: continue
            val chip = RemoteViews(packageName, R.layout.live_card_chip)
            chip.setTextViewText(R.id.chip_text, "$label ${item.intOf("done")}/${item.intOf("total")}")
            chip.setTextColor(R.id.chip_text, chipColor(label))
            rv.addView(R.id.chip_container, chip)
        }

        rv.setViewVisibility(R.id.update_banner, if (p.bool("hasUpdate")) View.VISIBLE else View.GONE)

        val lastSyncMillis = (p["lastSyncMillis"] as? Number)?.toLong()
        // The banner needs both stale == true and a numeric lastSyncMillis.
        val stale = p.bool("stale") && lastSyncMillis != null
        if (stale && lastSyncMillis != null) {
            rv.setViewVisibility(R.id.stale_banner, View.VISIBLE)
            // Whole hours, rounded down: a sync 5,400,000 ms ago reads as 1 hour.
            val ageH = syncAgeHours(lastSyncMillis)
            rv.setTextViewText(R.id.stale_banner, "任务数据更新于 $ageH 小时前")
        } else {
            rv.setViewVisibility(R.id.stale_banner, View.GONE)
        }

        @Suppress("UNCHECKED_CAST")
        val nearest = p["nearest"] as? Map<String, Any?>
        if (nearest != null) {
            // A missing name shows as empty text and a missing count shows as 0. The breakdown
            // text is wrapped in full-width brackets only when it is non-empty.
            val name = nearest["name"]?.toString().orEmpty()
            val pendingCount = nearest.intOf("pendingCount")
            val breakdown = nearest["pendingBreakdown"]?.toString().orEmpty()
            val bd = if (breakdown.isNotEmpty()) "（$breakdown）" else ""
            rv.setTextViewText(
                R.id.community_text,
                "📍 $name  待执行 $pendingCount 点位$bd",
            )
            val distanceMeters = (nearest["distanceMeters"] as? Number)?.toDouble()
            if (distanceMeters != null) {
                rv.setViewVisibility(R.id.community_distance, View.VISIBLE)
                rv.setTextViewText(R.id.community_distance, formatDistance(distanceMeters))
            } else {
                rv.setViewVisibility(R.id.community_distance, View.GONE)
            }
            val paintStyles = (nearest["paintStyles"] as? Number)?.toInt()
            // paintPieces falls back to 0, but the row is shown only when paintStyles is present.
            val paintPieces = (nearest["paintPieces"] as? Number)?.toInt() ?: 0
            if (paintStyles != null) {
                rv.setViewVisibility(R.id.paint_row, View.VISIBLE)
                rv.setTextViewText(
                    R.id.paint_row,
                    "带画 $paintStyles 款 · 共 $paintPieces 幅",
                )
            } else {
                rv.setViewVisibility(R.id.paint_row, View.GONE)
            }
            rv.setViewVisibility(R.id.community_row, View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.community_row, View.GONE)
            rv.setViewVisibility(R.id.paint_row, View.GONE)
        }

        // The footer time reuses lastSyncMillis and does not depend on the stale flag.
        if (lastSyncMillis != null) {
            rv.setViewVisibility(R.id.footer_sync, View.VISIBLE)
            rv.setTextViewText(R.id.footer_sync, "任务更新 ${formatTaskUpdateTime(lastSyncMillis)}")
        } else {
            rv.setViewVisibility(R.id.footer_sync, View.GONE)
        }
        // A missing or non-numeric pendingUploads shows as 0.
        rv.setTextViewText(R.id.footer_pending, "待传照片 ${p.intOf("pendingUploads")}")
        return rv
    }

    /**
     * The first matching substring wins, so a label containing both 上画 and 巡查 gets the 上画 colour.
     */
    private fun chipColor(label: String): Int = when {
        label.contains("上画") -> Color.parseColor("#0A84FF")
        label.contains("巡查") -> Color.parseColor("#30D158")
        label.contains("维修") -> Color.parseColor("#FF9F0A")
        else -> Color.parseColor("#A8C7FA")
    }

    /**
     * The channel is created only once. If it already exists, nothing here changes its name,
     * importance, sound or vibration.
     */
    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "任务实时卡片",
                NotificationManager.IMPORTANCE_LOW,
            )
            ch.description = "锁屏与状态栏显示今日任务进度"
            ch.setSound(null, null)
            ch.enableVibration(false)
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * 1500.0 gives "1.5km" (locale decimal separator). 999.9 gives "999m", because toInt
     * truncates.
     */
    private fun formatDistance(meters: Double): String =
        if (meters >= 1000) "%.1fkm".format(Locale.getDefault(), meters / 1000) else "${meters.toInt()}m"

    /**
     * The pattern depends on how close the sync is: the same calendar day shows only the time, the
     * same year adds month and day, and anything older adds the year. For example, a sync
     * yesterday at 09:05 shows as "MM-dd 09:05".
     */
    private fun formatTaskUpdateTime(syncMillis: Long): String {
        val now = Calendar.getInstance()
        val sync = Calendar.getInstance()
        sync.timeInMillis = syncMillis
        val sameDay = now.get(Calendar.ERA) == sync.get(Calendar.ERA) &&
            now.get(Calendar.YEAR) == sync.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == sync.get(Calendar.DAY_OF_YEAR)
        val pattern = when {
            sameDay -> "HH:mm"
            now.get(Calendar.YEAR) == sync.get(Calendar.YEAR) -> "MM-dd HH:mm"
            else -> "yyyy-MM-dd HH:mm"
        }
        val fmt = SimpleDateFormat(pattern, Locale.getDefault())
        return fmt.format(Date(syncMillis))
    }

    /**
     * A missing or non-numeric value gives 0. Fractions are truncated, so 2.9 becomes 2.
     */
    private fun Map<String, Any?>.intOf(key: String): Int = (this[key] as? Number)?.toInt() ?: 0

    /**
     * Only a real Boolean true counts. Strings like "true" or the number 1 give false.
     */
    private fun Map<String, Any?>.bool(key: String): Boolean = this[key] == true

    private fun syncAgeHours(syncMillis: Long): Long {
        val now = System.currentTimeMillis()
        // A sync time in the future is clamped to 0 hours instead of going negative.
        return ((now - syncMillis).coerceAtLeast(0)) / 3_600_000L
    }

    companion object {
        private const val TAG = "LiveCardService"
        const val CHANNEL_ID = "live_card"
        const val NOTIF_ID = 1001
        const val ACTION_START = "thw.livecard.START"
        const val ACTION_UPDATE = "thw.livecard.UPDATE"
        const val EXTRA_PAYLOAD = "payload"

        /**
         * This is held in the companion object, so it lasts across service instances within the
         * process until onDestroy clears it.
         */
        private var lastPayload: HashMap<String, Any?>? = null
    }
}
