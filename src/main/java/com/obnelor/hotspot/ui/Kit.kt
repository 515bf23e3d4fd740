/*
 * Builds Android view trees in code through extension functions, so that each screen is put
 * together by nesting calls instead of inflating layout files. Most builders create a view, style
 * it with colors from C and typefaces from Fonts, add it to the receiver through add(), and return
 * it so the caller can chain weight() or margins() to change its layout params. Container builders
 * such as row, column, card and group run their block with the new LinearLayout as receiver, so
 * child calls inside the block attach to that container. Selectors such as chips, underlineTabs,
 * segmented and radioRow only report a click through their callback and never restyle themselves,
 * so the caller must rebuild them to move the highlight. Dialog helpers attach to an Activity and
 * create their own form or list content.
 */
package com.obnelor.hotspot.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.obnelor.hotspot.R

// ============================== Fundamentos ================================

// Tipos de entrada habituales para [field].
const val TYPE_DECIMAL = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
const val TYPE_EMAIL = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
const val TYPE_NUMBER = InputType.TYPE_CLASS_NUMBER
const val TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
const val TYPE_PHONE = InputType.TYPE_CLASS_PHONE
const val TYPE_URI = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

/** dp a píxeles según la densidad de pantalla. */
fun Context.dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density + 0.5f).toInt()
/**
 * Delegates to Context.dp, which converts and then adds 0.5 so the truncating toInt rounds to the
 * nearest pixel. For example, 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
 */
fun View.dp(v: Number): Int = context.dp(v)

/** Forma redondeada. */
fun rounded(ctx: Context, color: Int, radius: Number = 14, stroke: Int? = null, strokeDp: Number = 1): GradientDrawable {
    // Radius and stroke width are given in dp and converted here. No stroke is drawn when stroke
    // is null, and strokeDp is ignored in that case.
    val d = GradientDrawable()
    d.setColor(color)
    d.cornerRadius = ctx.dp(radius).toFloat()
    if (stroke != null) d.setStroke(ctx.dp(strokeDp), stroke)
    return d
}

/** Aplica el efecto de tinta (ripple) al pulsar. */
fun ripple(ctx: Context, base: Drawable, rippleColor: Int = C.ripple): Drawable {
    // The mask is an opaque copy of the base, so the ripple is clipped to the base shape, for
    // example to the rounded corners from rounded(), and still shows over a transparent base.
    val mask = base.constantState?.newDrawable()?.mutate()
    when (mask) { is GradientDrawable -> mask.setColor(Color.WHITE); is ColorDrawable -> mask.color = Color.WHITE }
    return RippleDrawable(ColorStateList.valueOf(rippleColor), base, mask)
}

// ============================== Iconos ==================================

private val ICONS = mapOf(
    "home" to R.drawable.ic_home, "chart" to R.drawable.ic_chart,
    "gear" to R.drawable.ic_gear, "ticket" to R.drawable.ic_ticket,
    "users" to R.drawable.ic_users, "layers" to R.drawable.ic_layers,
    "trash" to R.drawable.ic_trash, "wifi" to R.drawable.ic_wifi,
    "print" to R.drawable.ic_print, "plus" to R.drawable.ic_plus,
    "minus" to R.drawable.ic_minus, "chev" to R.drawable.ic_chev,
    "back" to R.drawable.ic_back, "dots" to R.drawable.ic_dots,
    "router" to R.drawable.ic_router, "bolt" to R.drawable.ic_bolt,
    "check" to R.drawable.ic_check, "search" to R.drawable.ic_search,
    "bell" to R.drawable.ic_bell, "shield" to R.drawable.ic_shield,
    "clock" to R.drawable.ic_clock, "code" to R.drawable.ic_code,
    "refresh" to R.drawable.ic_refresh, "logout" to R.drawable.ic_logout,
    "share" to R.drawable.ic_share, "download" to R.drawable.ic_download,
    "team" to R.drawable.ic_team, "qr" to R.drawable.ic_qr,
    "edit" to R.drawable.ic_edit, "info" to R.drawable.ic_info,
    "copy" to R.drawable.ic_copy, "chat" to R.drawable.ic_chat,
    "wallet" to R.drawable.ic_wallet, "lock" to R.drawable.ic_lock,
    "network" to R.drawable.ic_network, "play" to R.drawable.ic_play,
)

fun Context.icon(name: String, color: Int = C.muted): Drawable {
    // A name that is not in ICONS falls back to the info icon instead of failing, so a misspelt
    // name still shows an icon.
    val res = ICONS[name] ?: R.drawable.ic_info
    // mutate() gives this drawable its own state, so setTint does not recolor other uses of the
    // same resource.
    val d = getDrawable(res)!!.mutate()
    d.setTint(color)
    return d
}

