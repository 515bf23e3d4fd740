/*
 * Opens GuideActivity with different help_video_url replies from info and checks the intent that
 * "Ver el video" starts. A path on the server is resolved against the server's URL and typed
 * video/mp4. An outside URL goes out with no type. With no URL, nothing starts and a toast
 * explains why.
 */
package com.obnelor.hotspot

import android.content.Intent
import com.obnelor.hotspot.ui.GuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Guía rápida: the steps with their titles and the help video. */
class GuideTest : AppTest() {
    @Test fun stepsShowWithTitlesAndTheServersVideoOpensAsMp4() {
        on("GET", "info", """{"help_video_url":"/media/guia.mp4"}""")
        val g = open<GuideActivity>()
        assertEquals(1, sent("GET", "info").size)
        // Every step title must be non-blank and shown.
        for ((title, _) in GuideActivity.STEPS) assertTrue(title, title.isNotBlank() && g.shows(title))
        g.tap("Ver el video")
        val i = g.next()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(server.url("/media/guia.mp4").toString(), i.dataString)
        assertEquals("video/mp4", i.type)
    }

    @Test fun anOutsideVideoOpensAsALinkAndAMissingOneIsSaid() {
        on("GET", "info", """{"help_video_url":"https://videos.example/guia"}""")
        val g = open<GuideActivity>()
        g.tap("Ver el video")
        val i = g.next()!!
        assertEquals("https://videos.example/guia", i.dataString)
        assertNull(i.type)

        on("GET", "info", "{}")
        val none = open<GuideActivity>()
        none.tap("Ver el video")
        assertNull(none.next())
        assertEquals("El video aún no está disponible en este servidor", ShadowToast.getTextOfLatestToast())
    }
}
