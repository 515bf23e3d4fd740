/*
 * openTab logs in, supplies an overview that already has a central along with the plan and user
 * lists, opens RadiusActivity, and taps the wanted tab unless it is Equipos, which is shown first.
 * Plans and users come in two kinds: those flagged obnelor true can be edited or deleted from the
 * app, and the rest are shown as made outside it and refused with a toast. Checks compare exact
 * request bodies and query parameters, toasts, and the list's selection count and scroll position.
 */
package com.obnelor.hotspot

import android.app.AlertDialog
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.obnelor.hotspot.ui.BatchesActivity
import com.obnelor.hotspot.ui.GenerateActivity
import com.obnelor.hotspot.ui.RadiusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** RadiusActivity with a central: the Planes, Fichas and Conectados tabs, and the Generar and Lotes links. */
class RadiusTabsTest : AppTest() {
    /**
     * 2 Horas is app-made with an uptime of 7200 seconds and speeds. Viejo has only a validity of
     * 3600 and no flag.
     */
    private val plans = """[{"name":"2 Horas","price":"1","uptime":7200,"upload":"2M","download":"4M","shared_users":2,"obnelor":true},
        {"name":"Viejo","validity":3600}]"""
    /**
     * 4411 is app-made and activa, 5522 is app-made in batch L1, and win1 has no flag.
     */
    private val users = """{"total":3,"items":[{"username":"4411","password":"4411","profile":"1 Dia","status":"activa","obnelor":true},
        {"username":"5522","password":"99","batch":"L1","obnelor":true},{"username":"win1","status":"usada"}]}"""

    private fun openTab(tab: String, users: String = this.users): RadiusActivity {
        login()
        on("GET", "radius", """{"enabled":true,"central":{"id":1,"name":"Casa"},"vouchers_month":3,"vouchers_limit":100}""")
        on("GET", "radius/plans", plans)
        on("GET", "radius/users", users)
        val a = open<RadiusActivity>()
        if (tab != "Equipos") a.tap(tab)
        idle()
        return a
    }

    private fun RadiusActivity.list() = window.decorView.all().filterIsInstance<ListView>().single()
    /**
     * The view is passed as null; only the position and id reach the listener.
     */
    private fun RadiusActivity.click(i: Int) { list().performItemClick(null, i, i.toLong()); idle() }
    private fun body(method: String, path: String) = sent(method, path).last().body.readUtf8()
    private fun usersQuery(n: String) = sent("GET", "radius/users").last().requestUrl!!.queryParameter(n)

    @Test fun plansTabListsPlansAndCreatesOneWithTheDefaultRunningDay() {
        on("POST", "radius/plans", """{"name":"1 Dia"}""")
        val a = openTab("Planes")
        // 2M/4M comes from upload and download, and 2 dispositivos from shared_users.
        assertTrue(a.texts().toString(), a.shows("2M/4M") && a.shows("2 dispositivos") && a.shows("Nubelink"))
        assertTrue(a.shows("Sin límite de velocidad") && a.shows("De Winbox"))
        a.tap("Nuevo plan")
        idle()
        a.type("Nombre (ej: 1 Dia, 1 Hora; sin tildes)", " 1 Dia ")
        a.type("Precio de venta", "2,50")
        pressDialog()
        idle()
        // A new plan defaults to 1M up, 3M down, one device, validity 86400 seconds and no uptime
        // or data cap. The name is trimmed and 2,50 becomes 2.50.
        assertEquals("""{"name":"1 Dia","upload":"1M","download":"3M","shared_users":1,"validity":86400,"uptime":0,"data_mb":0,"price":"2.50"}""",
            body("POST", "radius/plans"))
        assertEquals("Plan guardado", toast())
        assertEquals(2, sent("GET", "radius/plans").size)
    }

    @Config(qualifiers = "w400dp-h820dp")
    @Test fun theFirstPlanCardLeavesTheSecondOnScreen() {
        val a = openTab("Planes")
        val second = a.window.decorView.all().single { it is TextView && it.text.toString() == "Viejo" }
        assertTrue(second.getGlobalVisibleRect(Rect()))
    }

    @Test fun editingAnAppPlanKeepsItsPausedTimeAndWinboxPlansStayClosed() {
        // The plan name goes into the path URL-encoded, with its space as %20.
        on("PUT", "radius/plans/2%20Horas", """{"name":"2 Horas"}""")
        val a = openTab("Planes")
        a.tap("2 Horas")
        idle()
        a.type("Precio de venta", "1.5")
        pressDialog()
        idle()
        // Editing keeps validity 0 and uptime 7200 from the plan instead of the new-plan defaults.
        assertEquals("""{"name":"2 Horas","upload":"2M","download":"4M","shared_users":2,"validity":0,"uptime":7200,"data_mb":0,"price":"1.5"}""",
            body("PUT", "radius/plans/2%20Horas"))
        a.tap("Viejo")
        // A plan without the flag opens no dialog, only a toast.
        assertNull(dialog())
        assertEquals("Ese plan se creó en Winbox: cámbielo desde ahí", toast())
    }

    @Test fun planFormRefusesAMissingNameAndDataOnlyWithoutMegabytes() {
        on("POST", "radius/plans", """{"name":"Datos"}""")
        val a = openTab("Planes")
        a.tap("Nuevo plan")
        idle()
        pressDialog()
        idle()
        assertEquals("Escriba el nombre del plan", toast())
        a.type("Nombre (ej: 1 Dia, 1 Hora; sin tildes)", "Datos")
        a.tap("Solo datos")
        pressDialog()
        idle()
        assertEquals("Solo datos: escriba el límite de MB", toast())
        // A data-only plan with no MB limit is refused before any POST.
        assertTrue(sent("POST", "radius/plans").isEmpty())
        a.type("Límite de datos en MB (opcional)", "500")
        a.type("Dispositivos a la vez", "99")
        pressDialog()
        idle()
        val b = body("POST", "radius/plans")
        // 99 devices arrive capped at 50, and data-only sends validity and uptime as 0.
        assertTrue(b, b.contains("\"shared_users\":50,\"validity\":0,\"uptime\":0,\"data_mb\":500"))
    }

