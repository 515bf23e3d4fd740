/*
 * Builds a fixed legal screen: a titled bar, then a scrolling body with a group of three tappable
 * rows and two cards. Each row hands Legal.open this activity and its own path. The cards show a
 * set note on data use, then the LICENSES entries followed by a trademark note. No state is kept,
 * so every onCreate rebuilds the whole layout.
 */
package com.obnelor.hotspot.ui

import android.os.Bundle

class LegalActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBar("Privacidad y términos")
        val root = newScrollBody()
        root.group {
            listRow("shield", "Política de privacidad", sub = "Qué datos guardamos y para qué") {
                Legal.open(this@LegalActivity, "/legal/privacidad")
            }
            listRow("info", "Términos y condiciones", sub = "Reglas del servicio") {
                Legal.open(this@LegalActivity, "/legal/terminos")
            }
            listRow("wallet", "Política de reembolsos", sub = "Cuándo se devuelve un pago") {
                Legal.open(this@LegalActivity, "/legal/reembolsos")
            }
        }.margins(top = 12)
        root.card { title("Sus datos")
            muted("Sin publicidad, sin analíticas y sin rastreadores. Puede corregir sus datos en Ajustes > Mi cuenta o eliminar su cuenta en Ajustes > Eliminar mi cuenta.")
        }.margins(top = 12)
        root.card { title("Licencias de software")
            // Each pair becomes a bold name at 14.5 with margin 6, above its muted notice at 12.5,
            // in list order.
            for ((n, d) in LICENSES) {
                label(n, 14.5f, bold = true).margins(6)
                muted(d, 12.5f)
            }
            space(6)
            muted("MikroTik y RouterOS son marcas de Mikrotīkls SIA. WhatsApp es marca de Meta. Esta app no está afiliada a ellas.", 12f)
        }
        root.space(24)
    }

    companion object {
        /**
         * Name-to-notice pairs shown in the licences card in this order; adding a pair adds one
         * entry with no other change.
         */
        val LICENSES = listOf(
            "Inter (tipografía)" to "Copyright 2020 The Inter Project Authors. SIL Open Font License 1.1.",
            "JetBrains Mono (tipografía)" to "Copyright 2020 The JetBrains Mono Project Authors. SIL Open Font License 1.1.",
            "OkHttp y Okio" to "Copyright Square, Inc. Apache License 2.0.",
            "Kotlin, kotlinx.coroutines y kotlinx.serialization" to "Copyright JetBrains s.r.o. Apache License 2.0.",
            "ZXing (códigos QR)" to "Copyright ZXing authors. Apache License 2.0."
        )
    }
}
