package com.obnelor.hotspot.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Destino de la vuelta desde PayPal: trae al frente la app con su intent de inicio
 *  y se cierra sin mostrar nada. */
class PaypalReturnActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the package has no launcher entry; then this screen just closes.
        val back = packageManager.getLaunchIntentForPackage(packageName)
        if (back != null) {
            // Resumes the app's task rather than stacking a new screen on this one.
            back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            startActivity(back)
        }
        finish()
    }
}