/**
 * The icon is square: size is in dp and is used for both width and height.
 */
fun ViewGroup.iconView(name: String, color: Int = C.muted, size: Number = 20): ImageView =
    add(ImageView(context).apply { setImageDrawable(context.icon(name, color)) },
        LinearLayout.LayoutParams(context.dp(size), context.dp(size)))

/** Texto con un icono a la izquierda, del mismo color que el texto. */
fun Context.withIcon(icon: String?, text: String, color: Int): CharSequence {
    // Returns the plain text when there is no icon. Otherwise a leading space is added, and that
    // first character is covered by an IconSpan built from the icon tinted with the text color.
    if (icon == null) return text
    val span = SpannableStringBuilder(" $text")
    span.setSpan(IconSpan(this.icon(icon, color), dp(19), dp(9)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return span
}

// Descripciones de accesibilidad de los botones de icono.
private val ICON_LABELS = mapOf(
    "print" to "Lotes para imprimir",
    "plus" to "Más",
    "minus" to "Menos",
    "edit" to "Editar",
    "copy" to "Copiar",
    "share" to "Compartir",
    "qr" to "Código QR",
    "trash" to "Borrar",
    "refresh" to "Actualizar",
    "dots" to "Más opciones",
    "back" to "Volver",
    "download" to "Descargar",
    "search" to "Buscar",
)

// ============================== Contenedores =============================

private fun defaultParams(g: ViewGroup): ViewGroup.LayoutParams =
    if (g is LinearLayout && g.orientation == LinearLayout.HORIZONTAL)
        /**
         * Children of a horizontal LinearLayout wrap in both directions. Every other parent gets
         * full width and wrapped height, which is what stacks them down a column.
         */
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    else
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

/**
 * When params is null the defaults above are used, so the parent's orientation decides the child's
 * width unless the caller passes explicit params.
 */
fun <V : View> ViewGroup.add(v: V, params: ViewGroup.LayoutParams? = null): V {
    addView(v, params ?: defaultParams(this))
    return v
}

/**
 * This replaces the whole layoutParams with zero width plus a weight, so any margins set before
 * this call are lost. Call margins() after weight(), since the LinearLayout.LayoutParams created
 * here keeps its weight when margins() reuses it.
 */
fun <V : View> V.weight(w: Float = 1f): V {
    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w)
    return this
}

/**
 * When the view has no MarginLayoutParams yet, for example because it is not attached, fresh
 * full-width params are created. That overrides any width the view would get from its parent
 * later.
 */
fun <V : View> V.margins(top: Number = 0, bottom: Number = 0, start: Number = 0, end: Number = 0): V {
    val p = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    p.setMargins(dp(start), dp(top), dp(end), dp(bottom))
    layoutParams = p
    return this
}

/** LinearLayout vertical. */
fun Context.vbox(padding: Number = 0, block: LinearLayout.() -> Unit = {}): LinearLayout =
    LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(padding), dp(padding), dp(padding), dp(padding)); block() }

/**
 * Builds the vertical box with its block already run, then attaches it to this group with the
 * default full-width params.
 */
fun ViewGroup.column(padding: Number = 0, block: LinearLayout.() -> Unit = {}): LinearLayout =
    add(context.vbox(padding, block))

/** Fila horizontal. */
fun ViewGroup.row(center: Boolean = true, spacing: Number = 8, block: LinearLayout.() -> Unit = {}): LinearLayout {
    // A transparent divider as wide as spacing, shown only between children, gives even gaps
    // without any per-child margins. The first and last children get no gap.
    val r = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        if (center) gravity = Gravity.CENTER_VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply { setSize(context.dp(spacing), 1); setColor(Color.TRANSPARENT) }
    }
    // The row is attached before its block runs, so the children added by block go into a row that
    // already has a parent.
    add(r)
    r.block()
    return r
}

/** Tarjeta. Si es clicable, al pulsar se invoca onClick. */
fun ViewGroup.card(onClick: (() -> Unit)? = null, block: LinearLayout.() -> Unit): LinearLayout {
    // The block runs inside vbox with 16 dp padding before the background is set. The border
    // stroke is drawn only when C.dark is false.
    val ctx = context
    val v = ctx.vbox(16, block)
    val bg = rounded(ctx, C.surface, 16, if (C.dark) null else C.border)
    v.background = if (onClick != null) ripple(ctx, bg) else bg
    if (onClick != null) {
        v.isClickable = true
        v.setOnClickListener { onClick() }
    }
    return add(v).margins(bottom = 10)
}

/** Tarjeta "de lista": un grupo de filas separadas por líneas internas.
  * Devuelve el contenedor para añadir filas con [listRow]. */
