package com.obnelor.hotspot.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.obnelor.hotspot.App

// Abre en el navegador una página del mismo servidor que usa la API.
object Legal {
  fun open(a: Activity, path: String) {
    val url = (a.application as App).api.absolute(path)
    try {
      a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(a, "No hay un navegador para abrir $url", Toast.LENGTH_LONG).show()
    }
  }
}
