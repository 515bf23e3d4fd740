/*
 * Drives the background alert checks through the Robolectric app of AppTest. Routes set with on()
 * supply the REST answers, sent() shows which requests went out, and posted notifications are read
 * back from the shadow NotificationManager. What carries from one check to the next lives in
 * app.session (lastAlertId, lastUpdateNotified, alertsEnabled), so each test sets that state
 * before calling check().
 */
package com.obnelor.hotspot

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import com.obnelor.hotspot.alerts.Alerts
import com.obnelor.hotspot.alerts.AlertsJob
import com.obnelor.hotspot.ui.HomeActivity
import com.obnelor.hotspot.ui.RouterActivity
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Background alerts: the periodic job, new-alert notifications, the baseline, the update notice; Home's "Avisos de hoy". */
class AlertsTest : AppTest() {
    private val js get() = app.getSystemService(JobScheduler::class.java)!!
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * Reads back the Intent stored in the notification's PendingIntent, so a test can assert which
     * screen a tap would open and with which extras.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent
    /**
     * Waits in runBlocking until Alerts.check returns, so the assertions see every request and
     * notification it made.
     */
    private fun check() = runBlocking { Alerts.check(app) }

    /**
     * single() fails unless exactly one job is pending; 15 * 60 * 1000 is a 900,000 ms period, and
     * the manifest must guard the service with BIND_JOB_SERVICE.
     */
    @Test fun scheduleRegistersAPeriodicPersistedJobThatCancelRemoves() {
        Alerts.schedule(app)
        val job = js.allPendingJobs.single()
        assertEquals(AlertsJob::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        val service = app.packageManager.getServiceInfo(ComponentName(app, AlertsJob::class.java), 0)
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, service.permission)
        Alerts.cancel(app)
        assertTrue(js.allPendingJobs.isEmpty())
    }

    /**
     * With no stored id the check asks for alerts after 0 and posts nothing for the two returned.
     * It records 7, so later checks only ask for newer alerts.
     */
    @Test fun theFirstCheckTakesABaselineWithoutNotifying() {
        login()
        on("GET", "alerts", """[{"id":5,"router_name":"A"},{"id":7,"router_name":"B"}]""")
        check()
        assertEquals("0", sent("GET", "alerts").single().requestUrl!!.queryParameter("after"))
        assertTrue(notes().isEmpty())
        assertEquals(7, app.session.lastAlertId)
    }

    /**
     * From lastAlertId 7 the request carries after=7. Kind "down" gives "<name> se cayó" and "up"
     * gives "<name> volvió". An alert with router_id opens RouterActivity for that id, and one
     * without opens HomeActivity. The stored id ends at 9 even though 9 is listed first.
     */
    @Test fun eachNewAlertPostsOneNotificationThatOpensItsRouter() {
        login()
        app.session.lastAlertId = 7
        on("GET", "alerts", """[{"id":9,"router_id":3,"router_name":"Torre","kind":"down","last_seen_at":"2024-05-01T10:00:00"},
            {"id":8,"router_name":"Casa","kind":"up","created_at":"2024-05-01T11:00:00"}]""")
        check()
        assertEquals("7", sent("GET", "alerts").single().requestUrl!!.queryParameter("after"))
        val byTitle = notes().associateBy { it.title() }
        assertEquals(setOf("Torre se cayó", "Casa volvió"), byTitle.keys)
        val torre = byTitle.getValue("Torre se cayó")
        // Only the prefix is asserted, so the format of the time that follows is not pinned here.
        assertTrue(torre.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Sin conexión desde "))
        assertEquals(RouterActivity::class.java.name, torre.opens().component!!.className)
        assertEquals(3, torre.opens().getIntExtra(RouterActivity.EXTRA_ID, 0))
        assertEquals(HomeActivity::class.java.name, byTitle.getValue("Casa volvió").opens().component!!.className)
        assertEquals(9, app.session.lastAlertId)
    }

    /**
     * With alerts off, each check still asks app/latest but never alerts. The second check posts
     * nothing more because lastUpdateNotified already holds 24.
     */
    @Test fun theUpdateNoticeIsPostedOncePerVersionEvenWithAlertsOff() {
        login()
        app.session.alertsEnabled = false
        on("GET", "app/latest", """{"available":true,"version_code":24,"version_name":"1.0.24"}""")
        check(); check()
        assertEquals(2, sent("GET", "app/latest").size)
        assertTrue(sent("GET", "alerts").isEmpty())
        val n = notes().single()
        assertEquals("Nueva versión 1.0.24", n.title())
        assertEquals(HomeActivity::class.java.name, n.opens().component!!.className)
        assertTrue(n.opens().getBooleanExtra(HomeActivity.EXTRA_UPDATE, false))
        assertTrue(n.opens().flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        assertEquals(24, app.session.lastUpdateNotified)
    }

    @Test fun nothingIsCheckedWhileLoggedOut() {
        check()
        assertTrue(requests.isEmpty())
        assertTrue(notes().isEmpty())
    }

    @Test fun homeListsTodaysAlertsOpensTheRouterAndSchedulesTheJob() {
        login()
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        // Timestamps are written in UTC with no offset, one two days old and one five minutes old,
        // so only the second is expected under today's heading.
        val now = LocalDateTime.now(ZoneOffset.UTC)
        on("GET", "alerts", """[{"id":2,"router_name":"Viejo","created_at":"${now.minusDays(2).format(fmt)}"},
            {"id":3,"router_id":4,"router_name":"Torre","kind":"down","created_at":"${now.minusMinutes(5).format(fmt)}"}]""")
        val home = open<HomeActivity>()
        val url = sent("GET", "alerts").single().requestUrl!!
        // Home asks for at most 5 alerts, starting after id 0.
        assertEquals("5", url.queryParameter("limit"))
        assertEquals("0", url.queryParameter("after"))
        assertTrue(home.texts().toString(), home.shows("Avisos de hoy"))
        assertTrue(home.shows("Torre se cayó"))
        assertFalse(home.shows("Viejo"))
        home.tap("Torre se cayó")
        val open = home.next()!!
        assertEquals(RouterActivity::class.java.name, open.component!!.className)
        assertEquals(4, open.getIntExtra(RouterActivity.EXTRA_ID, 0))
        // Opening Home is enough to leave the periodic job scheduled.
        assertEquals(1, js.allPendingJobs.size)
    }
}