fun ViewGroup.group(block: LinearLayout.() -> Unit): LinearLayout {
    // The block fills the box first. Its children are then collected, removed and added back with
    // 1 px lines between them, so separators never have to be placed by hand.
    val ctx = context
    val rows = ctx.vbox(0)
    rows.background = rounded(ctx, C.surface, 16, if (C.dark) null else C.border)
    // Clipping to the rounded outline keeps row ripples and separators inside the card's corners.
    rows.clipToOutline = true
    rows.block()
    // Añadir separadores entre filas.
    val children = (0 until rows.childCount).map { rows.getChildAt(it) }
    rows.removeAllViews()
    children.forEachIndexed { i, child ->
        if (i > 0) {
            // Las filas con icono (tag "icon") llevan la separación indentada.
            val inset = if (child.tag == "icon") 52 else 16
            val sep = View(ctx).apply { setBackgroundColor(C.line) }
            rows.addView(sep, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                marginStart = ctx.dp(inset)
            })
        }
        rows.addView(child)
    }
    return add(rows).margins(bottom = 10)
}

/** Fila de lista: icono opcional, título, subtítulo opcional, valor/acción. */
fun ViewGroup.listRow(
    icon: String?,
    title: String, value: CharSequence? = null, valueColor: Int = C.muted,
    sub: String? = null, chevron: Boolean? = null, detail: String? = null, onClick: (() -> Unit)? = null,
): LinearLayout {
    // The title column takes weight 1, so it absorbs the free width, and the value and chevron
    // keep their natural size at the end of the row.
    val r = row(spacing = 14) {
        setPadding(dp(16), dp(14), dp(14), dp(14))
        if (icon != null) iconView(icon, C.muted, 20)
        column {
            label(title, 15f)
            if (sub != null) label(sub, 12.5f, C.muted).margins(top = 1)
            if (detail != null) label(detail, 12f, C.faint).margins(top = 1)
        }.weight(1f)
        if (value != null) label(value, 14f, valueColor, maxLines = 1)
        // A null chevron means it is shown only when the row is clickable. Passing true or false
        // overrides that.
        val showChevron = chevron ?: (onClick != null)
        if (showChevron) iconView("chev", C.faint, 16)
    }
    // group() reads this tag to indent the separator above this row to 52 dp, which lines it up
    // past the icon instead of starting at 16 dp.
    if (icon != null) r.tag = "icon"
    if (onClick != null) {
        r.background = ripple(context, ColorDrawable(Color.TRANSPARENT))
        r.isClickable = true
        r.setOnClickListener { onClick() }
    }
    return r
}

/** Fila con círculo de radio, título, subtítulo y texto final opcional. */
fun ViewGroup.radioRow(title: String, sub: String?, trailing: String?, selected: Boolean, onClick: () -> Unit): LinearLayout {
    // The row is drawn once from selected. Clicking only calls onClick, so the caller rebuilds the
    // rows to move the selection.
    val r = row(spacing = 14) {
        setPadding(dp(16), dp(13), dp(16), dp(13))
        val dotSize = dp(20)
        // Círculo de radio: aro grueso del color primario si está
        // seleccionado, aro fino si no.
        add(View(context).apply {
            background = if (selected) {
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(C.surface)
                    setStroke(dp(6), C.primary)
                }
            } else {
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setStroke(dp(2), C.faint)
                }
            }
        }, LinearLayout.LayoutParams(dotSize, dotSize))
        column {
            label(title, 15f, bold = selected)
            if (sub != null) label(sub, 12.5f, C.muted).margins(top = 1)
        }.weight(1f)
        // El texto final resalta en la fila seleccionada.
        if (trailing != null) label(trailing, 15f, if (selected) C.text else C.text2, bold = true)
    }
    // The selected background is C.primary at alpha 16 through tint(). For example,
    // tint(0xFF2266AA, 16) keeps the RGB 2266AA and replaces the alpha byte with 0x10.
    r.background = ripple(context, ColorDrawable(if (selected) tint(C.primary, 16) else Color.TRANSPARENT))
    r.isClickable = true
    r.setOnClickListener { onClick() }
    return r
}

/** Cabecera de sección con título y acción opcional. */
fun ViewGroup.sectionHeader(title: String, action: String? = null, actionIcon: String? = "plus", onAction: (() -> Unit)? = null): LinearLayout =
    row { label(title, 15f, bold = true).weight(1f)
        // The action link is added only when both the text and the callback are given. Text
        // without a callback shows nothing.
        if (action != null && onAction != null) {
            add(TextView(context).apply {
                text = context.withIcon(actionIcon, action, C.primary)
                textSize = 13.5f; setTextColor(C.primary); typeface = Fonts.semibold
                setPadding(dp(8), dp(6), dp(4), dp(6))
                background = ripple(context, ColorDrawable(Color.TRANSPARENT))
                isClickable = true; setOnClickListener { onAction() }
            })
        }
    }.margins(top = 14, bottom = 8, start = 4)

