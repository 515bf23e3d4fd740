package com.obnelor.hotspot

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.obnelor.hotspot.alerts.Alerts
import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.Session
import com.obnelor.hotspot.ui.Fonts
import com.obnelor.hotspot.ui.LoginActivity
import com.obnelor.hotspot.ui.Themes

/** Aplicación: guarda la sesión y el cliente de la API para todas las pantallas. */
class App : Application() {

    lateinit var session: Session; private set
    lateinit var api: Api; private set

    override fun onCreate() {
        super.onCreate()
        session = Session(this)
        api = Api(session)
        Themes.apply(session.theme)
        Fonts.init(this)
        // 401 con sesión abierta: se cierra la sesión y se vuelve al ingreso.
        api.onUnauthorized = { Handler(Looper.getMainLooper()).post { sessionExpired() } }
    }

    private fun sessionExpired() {
        if (!session.isLoggedIn) return
        Alerts.cancel(this)
        session.logout()
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(LoginActivity.EXTRA_MESSAGE, "Sesión vencida, ingrese de nuevo"))
    }
}
