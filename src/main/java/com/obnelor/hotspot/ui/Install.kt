/*
 * Runs the install as three steps in order: register on the server, send the setup script to the
 * router on the IO dispatcher, then poll the server until it reports the router connected. Each
 * step goes RUNNING then OK with a render after each change, and success sets done. On a
 * non-cancellation exception, the step still RUNNING becomes FAILED with the error message.
 * installing is cleared and the screen rendered in every outcome.
 */
package com.obnelor.hotspot.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun install(
    activity: DiscoverActivity,
    sRegister: DiscoverActivity.Step,
    sScript: DiscoverActivity.Step,
    sWait: DiscoverActivity.Step,
    creds: DiscoverActivity.Creds,
) {
    try {
        sRegister.state = DiscoverActivity.RUNNING
        activity.render()
        val id = activity.registerOnServer()
        activity.installedId = id
        sRegister.state = DiscoverActivity.OK
        activity.render()

        sScript.state = DiscoverActivity.RUNNING
        activity.render()
        val script = activity.api.script(id).script
        withContext(Dispatchers.IO) {
            installScript(creds, script)
        }
        sScript.state = DiscoverActivity.OK
        activity.render()

        sWait.state = DiscoverActivity.RUNNING
        activity.render()
        // Polling gives up 150 seconds (150_000 ms) after the wait step starts.
        val deadline = System.currentTimeMillis() + 150_000L
        while (true) {
            // A check that throws counts as not yet connected, so errors only end the loop through
            // the deadline.
            val chk = runCatching { activity.api.check(id) }.getOrNull()
            if (chk != null && chk.ok) {
                sWait.state = DiscoverActivity.OK
                val ver = chk.info?.version
                var detail = listOfNotNull(chk.info?.identity, ver?.let { "RouterOS $it" })
                    .joinToString("  |  ")
                if (chk.warning != null) detail = "$detail\n${chk.warning}"
                sWait.detail = detail
                activity.done = true
                break
            }
            if (System.currentTimeMillis() > deadline) {
                throw Exception(
                    "El MikroTik no se conecto al servidor. Revise que tenga internet y la hora correcta. ${chk?.error ?: ""}"
                )
            }
            sWait.detail = "Probando... (puede tardar hasta 1 minuto)"
            activity.render()
            delay(5000)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The step still running is the one that threw.
        val fail = activity.steps?.firstOrNull { it.state == DiscoverActivity.RUNNING }
        if (fail != null) {
            fail.state = DiscoverActivity.FAILED
            fail.detail = e.message ?: "Error"
        }
    } finally {
        activity.installing = false
        activity.render()
    }
}