// ============================== Textos ===================================

fun ViewGroup.label(text: CharSequence, size: Float = 15f, color: Int = C.text,
                    bold: Boolean = false, mono: Boolean = false, maxLines: Int = 0): TextView {
    // The checks run in order, so mono together with bold gets the mono bold face before the
    // single-flag cases are tested.
    val tv = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        typeface = when {
            mono && bold -> Fonts.monoBold
            mono -> Fonts.mono
            bold -> Fonts.semibold
            else -> Fonts.regular
        }
        // The tnum feature gives digits equal widths, so numbers in rows and counters line up and
        // do not shift as they change.
        fontFeatureSettings = "tnum"
        // A maxLines of 0 or less leaves the line count unlimited and adds no ellipsis.
        if (maxLines > 0) { this.maxLines = maxLines; ellipsize = TextUtils.TruncateAt.END }
        setLineSpacing(0f, 1.1f)
    }
    return add(tv)
}

/**
 * Returns the label so callers can keep chaining on it.
 */
fun ViewGroup.title(text: CharSequence) = label(text, 17f, bold = true).margins(bottom = 10)
fun ViewGroup.muted(text: CharSequence, size: Float = 13f) = label(text, size, C.muted)
/**
 * The bold typeface is set after label(), so it overrides the regular face label() chose.
 */
fun ViewGroup.bigNumber(text: CharSequence, size: Float = 32f, color: Int = C.text) =
    label(text, size, color).also { it.typeface = Fonts.bold; it.letterSpacing = -0.02f }

/** Espacio vertical de altura h. */
fun ViewGroup.space(h: Number = 8) = add(View(context), LinearLayout.LayoutParams(1, context.dp(h)))
/**
 * The line is 1 px high, and the px value is used directly, not converted from dp, with 8 dp of
 * space above and below.
 */
fun ViewGroup.divider() = add(View(context).apply { setBackgroundColor(C.line) },
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)).margins(top = 8, bottom = 8)

/** Línea de estado con punto de color. */
fun ViewGroup.statusLine(text: String, color: Int, size: Float = 12.5f): LinearLayout =
    row(spacing = 6) {
        // A 7 dp round dot drawn in the same color as the single-line text that follows it.
        add(View(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) } },
            LinearLayout.LayoutParams(dp(7), dp(7)))
        label(text, size, color, maxLines = 1)
    }

/** Indicador de uso (label + barra + valor). */
fun ViewGroup.meter(label: String, pct: Int, value: String): LinearLayout =
    row(spacing = 12) {
        // The label is fixed at 70 dp and the value at 52 dp, so bars in stacked meters start and
        // end at the same x positions.
        val lbl = label(label, 12.5f, C.muted)
        lbl.layoutParams = LinearLayout.LayoutParams(dp(70), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Barra hecha con dos pesos (lleno / vacío), sin necesidad de medir.
        val clamped = pct.coerceIn(0, 100)
        // The bar's children carry weights that add up to 100, so the filled part takes exactly
        // pct percent of the width. For example, pct 30 gives weights 30 and 70. Values outside
        // 0..100 are clamped first, so 150 draws a full bar.
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(context, C.raised, 2)
        }
        // At 0 only the empty part is added and at 100 only the filled part, so a zero weight
        // never reaches layout.
        if (clamped > 0) bar.addView(View(context).apply { background = rounded(context, C.primary, 2) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, clamped.toFloat()))
        if (clamped < 100) bar.addView(View(context),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (100 - clamped).toFloat()))
        add(bar, LinearLayout.LayoutParams(0, dp(4), 1f))
        label(value, 12.5f).also { it.typeface = Fonts.medium; it.gravity = Gravity.END
            it.layoutParams = LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT) }
    }.margins(top = 10)

// ============================== Botones ==================================

/** Altura mínima de los botones. */
private val BUTTON_HEIGHT = 52

/**
 * BUTTON_HEIGHT is in dp. minHeight, from TextView, and minimumHeight, from View, are separate
 * limits, so both are set to hold the 52 dp floor.
 */
private fun Button.baseStyle() {
    isAllCaps = false
    textSize = 15f
    minHeight = dp(BUTTON_HEIGHT)
    minimumHeight = dp(BUTTON_HEIGHT)
    setPadding(dp(18), dp(12), dp(18), dp(12))
    stateListAnimator = null // sin la animación de elevación del botón por defecto
    typeface = Fonts.semibold
}

