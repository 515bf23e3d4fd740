/*
 * JobService that runs Alerts.check on an IO coroutine and reports back to the scheduler with
 * jobFinished. Returning true from onStartJob tells the system the work continues after the method
 * returns. Failures are swallowed and no early retry is requested. The coroutine scope is
 * cancelled when the service is destroyed.
 */
package com.obnelor.hotspot.alerts

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Trabajo periódico que corre Alerts.check. */
class AlertsJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            runCatching { Alerts.check(this@AlertsJob) }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
