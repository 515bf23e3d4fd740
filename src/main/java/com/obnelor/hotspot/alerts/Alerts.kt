/*
 * Runs a periodic background check, scheduled through JobScheduler and executed by AlertsJob, that
 * turns new router alerts from the API into system notifications and announces a newer app
 * version. schedule and cancel share the one JOB_ID, so at most one such job is pending. check
 * reads and advances two cursors kept in the session, lastAlertId and lastUpdateNotified, so later
 * runs do not post the same alert or version again. Every notification goes through post, which
 * makes sure the channel exists and wraps the target screen in an immutable PendingIntent.
 */
package com.obnelor.hotspot.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.app.Notification
import com.obnelor.hotspot.App
import com.obnelor.hotspot.R
import com.obnelor.hotspot.data.RouterAlert
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.RouterActivity
import com.obnelor.hotspot.ui.Updater
import com.obnelor.hotspot.util.Fmt

/** Avisos en segundo plano: routers caídos o de vuelta, y versión nueva de la app. */
object Alerts {
    private const val JOB_ID = 4101
    private const val CHANNEL = "alerts"
    private const val UPDATE_NOTIFICATION = 1

    /** Programa la revisión periódica (cada 15 min, con red). Si ya está programada, la deja. */
    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Returning early keeps the existing periodic schedule instead of replacing it with a
        // fresh one, so calling schedule repeatedly does not keep restarting the interval.
        if (js.getPendingJob(JOB_ID) != null) return
        js.schedule(JobInfo.Builder(JOB_ID, ComponentName(ctx, AlertsJob::class.java))
            .setPeriodic(15 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build())
    }

    /**
     * App.sessionExpired calls this on a forced logout, so a logged-out device stops polling until
     * schedule is called again.
     */
    fun cancel(ctx: Context) = (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)

    /**
     * Any kind other than "down" reads as a recovery: an alert for "Torre" with kind "down" gives
     * "Torre se cayó", and with any other kind it gives "Torre volvió".
     */
    fun title(a: RouterAlert): String = "${a.routerName} ${if (a.kind == "down") "se cayó" else "volvió"}"

    /**
     * A down alert shows when the router was last seen, while a recovery shows when the alert
     * itself was created.
     */
    fun text(a: RouterAlert): String =
        if (a.kind == "down") "Sin conexión desde ${Fmt.dateTime(a.lastSeenAt)}"
        else "De nuevo en línea · ${Fmt.dateTime(a.createdAt)}"

    /** Una revisión: alertas nuevas (si están activadas) y aviso de actualización. */
    suspend fun check(ctx: Context) {
        val app = ctx.applicationContext as App
        val session = app.session
        // A logged-out session fetches nothing and leaves both cursors untouched.
        if (!session.isLoggedIn) return
        if (session.alertsEnabled) {
            // Only alerts with an id above the stored cursor are requested. If this call throws,
            // check ends here and the update check below is skipped for that run.
            val list = app.api.alerts(after = session.lastAlertId)
            // top is null for an empty list, and in that case the cursor stays where it was.
            val top = list.maxOfOrNull { it.id }
            if (top != null) {
                // Sin línea base (instalación nueva u otra cuenta): se guarda sin avisar.
                if (session.lastAlertId != 0) list.sortedBy { it.id }.forEach { notify(ctx, it) }
                // The cursor advances only after posting, to the highest id seen, whether or not
                // anything was shown.
                session.lastAlertId = top
            }
        }
        // A failure to reach the version endpoint is swallowed here, so it never aborts the check.
        val latest = runCatching { app.api.appLatest() }.getOrNull()
        // The stored version code makes each version notify at most once: after posting version 42
        // the stored value is 42, so 42 is skipped next time while 43 passes.
        if (Updater.isNewer(latest) && latest!!.versionCode > session.lastUpdateNotified) {
            // With CLEAR_TOP and SINGLE_TOP, a running HomeActivity is brought forward with the
            // update extra rather than stacked again.
            val open = Intent(ctx, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_UPDATE, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The fixed id UPDATE_NOTIFICATION means a newer version replaces the earlier
            // version's notification instead of adding another one.
            post(ctx, UPDATE_NOTIFICATION, "Nueva versión ${latest.versionName}",
                "Toque para actualizar la app", open)
            session.lastUpdateNotified = latest.versionCode
        }
    }

    private fun notify(ctx: Context, a: RouterAlert) {
        val open = if (a.routerId != null) Intent(ctx, RouterActivity::class.java).putExtra(RouterActivity.EXTRA_ID, a.routerId)
        else Intent(ctx, HomeActivity::class.java)
        // The offset of 1000 keeps alert notifications apart from the update notification, which
        // uses id 1. For example, alert 5 becomes notification 1005.
        post(ctx, 1000 + a.id, title(a), text(a), open)
    }

    private fun post(ctx: Context, id: Int, title: String, text: String, open: Intent) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not reset the user's settings for it, so
        // doing this on every post is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Avisos", NotificationManager.IMPORTANCE_DEFAULT))
        // The notification id doubles as the request code. With FLAG_UPDATE_CURRENT, distinct
        // codes keep each alert's own router extra from being overwritten. NEW_TASK is required
        // because this may start an activity from a non-activity context.
        val pi = PendingIntent.getActivity(ctx, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(id, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build())
    }
}