/** Botón sólido (acción primaria). */
fun ViewGroup.primaryButton(text: String, color: Int = C.primary, icon: String? = null, onClick: () -> Unit): Button =
    add(Button(context).apply {
        // The text color is C.onPrimary for the default color. Any other fill gets its text color
        // from onColor(color), and the inline icon is tinted to match.
        baseStyle()
        val onColor = if (color == C.primary) C.onPrimary
            else onColor(color)
        this.text = context.withIcon(icon, text, onColor)
        setTextColor(onColor)
        // The pressed ripple is white at alpha 0x33, which shows on the solid fill whatever its
        // color.
        background = ripple(context, rounded(context, color, 14), 0x33FFFFFF)
        setOnClickListener { onClick() }
    })

/** Botón outline (secundario). */
fun ViewGroup.outlineButton(text: String, color: Int = C.primary, icon: String? = null, onClick: () -> Unit): Button =
    add(Button(context).apply {
        // With the default color the text stays C.text on the neutral background. Any other color
        // tints both the text and the icon.
        baseStyle()
        val fg = if (color == C.primary) C.text else color
        this.text = context.withIcon(icon, text, fg)
        setTextColor(fg)
        background = ripple(context, rounded(context, C.surface2, 14, if (C.dark) null else C.border))
        setOnClickListener { onClick() }
    })

/** Botón icónico cuadrado (con etiqueta descriptiva para accesibilidad). */
fun ViewGroup.iconButton(icon: String, color: Int = C.text, sizeDp: Int = 52, label: String? = null, onClick: () -> Unit): ImageView {
    // The accessibility text uses the explicit label first, then ICON_LABELS, and finally the raw
    // icon name, so contentDescription is never left empty.
    return add(ImageView(context).apply {
        setImageDrawable(context.icon(icon, color))
        contentDescription = label ?: ICON_LABELS[icon] ?: icon
        scaleType = ImageView.ScaleType.CENTER
        background = ripple(context, rounded(context, C.surface2, 14))
        isClickable = true
        setOnClickListener { onClick() }
    }, LinearLayout.LayoutParams(context.dp(sizeDp), context.dp(sizeDp)))
}

/** Enlace de texto. */
fun ViewGroup.linkButton(text: String, color: Int = C.primary, onClick: () -> Unit): TextView =
    add(TextView(context).apply {
        // Padding with a transparent ripple background gives a touch area larger than the text
        // itself.
        this.text = text
        textSize = 15f
        setTextColor(color)
        typeface = Fonts.semibold
        setPadding(dp(8), dp(10), dp(8), dp(10))
        background = ripple(context, ColorDrawable(Color.TRANSPARENT))
        isClickable = true
        setOnClickListener { onClick() }
    })

// ============================== Campos ===================================

fun ViewGroup.field(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT, lines: Int = 1): EditText =
    add(EditText(context).apply {
        // Passing lines > 1 sets a minimum height in lines and adds the multi-line flag to the
        // given type. Passing 1 forces a single line.
        this.hint = hint
        setText(value)
        if (lines == 1) isSingleLine = true else minLines = lines
        inputType = if (lines > 1) (type or InputType.TYPE_TEXT_FLAG_MULTI_LINE) else type
        textSize = 15.5f
        typeface = Fonts.regular
        setTextColor(C.text)
        setHintTextColor(C.faint)
        // El borde del campo toma el color primario y se engrosa al enfocarse.
        background = StateListDrawable().apply {
            // A StateListDrawable uses the first state that matches. The focused entry must
            // therefore come before the empty state set, which matches every state.
            addState(intArrayOf(android.R.attr.state_focused), rounded(context, C.surface2, 12, C.primary, 1.5f))
            addState(intArrayOf(), rounded(context, C.surface2, 12, if (C.dark) null else C.border))
        }
        setPadding(dp(14), dp(14), dp(14), dp(14))
        highlightColor = tint(C.primary, 85) // selección del texto activo
    }).margins(bottom = 12)

/** Campo con etiqueta encima. */
fun ViewGroup.labeledField(label: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT, hint: String = "", help: String? = null): EditText {
    // The label is added to the parent before the field, so it sits above the field in a vertical
    // parent.
    val lbl = label(label, 13f, C.muted).also { it.typeface = Fonts.medium }.margins(bottom = 6, start = 2)
    val field = field(hint, value, type)
    // Relación de accesibilidad: la etiqueta visible queda vinculada al campo.
    field.id = View.generateViewId()
    lbl.labelFor = field.id
    if (help != null) {
        // La ayuda sustituye al margen inferior del campo.
        (field.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        muted(help, 12f).margins(top = 5, bottom = 12, start = 2)
    }
    return field
}

/** Añade un TextWatcher sencillo (callback al cambiar el texto). */
fun EditText.onText(block: (String) -> Unit): EditText {
    // Only afterTextChanged is used, and it passes the full current text. A null Editable becomes
    // an empty string. Text set later through setText also triggers the callback.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { block(s?.toString() ?: "") }
    })
    return this
}