    @Test fun deletingAPlanAsksFirst() {
        on("DELETE", "radius/plans/2%20Horas", """{"ok":true}""")
        val a = openTab("Planes")
        // The first Borrar on screen belongs to 2 Horas, and the delete is sent only after the
        // confirm dialog.
        a.tap("Borrar")
        pressDialog()
        idle()
        assertEquals(1, sent("DELETE", "radius/plans/2%20Horas").size)
        assertEquals("Plan eliminado", toast())
    }

    @Test fun usersTabFiltersByStatusAndSearches() {
        val a = openTab("Fichas")
        // The first load asks for up to 2000 users and no status.
        assertEquals("2000", usersQuery("limit"))
        assertNull(usersQuery("status"))
        assertTrue(a.shows("3 ficha(s)"))
        assertEquals(3, a.list().adapter.count)
        // The En uso chip is sent as status activa.
        a.tap("En uso")
        idle()
        assertEquals("activa", usersQuery("status"))
        a.window.decorView.all().filterIsInstance<EditText>().single().setText(" 44 ")
        a.tap("Buscar")
        idle()
        assertEquals("44", usersQuery("search"))
        assertEquals("activa", usersQuery("status"))
    }

    @Test fun aUsersDetailDeletesThatOneOnlyWhenTheAppMadeIt() {
        on("POST", "radius/users/delete", """{"deleted":1}""")
        val a = openTab("Fichas")
        // Position 2 is win1, so its detail shows it was made outside the app and hides the delete
        // button.
        a.click(2)
        assertTrue(dialog()!!.window!!.decorView.texts().toString().contains("Creada en Winbox"))
        assertEquals(View.GONE, (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        dialog()!!.dismiss()
        a.click(1)
        assertTrue(dialog()!!.window!!.decorView.texts().toString().contains("Lote: L1"))
        // The first press asks to delete 5522, and the second confirms it.
        pressDialog()
        idle()
        pressDialog()
        idle()
        assertEquals("""{"names":["5522"]}""", body("POST", "radius/users/delete"))
        assertEquals("Ficha eliminada", toast())
        // Deletion goes only through the radius path, never the plain users/delete.
        assertTrue(sent("POST", "users/delete").isEmpty())
    }

    @Test fun selectingTheAppsUsersDeletesThemInOneCall() {
        on("POST", "radius/users/delete", """{"deleted":2}""")
        val a = openTab("Fichas")
        a.tap("Seleccionar las de Nubelink")
        assertTrue(a.shows("2 seleccionada(s)"))
        a.click(2)
        // win1 cannot join the selection.
        assertEquals("Esa ficha se creó en Winbox: no se borra desde aquí", toast())
        a.click(0)
        assertTrue(a.shows("1 seleccionada(s)"))
        // 4411 is unselected and then selected again, so it moves after 5522 and the body lists
        // 5522 first.
        a.click(0)
        a.tap("Borrar")
        pressDialog()
        idle()
        assertEquals("""{"names":["5522","4411"]}""", body("POST", "radius/users/delete"))
        assertEquals("2 ficha(s) eliminada(s)", toast())
        // There are two user loads: the first one and a reload after the delete.
        assertEquals(2, sent("GET", "radius/users").size)
    }

    @Test fun selectingFurtherDownKeepsTheListWhereItWas() {
        val many = (1..40).joinToString(",") { """{"username":"u$it","obnelor":true}""" }
        val a = openTab("Fichas", """{"total":40,"items":[$many]}""")
        a.list().setSelection(20); idle()
        // The long press starts selection on row 22, and the list must stay scrolled at row 20.
        a.list().onItemLongClickListener.onItemLongClick(a.list(), null, 22, 22); idle()
        assertEquals(20, a.list().firstVisiblePosition)
        a.click(23)
        assertTrue(a.shows("2 seleccionada(s)"))
        assertEquals(20, a.list().firstVisiblePosition)
    }

    @Test fun sessionsTabShowsWhoIsOnlineAndWhere() {
        on("GET", "radius/sessions", """[{"user":"4411","nas":"10.0.0.2","ip":"10.5.0.3","mac":"AA:BB","uptime":600}]""")
        val a = openTab("Conectados")
        assertTrue(a.texts().toString(), a.shows("1 conectado(s)") && a.shows("4411"))
        // The line joins nas, ip and mac with spaced bars.
        assertTrue(a.shows("En 10.0.0.2  |  10.5.0.3  |  AA:BB"))
    }

    @Test fun generarAndLotesOpenTheirScreensForRadius() {
        val a = openTab("Equipos")
        // The line is built from vouchers_month 3 and vouchers_limit 100 in the overview.
        assertTrue(a.shows("3 de 100 este mes"))
        a.tap("Generar")
        val g = a.next()!!
        assertEquals(GenerateActivity::class.java.name, g.component!!.className)
        assertTrue(g.getBooleanExtra("radius", false))
        a.tap("Más opciones")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the overflow menu opens batches in radius mode, and the activity stays open.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        val b = a.next()!!
        assertEquals(BatchesActivity::class.java.name, b.component!!.className)
        assertTrue(b.getBooleanExtra("radius", false))
        assertFalse(a.isFinishing)
    }
}
