package com.obnelor.hotspot.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.obnelor.hotspot.data.ServerInfo

/**
 * Guía rápida: paso a paso para vender fichas, con un botón al video tutorial que publica el
 * servidor en `helpVideoUrl`. También se abre sin sesión, así que ningún dato de usuario es
 * imprescindible.
 */
class GuideActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setupBar("Guía rápida", "Cómo empezar a vender fichas")
    render()
    call({ it.info() }, { loaded = true; render() }) { info = it; loaded = true; render() }
  }

  private var info: ServerInfo? = null
  private var loaded = false

  private fun videoUrl(): String? {
    val raw = info?.helpVideoUrl?.takeIf { it.isNotBlank() } ?: return null
    // Ruta relativa del servidor: se le antepone la misma base que usa la API.
    if (raw.startsWith("/")) return api.absolute(raw)
    return raw
  }

  private fun openVideo(url: String) {
    val uri = Uri.parse(url)
    // El video del servidor va directo al reproductor con su tipo MIME; las demás URL se
    // abren con la app que las tome.
    try {
      val intent = if (url.endsWith(".mp4") || url.contains("/api/v1/app/guide")) {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
      } else {
        Intent(Intent.ACTION_VIEW, uri)
      }
      startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      // Sin app para ese tipo: se intenta con el intent normal.
      try {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
      } catch (_: ActivityNotFoundException) {
        toast("No hay una app para ver videos en este teléfono")
      }
    }
  }

  private fun render() {
    val body = newScrollBody()
    body.card {
      row(spacing = 12) {
        iconView("play", C.primary, 36)
        column {
          label("Video tutorial", 17f, bold = true)
          muted("Video corto: de la cuenta nueva a vender fichas")
        }.weight(1f)
      }
      space(12)
      val url = videoUrl()
      primaryButton(if (!loaded) "Cargando..." else "Ver el video", icon = "play") {
        if (!loaded) return@primaryButton
        if (url == null) toast("El video aún no está disponible en este servidor")
        else openVideo(url)
      }
    }.margins(bottom = 12)
    body.sectionHeader("Paso a paso")
    STEPS.forEachIndexed { idx, (title, detail) ->
      body.card {
        row(center = false, spacing = 14) {
          TextView(context).apply {
            text = (idx + 1).toString()
            textSize = 15f
            setTextColor(C.onPrimary)
            gravity = android.view.Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            background = rounded(context, C.primary, 14)
          }.also { add(it, LinearLayout.LayoutParams(dp(28), dp(28))) }
          column {
            label(title, 15.5f, bold = true)
            muted(detail, 13.5f).margins(2)
          }.weight(1f)
        }
      }.margins(bottom = 8)
    }
    body.space(6)
    body.outlineButton("¿Dudas? Escríbanos por WhatsApp", icon = "chat") {
      val raw = info?.supportWhatsapp.orEmpty()
      // Con sesión va por el soporte de la cuenta; sin sesión, el enlace genérico de WhatsApp.
      if (session.isLoggedIn) WhatsApp.support(this, raw, "tengo una duda")
      else WhatsApp.open(this, WhatsApp.link(raw, "Hola, tengo una duda sobre FichaNet."))
    }
    body.space(24)
  }

  companion object {
    /** Título + qué hacer en cada paso. */
    val STEPS = listOf(
      "Cree su cuenta" to "Nombre de su negocio, correo y contraseña. Empieza con días de prueba gratis.",
      "Conecte su MikroTik" to "Conecte el teléfono al WiFi del MikroTik, toque Agregar, escriba el usuario y la clave del MikroTik y toque Instalar. No se cambia su hotspot, su red ni sus usuarios.",
      "Cree sus planes" to "En el equipo, pestaña Planes: nombre, velocidad, precio y tiempo corrido o pausado.",
      "Genere fichas" to "Botón Generar fichas: elija el plan y la cantidad. Quedan en el MikroTik al instante.",
      "Imprima o comparta" to "Hoja PDF con código QR, impresora térmica Bluetooth o por WhatsApp.",
      "Se borran solas" to "Las fichas vencidas o agotadas se borran solas del MikroTik, aunque se caiga internet.",
      "Controle desde cualquier lugar" to "Conectados, ventas del día y aviso si un MikroTik se cae. Con Acceso remoto entra por Winbox desde fuera.",
      "Pague su plan" to "Ajustes > Mi plan: elija, pague por Binance (USDT), Pago Móvil o Nequi y toque Ya pagué.")
  }

}