fun ViewGroup.spinner(options: List<String>, selected: Int = 0, onSelect: (Int) -> Unit): Spinner {
    val ctx = context
    val s = Spinner(ctx, Spinner.MODE_DROPDOWN)
    // getView styles only the closed spinner's own text. The dropdown rows keep the platform
    // layout and its styling.
    s.adapter = object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, options) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            (super.getView(position, convertView, parent) as TextView).apply {
                setTextColor(C.text); typeface = Fonts.regular; textSize = 15.5f; setPadding(dp(6), 0, 0, 0)
            }
    }
    // Flecha de desplegable en el lado derecho y borde sutil del color de
    // los demás campos.
    s.background = LayerDrawable(arrayOf(
        rounded(ctx, C.surface2, 12, if (C.dark) null else C.border),
        ctx.getDrawable(R.drawable.ic_dropdown)!!.mutate().also { it.setTint(C.muted) }
    )).apply {
        // Layer 1, the arrow, is 22 dp, sits 12 dp from the end and is vertically centred. The 36
        // dp end padding below keeps the selected text clear of it.
        setLayerGravity(1, Gravity.END or Gravity.CENTER_VERTICAL)
        setLayerInsetEnd(1, dp(12)); setLayerSize(1, dp(22), dp(22))
    }
    s.setPadding(dp(8), dp(4), dp(36), dp(4))
    // An index outside the options is ignored and the spinner keeps its default first item.
    // animate = false avoids a visible scroll to the item.
    if (selected in options.indices) s.setSelection(selected, false)
    s.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        // El Spinner notifica la selección inicial fijada por código; esa
        // primera notificación se ignora si coincide con [selected].
        var first = true
        // The first callback is treated as the initial selection. It is forwarded only if it
        // differs from selected: with selected 2 a first callback at 2 is swallowed, while with
        // selected -1 a first callback at 0 is reported. Every later callback is forwarded.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (first) { first = false; if (position != selected) onSelect(position); return }
            onSelect(position)
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    return add(s, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))).margins(bottom = 12)
}

/**
 * row() runs its block at once, so sw is assigned before it is returned. The listener is set after
 * isChecked, so the initial value does not call onChange.
 */
fun ViewGroup.switchRow(title: String, subtitle: String? = null, checked: Boolean, onChange: (Boolean) -> Unit): Switch {
    lateinit var sw: Switch
    row {
        column { label(title, 15f)
            if (subtitle != null) muted(subtitle, 12.5f) }.weight(1f)
        sw = add(Switch(context).apply {
            isChecked = checked
            // Thumb y track se colorean por lista de colores.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(C.onPrimary, C.muted))
            // Both color lists put the checked state first, so the empty state list, which matches
            // everything, acts only as the fallback.
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(C.primary, C.raised))
            // SRC mode replaces the track's own color with the tint instead of blending with it.
            trackTintMode = PorterDuff.Mode.SRC
            setOnCheckedChangeListener { _, b -> onChange(b) }
        })
    }.margins(top = 4, bottom = 8)
    return sw
}

/**
 * Weights of 1 and 1.3 give the value about 57% of the row width (1.3 / 2.3). The value then wraps
 * to at most two lines before it is cut with an ellipsis.
 */
fun ViewGroup.infoRow(label: String, value: String, valueColor: Int = C.text): LinearLayout =
    row {
        label(label, 14f, C.muted).weight(1f)
        // Hasta dos líneas si el valor es largo.
        add(TextView(context).apply {
            this.text = value; textSize = 14f; setTextColor(valueColor); gravity = Gravity.END; typeface = Fonts.medium
            fontFeatureSettings = "tnum"; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }).weight(1.3f)
    }.margins(bottom = 6)

/** Píldora/chip de estado. */
fun ViewGroup.pill(text: String, color: Int): TextView =
    add(TextView(context).apply {
        // The background is the text color at alpha 36 through tint(), so the pill's fill always
        // matches its text color.
        this.text = text; textSize = 12f; setTextColor(color); typeface = Fonts.medium
        background = rounded(context, tint(color, 36), 8)
        setPadding(dp(9), dp(4), dp(9), dp(4))
    })

/** Texto y color del estado de un router según su [status]. */
fun routerStatus(status: String) = when (status) {
    "online" -> "En línea" to C.ok
    "offline" -> "Sin conexión" to C.bad
    else -> "Pendiente" to C.warn
}

/** Texto y color del estado de un voucher. */
fun voucherStatus(status: String) = when (status) {
    "activa" -> "Conectada" to C.ok
    "usada" -> "Usada" to C.warn
    else -> "Nueva" to C.primary
}

