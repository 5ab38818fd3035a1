/*
 * Builds the screen's Android views in code through one stateless object whose helpers return
 * configured text views, buttons, rows, cards and whole dashboard sections. Sizes pass through
 * dpToPx, colors through resolveColor, and text through createTextView and createTypeface, so
 * font, weight and line spacing stay the same everywhere. Composite builders such as
 * buildModeToggle, createHeaderRow, createMenuItem and buildBreakdown nest the simpler helpers
 * rather than styling views themselves. buildBreakdown turns JSON totals and named items into
 * colored duration rows. Nothing is kept between calls; each call creates fresh views for the
 * Context it is given.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.velsania.smltrack.ui.MonitorWebActivity
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import res.ColorRes
import com.velsania.smltrack.vps.Drawables
import res.Fonts

internal object ViewFactory {
    /**
     * Chooses the badge background drawable and text color in both applyBadgeStyle and
     * createBadge; adding a tone means extending both when blocks.
     */
    enum class BadgeTone { GREEN, AMBER, GRAY, ON_DARK }

    /**
     * Truncates rather than rounds: 15 dp at density 2.75 gives 41.25, which becomes 41 px.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).toInt()

    fun resolveColor(context: Context, colorRes: Int): Int =
        ContextCompat.getColor(context, colorRes)

    /**
     * Only the inactive chip gets a click listener, so tapping the mode that is already shown does
     * nothing.
     */
    private fun createModeChip(
        context: Context,
        compact: Boolean,
        radius: Float,
        label: String,
        active: Boolean,
        onClick: () -> Unit
    ): TextView = createTextView(
        context, label,
        size = if (compact) 12.5f else 14f,
        weight = 800,
        colorRes = if (active) ColorRes.white else ColorRes.accent
    ).apply {
        gravity = Gravity.CENTER
        // Compact chips are 28 dp tall with a 52 dp minimum width; full-size chips are 46 dp tall
        // and take their width from the parent's weight.
        minHeight = dpToPx(context, if (compact) 28 else 46)
        minimumWidth = if (compact) dpToPx(context, 52) else 0
        setPadding(
            dpToPx(context, if (compact) 11 else 16), 0,
            dpToPx(context, if (compact) 11 else 16), 0
        )
        // The active chip is filled with the accent color behind white text, while the inactive
        // one is transparent with accent text, so only the pill behind the active label is
        // visible.
        background = GradientDrawable().apply {
            cornerRadius = radius
            setColor(
                if (active) resolveColor(context, ColorRes.accent)
                else Color.TRANSPARENT
            )
        }
        isClickable = true
        isFocusable = true
        contentDescription = if (active) "$label, mode aktif" else "Pindah ke mode $label"
        if (!active) setOnClickListener { onClick() }
    }

    /**
     * Lays out two chips side by side, with Admin active when staffMode is false and Staf active
     * when it is true; onStaff defaults to a no-op.
     */
    fun buildModeToggle(
        context: Context,
        staffMode: Boolean,
        compact: Boolean = false,
        onAdmin: () -> Unit,
        onStaff: () -> Unit = {}
    ): LinearLayout {
        val radius = dpToPx(context, if (compact) 11 else 14).toFloat()
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                // The outer corner is the chip radius plus 3 dp, roughly matching the 2 to 3 dp
                // padding, so the track's curve follows the chips inside it.
                cornerRadius = radius + dpToPx(context, 3)
                setColor(resolveColor(context, ColorRes.accentSoft))
            }
            val padding = dpToPx(context, if (compact) 2 else 3)
            setPadding(padding, padding, padding, padding)
            contentDescription = "Mode tampilan. Sekarang mode ${if (staffMode) "Staf" else "Admin"}."
            // In full-size mode both chips get width 0 and weight 1, so they split the row evenly;
            // compact mode wraps each chip to its content.
            addView(
                createModeChip(context, compact, radius, "Admin", !staffMode, onAdmin),
                LinearLayout.LayoutParams(
                    if (compact) LinearLayout.LayoutParams.WRAP_CONTENT else 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    if (compact) 0f else 1f
                )
            )
            addView(
                createModeChip(context, compact, radius, "Staf", staffMode, onStaff),
                LinearLayout.LayoutParams(
                    if (compact) LinearLayout.LayoutParams.WRAP_CONTENT else 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    if (compact) 0f else 1f
                )
            )
        }
    }

    fun createVerticalLayout(context: Context): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

    /**
     * Card background drawable with equal padding on all sides, 16 dp unless the caller passes
     * another value.
     */
    fun createPaddedCard(context: Context, paddingDp: Int = 16): LinearLayout =
        createVerticalLayout(context).apply {
            setBackgroundResource(Drawables.card)
            val pad = dpToPx(context, paddingDp)
            setPadding(pad, pad, pad, pad)
        }

    // ── Shared utilities ──────────────────────────────────────────────────

    fun createMarginParams(
        context: Context,
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        start: Int = 0,
        top: Int = 0,
        end: Int = 0,
        bottom: Int = 0
    ): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(width, height).apply {
            // Margins are given in dp and converted here, so callers never pass pixel values.
            setMargins(
                dpToPx(context, start),
                dpToPx(context, top),
                dpToPx(context, end),
                dpToPx(context, bottom)
            )
        }

    /**
     * createMarginParams for callers that name the margins as the LayoutParams fields do
     * (topMargin, bottomMargin, marginStart, marginEnd); each defaults to its short name's value.
     */
    fun layoutParams(
        context: Context,
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        start: Int = 0,
        top: Int = 0,
        bottom: Int = 0,
        marginStart: Int = start,
        topMargin: Int = top,
        marginEnd: Int = 0,
        bottomMargin: Int = bottom
    ): LinearLayout.LayoutParams =
        createMarginParams(context, width, height, marginStart, topMargin, marginEnd, bottomMargin)

    /**
     * Base style shared by every button variant; each variant applies its own tint and text color
     * afterwards and may override size.
     */
    private fun createBaseButton(context: Context, text: String): MaterialButton =
        MaterialButton(context).apply {
            this.text = text
            isAllCaps = false
            letterSpacing = 0f
            typeface = createTypeface(context, 700)
            textSize = 16f
            cornerRadius = dpToPx(context, 14)
            // Removing MaterialButton's default vertical insets makes the 52 dp minimum the
            // visible height, not the height of an inset background.
            insetTop = 0
            insetBottom = 0
            minHeight = dpToPx(context, 52)
            // minHeight limits the TextView's height and minimumHeight the View's; both are set so
            // neither falls back to a smaller default, and variants override both together.
            minimumHeight = dpToPx(context, 52)
            // Clearing the animator removes the pressed elevation change, so the buttons stay
            // flat.
            stateListAnimator = null
        }

    fun createPrimaryButton(context: Context, text: String): MaterialButton =
        createBaseButton(context, text).apply {
            backgroundTintList = ColorStateList.valueOf(resolveColor(context, ColorRes.primary))
            setTextColor(resolveColor(context, ColorRes.white))
        }

    fun createSecondaryButton(context: Context, text: String): MaterialButton =
        createBaseButton(context, text).apply {
            textSize = 14f
            minHeight = dpToPx(context, 48)
            minimumHeight = dpToPx(context, 48)
            backgroundTintList = ColorStateList.valueOf(resolveColor(context, ColorRes.buttonSecondary))
            setTextColor(resolveColor(context, ColorRes.onButtonSecondary))
        }

    fun createOutlinedButton(context: Context, text: String): MaterialButton =
        createBaseButton(context, text).apply {
            backgroundTintList = ColorStateList.valueOf(resolveColor(context, ColorRes.white))
            setTextColor(resolveColor(context, ColorRes.textPrimary))
            strokeWidth = dpToPx(context, 1)
            strokeColor = ColorStateList.valueOf(resolveColor(context, ColorRes.divider))
        }

    /**
     * Transparent background with accent text and an accent-soft ripple; the padding call replaces
     * all base padding with just 8 dp at the end.
     */
    fun createTextButton(context: Context, text: String): MaterialButton =
        createBaseButton(context, text).apply {
            minHeight = dpToPx(context, 44)
            minimumHeight = dpToPx(context, 44)
            textSize = 13f
            backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            setTextColor(resolveColor(context, ColorRes.accent))
            setPadding(0, 0, dpToPx(context, 8), 0)
            rippleColor = ColorStateList.valueOf(resolveColor(context, ColorRes.accentSoft))
        }

    fun createTextView(
        context: Context,
        text: String,
        size: Float = 14f,
        weight: Int = 400,
        colorRes: Int = ColorRes.textPrimary
    ): TextView =
        TextView(context).apply {
            this.text = text
            // Size is in sp, so the text follows the user's font scale setting.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            typeface = createTypeface(context, weight)
            setTextColor(resolveColor(context, colorRes))
            setLineSpacing(0f, 1.18f)
            includeFontPadding = false
        }

    /**
     * Locale.ROOT keeps upper-casing independent of the device language, where some locales map
     * letters differently.
     */
    fun createSectionLabel(context: Context, text: String): TextView =
        createTextView(
            context, text.uppercase(Locale.ROOT),
            size = 12f, weight = 700, colorRes = ColorRes.textSecondary
        ).apply { letterSpacing = 0.06f }

    fun createRow(context: Context): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Carries its own LinearLayout params, 1 px-high at one dp, with a default 62 dp start inset,
     * so it can be added without extra params.
     */
    fun createDivider(context: Context, marginStartDp: Int = 62): View =
        View(context).apply {
            setBackgroundColor(resolveColor(context, ColorRes.divider))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 1)
            ).apply { marginStart = dpToPx(context, marginStartDp) }
        }

    /**
     * Restyles an existing TextView in place with the same tone mapping as createBadge, leaving
     * its size, weight and gravity unchanged.
     */
    fun applyBadgeStyle(target: TextView, text: String, style: BadgeTone) {
        val ctx = target.context
        val (drawableRes, textColorRes) = when (style) {
            BadgeTone.GREEN -> Drawables.badgeGreen to ColorRes.accent
            BadgeTone.AMBER -> Drawables.badgeAmber to ColorRes.amber
            BadgeTone.GRAY -> Drawables.badgeGray to ColorRes.textSecondary
            BadgeTone.ON_DARK -> Drawables.badgeOnDark to ColorRes.white
        }
        target.text = text
        target.setBackgroundResource(drawableRes)
        target.setTextColor(resolveColor(ctx, textColorRes))
        target.setPadding(
            dpToPx(ctx, 10), dpToPx(ctx, 5),
            dpToPx(ctx, 10), dpToPx(ctx, 5)
        )
    }

    // ── Header ────────────────────────────────────────────────────────────

    fun createHeaderRow(
        context: Context,
        title: String,
        subtitle: String? = null,
        showMonitor: Boolean = true
    ): LinearLayout {
        val titles = createVerticalLayout(context).apply {
            addView(createTextView(context, title, size = 26f, weight = 800))
            if (!subtitle.isNullOrBlank()) {
                addView(
                    createTextView(context, subtitle, size = 14f, weight = 500, colorRes = ColorRes.textSecondary),
                    createMarginParams(context, top = 6)
                )
            }
        }
        // With showMonitor false, or when createMonitorLink returns null, the plain title column
        // is returned instead of a row, so callers receive one of two layout shapes.
        val link = if (showMonitor) createMonitorLink(context) else null
        if (link == null) return titles

        return createRow(context).apply {
            // Weight 1 with zero width lets the titles take all the space the toggle does not
            // need.
            addView(titles, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(
                link,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dpToPx(context, 8)
                    topMargin = dpToPx(context, 4)
                }
            )
        }
    }

    /**
     * Returns null unless VpsSessionHelper.isAdmin is true; callers must handle the null.
     */
    fun createMonitorLink(context: Context): View? {
        if (!VpsSessionHelper.isAdmin(context)) return null
        // staffMode is fixed to true, so Staf shows as active and only the Admin chip is tappable,
        // which starts MonitorWebActivity.
        return buildModeToggle(context, staffMode = true, compact = true,
            onAdmin = { context.startActivity(Intent(context, MonitorWebActivity::class.java)) })
    }

    // ── Dashboard views ───────────────────────────────────────────────────

    fun createPanel(context: Context): LinearLayout =
        createVerticalLayout(context).apply {
            setBackgroundResource(Drawables.panel)
            val pad = dpToPx(context, 20)
            setPadding(pad, pad, pad, pad)
        }

    /**
     * Builds a new 12 sp bold centered badge; the tone mapping must stay in step with
     * applyBadgeStyle.
     */
    fun createBadge(context: Context, text: String, style: BadgeTone): TextView {
        val (drawableRes, textColorRes) = when (style) {
            BadgeTone.GREEN -> Drawables.badgeGreen to ColorRes.accent
            BadgeTone.AMBER -> Drawables.badgeAmber to ColorRes.amber
            BadgeTone.GRAY -> Drawables.badgeGray to ColorRes.textSecondary
            BadgeTone.ON_DARK -> Drawables.badgeOnDark to ColorRes.white
        }
        return createTextView(context, text, size = 12f, weight = 700, colorRes = textColorRes).apply {
            setBackgroundResource(drawableRes)
            setPadding(dpToPx(context, 10), dpToPx(context, 5), dpToPx(context, 10), dpToPx(context, 5))
            gravity = Gravity.CENTER
        }
    }

    fun createIcon(context: Context, resId: Int, colorRes: Int, sizeDp: Int = 22): ImageView =
        ImageView(context).apply {
            setImageResource(resId)
            imageTintList = ColorStateList.valueOf(resolveColor(context, colorRes))
            // Icons are decorative here, so screen readers skip them and rely on the text or
            // content description nearby.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(dpToPx(context, sizeDp), dpToPx(context, sizeDp))
        }

    /**
     * Centered placeholder: a 64 dp circle holding a 28 dp accent icon, then a title and muted
     * explanatory text.
     */
    fun createEmptyState(
        context: Context,
        iconRes: Int,
        title: String,
        text: String
    ): LinearLayout =
        createVerticalLayout(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpToPx(context, 12), dpToPx(context, 24), dpToPx(context, 12), dpToPx(context, 24))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER
                    setBackgroundResource(Drawables.iconCircle)
                    addView(createIcon(context, iconRes, ColorRes.accent, 28))
                },
                LinearLayout.LayoutParams(dpToPx(context, 64), dpToPx(context, 64))
            )
            addView(
                createTextView(context, title, size = 17f, weight = 800).apply {
                    gravity = Gravity.CENTER
                },
                createMarginParams(context, top = 14)
            )
            addView(
                createTextView(context, text, size = 14f, weight = 500, colorRes = ColorRes.textSecondary).apply {
                    gravity = Gravity.CENTER
                },
                createMarginParams(context, top = 6)
            )
        }

    /**
     * Full-width tappable row with an icon circle, a weighted title column and, for non-primary
     * items, a trailing chevron.
     */
    fun createMenuItem(
        context: Context,
        iconRes: Int,
        title: String,
        subtitle: String?,
        primary: Boolean = false,
        onClick: () -> Unit
    ): LinearLayout {
        val chevronRes = Drawables.chevron
        return createRow(context).apply {
            minimumHeight = dpToPx(context, 64)
            setPadding(dpToPx(context, 4), dpToPx(context, 8), dpToPx(context, 4), dpToPx(context, 8))
            val tv = TypedValue()
            // Resolves the theme's selectable background so the whole row shows the platform
            // pressed feedback.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
            setBackgroundResource(tv.resourceId)
            isClickable = true
            isFocusable = true

            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER
                    setBackgroundResource(if (primary) Drawables.iconCircleHighlight else Drawables.iconCircle)
                    addView(createIcon(context, iconRes, if (primary) ColorRes.highlight else ColorRes.accent))
                },
                LinearLayout.LayoutParams(dpToPx(context, 44), dpToPx(context, 44))
            )

            addView(
                createVerticalLayout(context).apply {
                    addView(createTextView(context, title, size = 15f, weight = 700,
                        colorRes = if (primary) ColorRes.highlight else ColorRes.textPrimary))
                    if (!subtitle.isNullOrBlank()) {
                        addView(
                            createTextView(context, subtitle, size = 13f, weight = 500,
                                colorRes = ColorRes.textSecondary),
                            createMarginParams(context, top = 2)
                        )
                    }
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply {
                        marginStart = dpToPx(context, 14)
                        marginEnd = dpToPx(context, 8)
                    }
            )

            // Primary items drop the chevron and use the highlight colors for icon and title
            // instead.
            if (!primary) addView(createIcon(context, chevronRes, ColorRes.textSecondary, 20))

            setOnClickListener { onClick() }
            // Screen readers hear title and subtitle as one phrase, or only the title when the
            // subtitle is null or blank.
            contentDescription = if (subtitle.isNullOrBlank()) title else "$title. $subtitle"
        }
    }

    /**
     * Loads the app font, falling back to the default typeface when it cannot be loaded.
     */
    fun createTypeface(context: Context, weight: Int): Typeface {
        val base = ResourcesCompat.getFont(context, Fonts.main) ?: Typeface.DEFAULT
        // From API 28 the numeric weight is applied directly, so 500, 700 and 800 stay distinct.
        return if (Build.VERSION.SDK_INT >= 28) {
            Typeface.create(base, weight, false)
        } else {
            // Older versions only know normal and bold: 500 becomes normal and 600 or more becomes
            // bold.
            Typeface.create(base, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /** Scrollable screen wrapper; returns the scroll view and its content column. */
    fun buildScrollScreen(context: Context): Pair<ScrollView, LinearLayout> {
        // The column callers fill with content; the 28 dp bottom padding leaves space after the
        // last item.
        val card = createVerticalLayout(context).apply {
            setPadding(dpToPx(context, 16), dpToPx(context, 20), dpToPx(context, 16), dpToPx(context, 28))
        }
        val scroll = ScrollView(context).apply {
            setBackgroundColor(resolveColor(context, ColorRes.screenBackground))
            // Fill-viewport stretches a short column to the screen height, and unclipped padding
            // lets content draw into the padded area while scrolling.
            isFillViewport = true
            clipToPadding = false
            addView(card, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        return scroll to card
    }

    /**
     * Returns the first non-space character upper-cased, so "  budi" gives "B"; null, empty or
     * blank input gives "?".
     */
    fun initialOf(name: String?): String =
        name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /**
     * Uses the clock in the Asia/Jakarta zone whatever the device zone is.
     */
    fun greeting(): String {
        val hour = java.time.LocalTime.now(java.time.ZoneId.of("Asia/Jakarta")).hour
        return when {
            // Branches are checked in order: hours 0 to 10 give the first phrase, 11 to 14 the
            // second, 15 to 17 the third, and 18 to 23 the last.
            hour < 11 -> "Selamat pagi"
            hour < 15 -> "Selamat siang"
            hour < 18 -> "Selamat sore"
            else -> "Selamat malam"
        }
    }

    /**
     * Orders pairs by their seconds from largest to smallest.
     */
    private class SecondsDescComparator : Comparator<Pair<String, Long>> {
        override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int =
            b.second.compareTo(a.second)
    }

    /**
     * Keeps only objects with positive seconds and returns their names longest first; a null array
     * gives an empty list.
     */
    fun sortedNamesByDuration(items: JSONArray?): List<String> {
        val pairs = mutableListOf<Pair<String, Long>>()
        if (items != null) for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val s = item.optLong("seconds")
            // Missing or non-numeric seconds read as 0 and are dropped; a missing name reads as an
            // empty string.
            if (s > 0) pairs += item.optString("name") to s
        }
        // sortedWith is stable, so equal durations keep input order: [a:30, b:0, c:90, d:30] gives
        // [c, a, d].
        return pairs.sortedWith(SecondsDescComparator()).map { it.first }
    }

    /**
     * Switches a button between the filled primary look and a white inactive look; call it again
     * for each button whenever the selection changes.
     */
    fun applyActiveStyle(button: MaterialButton, active: Boolean) {
        val ctx = button.context
        if (active) {
            button.backgroundTintList = ColorStateList.valueOf(resolveColor(ctx, ColorRes.primary))
            button.setTextColor(resolveColor(ctx, ColorRes.white))
        } else {
            button.backgroundTintList = ColorStateList.valueOf(resolveColor(ctx, ColorRes.white))
            button.setTextColor(resolveColor(ctx, ColorRes.buttonInactiveText))
        }
    }

    // Chart palettes; the dark variants are meant for dark backgrounds.

    fun chartColor(idx: Int, dark: Boolean = false): Int =
        if (dark) intArrayOf(0xFF5EE0A0.toInt(), 0xFF2FA872.toInt(), 0xFFA8EFC9.toInt(), 0xFF6FBF9B.toInt())[idx.coerceIn(0, 3)]
        else intArrayOf(0xFF22B573.toInt(), 0xFF0F7A4A.toInt(), 0xFF86D9B0.toInt(), 0xFF4F9D7C.toInt())[idx.coerceIn(0, 3)]

    /**
     * Keys other than kerja and perjalanan fall into the last branch and get that shared color.
     */
    fun categoryColor(context: Context, key: String, dark: Boolean = false): Int {
        return if (dark) when (key) {
            "kerja" -> 0xFF5EE0A0.toInt()
            "perjalanan" -> 0xFFFF9A6B.toInt()
            else -> 0xFFA8BBC2.toInt()
        } else when (key) {
            "kerja" -> 0xFF22B573.toInt()
            "perjalanan" -> 0xFFEF743D.toInt()
            else -> 0xFF9AA4B2.toInt()
        }
    }

    /**
     * Positions 0 to 2 in the order list keep their index; later positions and absent names, where
     * indexOf gives -1, all map to 3.
     */
    fun orderIndex(order: List<String>, name: String): Int {
        val idx = order.indexOf(name)
        // chartColor clamps to 0..3 as well, so every name ranked fourth or lower shares the
        // fourth palette color.
        return if (idx in 0..2) idx else 3
    }

    /**
     * Builds one row per nonzero duration: named items first, longest first, then trip and other
     * totals, or emptyText alone when no row has time.
     */
    fun buildBreakdown(
        context: Context, totals: JSONObject?, items: JSONArray?,
        emptyText: String, dark: Boolean = false, order: List<String>? = null
    ): View {
        // A local class holding what each row needs: swatch color, label and duration in seconds.
        data class Row(val color: Int, val label: String, val seconds: Long)

        val container = createVerticalLayout(context)
        val rows = mutableListOf<Row>()
        // A null totals object or a missing key reads as zero.
        val work = totals?.optLong("kerja") ?: 0L
        val named = mutableListOf<Pair<String, Long>>()
        if (items != null) for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optLong("seconds") > 0) named.add(item.optString("name") to item.optLong("seconds"))
        }
        // Sorts longest first in place before colors are given, so with order null the longest
        // item gets palette color 0.
        if (named.size > 1) named.sortWith { a, b -> b.second.compareTo(a.second) }
        // The work total is used only when no named item has time; otherwise the named items
        // replace it, and it is never shown twice.
        if (named.isEmpty()) {
            if (work > 0) rows.add(Row(chartColor(0, dark), "Kerja", work))
        } else if (order != null) {
            for (pair in named) {
                // This one name always gets its own fixed color, whichever branch assigns colors.
                val color = if (pair.first == "StaffCop") 0xFF3B6FD8.toInt()
                else chartColor(orderIndex(order, pair.first), dark)
                rows.add(Row(color, pair.first, pair.second))
            }
        } else named.forEachIndexed { i, pair ->
            val color = if (pair.first == "StaffCop") 0xFF3B6FD8.toInt() else chartColor(i % 4, dark)
            // Without an order list, colors cycle by rank: items 0 to 3 use palette 0 to 3, and
            // the fifth reuses color 0.
            rows.add(Row(color, pair.first, pair.second))
        }
        // Trip and other totals are appended after the named rows, regardless of how long they
        // are.
        val trip = totals?.optLong("perjalanan") ?: 0L
        val other = totals?.optLong("lainnya") ?: 0L
        if (trip > 0) rows.add(Row(categoryColor(context, "perjalanan", dark), "Perjalanan", trip))
        if (other > 0) rows.add(Row(categoryColor(context, "lainnya", dark), "Lainnya", other))
        // Empty means nothing positive anywhere, for example null items and null totals.
        if (rows.isEmpty()) {
            container.addView(createTextView(context, emptyText, size = 13f, weight = 600,
                colorRes = if (dark) ColorRes.textOnDarkMuted else ColorRes.textSecondary))
            return container
        }
        // Each row shows a 10 dp round swatch, a weighted label and the formatted duration, with 8
        // dp above every row except the first.
        rows.forEachIndexed { index, row ->
            val swatch = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(row.color)
                }
            }
            val label = createTextView(context, row.label, size = 14f, weight = 600,
                colorRes = if (dark) ColorRes.white else ColorRes.textPrimary).apply {
                // Long labels wrap to two lines and are then ellipsized, so the duration on the
                // right always keeps its space.
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            val value = createTextView(context, VpsSessionHelper.formatDuration(row.seconds),
                size = 14f, weight = 800, colorRes = if (dark) ColorRes.white else ColorRes.textPrimary)
            container.addView(
                createRow(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(swatch, LinearLayout.LayoutParams(dpToPx(context, 10), dpToPx(context, 10)))
                    addView(label, LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    ).apply { marginStart = dpToPx(context, 10); marginEnd = dpToPx(context, 10) })
                    addView(value)
                },
                createMarginParams(context, top = if (index == 0) 0 else 8)
            )
        }
        // Reads the whole breakdown as one comma-separated phrase of label and formatted duration
        // pairs.
        container.contentDescription = rows.joinToString(", ") { row ->
            "${row.label} ${VpsSessionHelper.formatDuration(row.seconds)}"
        }
        return container
    }
}