/** Caja de error con botón de reintento opcional. */
fun ViewGroup.errorBox(message: String, onRetry: (() -> Unit)? = null): LinearLayout =
    add(context.vbox(14) {
        // The box background uses more alpha in dark mode (28) than in light mode (18).
        background = rounded(context, tint(C.bad, if (C.dark) 28 else 18), 12)
        label(message, 14f, C.bad)
        // The link's padding is reset so its text lines up with the left edge of the message above
        // it.
        if (onRetry != null) linkButton("Reintentar", C.bad, onRetry).let { it.setPadding(0, it.dp(8), it.dp(8), 0) }
    }).margins(bottom = 10)

/** Caja de aviso/info. */
fun ViewGroup.noticeBox(message: String, color: Int = C.warn): TextView =
    label(message, 14f, if (color == C.primary) (if (C.dark) C.text2 else color) else color).also {
        // The text uses the given color, except that C.primary in dark mode switches to C.text2.
        // The background tint always uses the given color.
        it.background = rounded(context, tint(color, if (C.dark) 24 else 20), 12)
        it.setPadding(dp(14), dp(12), dp(14), dp(12))
    }.margins(bottom = 10)

/** Fila vacía/placeholder. */
fun ViewGroup.empty(text: String) =
    label(text, 14.5f, C.muted).also { it.gravity = Gravity.CENTER; it.setPadding(dp(24), dp(36), dp(24), dp(36)) }

/** Barra de filtros por chips (desplazable). Devuelve el scroll view. */
fun ViewGroup.chips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit): HorizontalScrollView {
    // Each chip's look is fixed from selected when it is built. Clicking only reports the chip's
    // id, so the caller rebuilds the bar to change the highlight.
    val ctx = context
    val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
    val inner = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    for ((id, label) in options) {
        val isSel = id == selected
        val chip = TextView(ctx).apply {
            text = label; textSize = 13.5f
            setTextColor(if (isSel) C.primary else C.text2)
            typeface = Fonts.medium
            // A selected chip gets a fill at alpha 36 and a stroke at alpha 128 in the primary
            // color. Unselected chips have a neutral fill and no stroke.
            background = ripple(ctx, rounded(ctx, if (isSel) tint(C.primary, 36) else C.surface2, 9,
                if (isSel) tint(C.primary, 128) else null))
            setPadding(dp(13), dp(8), dp(13), dp(8))
            isClickable = true
            setOnClickListener { onSelect(id) }
        }
        // Every chip, including the last one, gets an 8 dp end margin.
        inner.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = ctx.dp(8)
        })
    }
    scroll.addView(inner)
    return add(scroll).margins(bottom = 10)
}

/** Barra de pestañas con subrayado inferior del tab activo. */
fun ViewGroup.underlineTabs(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit): LinearLayout {
    // The tab strip scrolls sideways inside a vertical wrapper. A 1 px full-width line under it
    // runs across all tabs.
    val ctx = context
    val wrap = ctx.vbox(0)
    val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
    val inner = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
        setPadding(dp(10), 0, dp(10), 0) }
    for ((id, label) in options) {
        val isSel = id == selected
        val tab = TextView(ctx).apply {
            text = label; textSize = 14f
            setTextColor(if (isSel) C.text else C.muted)
            typeface = if (isSel) Fonts.semibold else Fonts.medium
            setPadding(dp(6), dp(12), dp(6), dp(12))
            // Subrayado del tab activo: franja inferior del color primario
            // de 2 dp, anclada abajo.
            if (isSel) background = LayerDrawable(
                arrayOf(ColorDrawable(C.primary))).apply {
                // The single color layer fills the width but only 2 dp of height, anchored at the
                // bottom, which draws the underline under the active tab.
                setLayerGravity(0, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
                setLayerHeight(0, dp(2))
            }
            isClickable = true
            setOnClickListener { onSelect(id) }
        }
        // Each tab gets a 6 dp end margin. Unselected tabs have no background at all.
        inner.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
    }
    scroll.addView(inner)
    wrap.addView(scroll)
    wrap.addView(View(ctx).apply { setBackgroundColor(C.line) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
    return add(wrap)
}

/** Control segmentado (varios botones en una píldora). */
fun ViewGroup.segmented(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit): LinearLayout {
    // The 3 dp padding leaves a thin band of the outer surface around the raised pill of the
    // selected segment.
    val ctx = context
    val box = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        background = rounded(ctx, C.surface2, 11)
        setPadding(dp(3), dp(3), dp(3), dp(3))
    }
    for ((id, label) in options) {
        val isSel = id == selected
        val seg = TextView(ctx).apply {
            text = label; gravity = Gravity.CENTER; textSize = 13.5f
            setTextColor(if (isSel) C.text else C.muted)
            typeface = if (isSel) Fonts.semibold else Fonts.medium
            setPadding(dp(4), dp(9), dp(4), dp(9))
            maxLines = 1
            background = if (isSel) rounded(ctx, C.raised, 9) else null
            isClickable = true
            setOnClickListener { onSelect(id) }
        }
        // Every segment has weight 1, so all segments have equal width whatever their text length.
        // maxLines 1 stops long labels from making a segment taller.
        box.addView(seg, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    return add(box)
}

/** Control ±: botón menos, valor central, botón más. */
fun ViewGroup.stepper(value: String, onMinus: () -> Unit, onPlus: () -> Unit): TextView {
    // Returns the centre TextView so the caller can update its text from onMinus and onPlus. The
    // stepper itself never changes the value.
    lateinit var v: TextView
    row(spacing = 6) {
        iconButton("minus", C.text, 40, onClick = onMinus)
        v = label(value, 22f).also {
            it.typeface = Fonts.bold; it.gravity = Gravity.CENTER
            // The fixed 56 dp width keeps the buttons in place when the number of digits changes.
            it.layoutParams = LinearLayout.LayoutParams(it.dp(56), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        iconButton("plus", C.text, 40, onClick = onPlus)
    }
    return v
}

/** Cuadrado de estadística (tarjeta pequeña con número y etiqueta). */
fun ViewGroup.statTile(label: String, value: String, color: Int = C.text): LinearLayout =
    context.vbox(14) {
        // The tile is built in full before it is added. weight(1f) then shares the width equally
        // with the other tiles in a horizontal row.
        background = rounded(context, C.surface, 14, if (C.dark) null else C.border)
        bigNumber(value, 20f, color).maxLines = 1
        label(label, 12f, C.muted, maxLines = 1)
    }.also { add(it).weight(1f) }

/** Checkbox clicable. */
fun ViewGroup.checkbox(checked: Boolean, onChange: (Boolean) -> Unit): CheckBox =
    add(CheckBox(context).apply {
        // isChecked is set before the listener is attached, so the initial value does not call
        // onChange.
        isChecked = checked
        buttonTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(C.primary, C.faint))
        setOnCheckedChangeListener { _, b -> onChange(b) }
    })

/** Barra de progreso lineal indeterminada. */
fun Context.progressBar(): ProgressBar =
    ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        // Nothing is added to any parent here. The caller must add the bar to a layout itself.
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(C.primary)
    }

// ============================== Diálogos =================================

fun Activity.confirm(title: String, message: String, ok: String = "Aceptar", danger: Boolean = false, onOk: () -> Unit) {
    // show() runs before getButton, because the dialog's buttons exist only once it is shown. A
    // null negative listener just dismisses the dialog.
    val d = AlertDialog.Builder(this)
        .setTitle(title).setMessage(message)
        .setPositiveButton(ok) { _, _ -> onOk() }
        .setNegativeButton("Cancelar", null)
        .show()
    if (danger) d.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(C.bad)
}

/**
 * The single button has a null listener, so it only closes the dialog.
 */
fun Activity.alert(title: String, message: String) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Cerrar", null).show()
}

/** Diálogo con formulario. build() añade los campos al layout; onOk() devuelve
  * true si el formulario es válido (si no, el diálogo sigue abierto).
  * Devuelve el AlertDialog por si el llamador debe cerrarlo. */
fun Activity.formDialog(title: String, ok: String = "Guardar", build: LinearLayout.() -> Unit, onOk: () -> Boolean): AlertDialog {
    // build runs inside a 20 dp padded box wrapped in a ScrollView, so long forms scroll inside
    // the dialog.
    val form = vbox(20, build)
    val scroll = ScrollView(this).apply { addView(form) }
    // The positive button gets a null listener here because the builder's listener would always
    // dismiss the dialog. The real listener is attached on show.
    val dialog = AlertDialog.Builder(this).setTitle(title).setView(scroll)
        .setPositiveButton(ok, null).setNegativeButton("Cancelar", null).create()
    dialog.setOnShowListener {
        // Replacing the button's click listener removes the automatic dismiss, so the dialog stays
        // open until onOk returns true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (onOk()) dialog.dismiss()
        }
    }
    dialog.show()
    return dialog
}

/** Diálogo de selección de una opción (devuelve el índice elegido). */
fun Activity.choose(title: String, options: List<String>, onPick: (Int) -> Unit) {
    // Tapping an item calls onPick with its index in options, and the dialog dismisses itself.
    // Cancel calls nothing.
    AlertDialog.Builder(this).setTitle(title)
        .setItems(options.toTypedArray()) { _, i -> onPick(i) }
        .setNegativeButton("Cancelar", null).show()
}

/** Mezcla un color con alfa (0..255) para los fondos a baja opacidad. */
fun tint(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
