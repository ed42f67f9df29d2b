/*
 * Gathers helpers shared across screens: access to the private "cts" preferences, per-app capture
 * settings that fall back to global values, intents for mail and links, clipboard and locale
 * helpers, dp conversion, and animation timing. Per-app values are read only for packages listed
 * in "scrollshot_apps". For any other package, getPerAppPrefKey returns null and the getters use
 * the global key instead. Step values are snapped to multiples of 5 between 20 and 80 whatever is
 * stored.
 */
package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import eu.belnevik.circletoshare.MainActivity
import eu.belnevik.circletoshare.R
import java.text.Collator
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.roundToInt

object ScrollshotUtils {
    /**
     * Every helper here reads and writes the same private "cts" file that the adapter and
     * DisclosureClickListener open directly.
     */
    fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("cts", Context.MODE_PRIVATE)

    /**
     * The formatted label serves as both content description and tooltip; a click opens
     * PreviewPopupListener with all three resource ids.
     */
    fun setupAccessibleButton(activity: MainActivity, view: View, titleRes: Int, imageRes: Int, messageRes: Int) {
        val label = activity.getString(R.string.number_label_format, activity.getString(titleRes))
        view.contentDescription = label
        TooltipCompat.setTooltipText(view, label)
        view.setOnClickListener(PreviewPopupListener(activity, view, titleRes, imageRes, messageRes))
    }

    /**
     * Accepts input with or without '#', surrounding spaces or lowercase: " 1a2b3c " is stored and
     * returned as "#1A2B3C", while "#FFF" returns null and nothing is saved.
     */
    fun saveQrColor(context: Context, hex: String): String? {
        val cleaned = hex.trim().removePrefix("#").uppercase()
        val normalized = "#$cleaned"
        if (!Pattern.compile("^#[0-9A-F]{6}$").matcher(normalized).matches()) return null
        getPrefs(context).edit().putString("qr_color", normalized).apply()
        return normalized
    }

    /**
     * The crop rectangle is stored together with the bitmap width and height it was taken from, in
     * one asynchronous apply.
     */
    fun saveLastCrop(context: Context, crop: Rect, bitmapW: Int, bitmapH: Int) {
        getPrefs(context).edit()
            .putInt("last_crop_l", crop.left).putInt("last_crop_t", crop.top)
            .putInt("last_crop_r", crop.right).putInt("last_crop_b", crop.bottom)
            .putInt("last_crop_w", bitmapW).putInt("last_crop_h", bitmapH)
            .apply()
    }

    // Scales by the largest system animation scale; animations turned off yield the fallback
    fun scaleDuration(context: Context, base: Float, fallback: Long): Long {
        val resolver = context.contentResolver
        // Uses the largest of the three system scales, with 1.0 for any setting that is absent.
        val scale = maxOf(
            Settings.Global.getFloat(resolver, "window_animation_scale", 1.0f),
            maxOf(
                Settings.Global.getFloat(resolver, "transition_animation_scale", 1.0f),
                Settings.Global.getFloat(resolver, "animator_duration_scale", 1.0f)
            )
        )
        if (scale <= 0f) return fallback
        // Scales below 1 count as 1, so durations are never shortened: base 400 gives 400 at scale
        // 0.5 and 800 at scale 2.
        val multiplier = if (scale < 1.0f) 1.0f else scale
        return (base * multiplier).toLong()
    }

    fun sendFeedbackEmail(activity: Activity, body: String?) {
        // The subject carries the app's own versionName.
        val sub = activity.getString(R.string.email_subject, activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
        // The body's newlines become CRLF and both parts are URI-encoded; a null body yields a
        // mailto with only a subject.
        val uri = Uri.parse("mailto:${activity.getString(R.string.feedback_email)}" +
                (if (body != null) "?subject=${Uri.encode(sub)}&body=${Uri.encode(body.replace("\n", "\r\n"))}" 
                 else "?subject=${Uri.encode(sub)}"))
        // Without an app for ACTION_SENDTO, a toast is shown instead of crashing.
        try { activity.startActivity(Intent(Intent.ACTION_SENDTO, uri)) }
        catch (e: ActivityNotFoundException) { Toast.makeText(activity, R.string.toast_no_browser, Toast.LENGTH_SHORT).show() }
    }

    /**
     * The string resource is parsed as the URL to view.
     */
    fun openUrl(activity: Activity, resId: Int) {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(resId)))) }
        catch (e: ActivityNotFoundException) { Toast.makeText(activity, R.string.toast_no_browser, Toast.LENGTH_SHORT).show() }
    }

    fun copyToClipboard(context: Context, clip: ClipData, toastId: Int) {
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
        // From Android 13 the system shows its own clipboard confirmation, so the toast is only
        // shown on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, toastId, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The name is given in its own language with the first letter titlecased using that locale,
     * e.g. "de" gives "Deutsch".
     */
    fun localeDisplayName(tag: String): String {
        val locale = Locale.forLanguageTag(tag)
        val name = locale.getDisplayName(locale)
        return name.replaceFirstChar { it.titlecase(locale) }
    }

    val supportedLanguages: Array<String> = arrayOf("de")
    /**
     * Volatile makes a write from one thread visible to readers on others.
     */
    @Volatile
    var cachedLocales: LocaleList? = null

    /**
     * Returns null, then "en", then the other supported tags sorted by display name with the
     * default-locale Collator; with supportedLanguages of "de" the result is [null, "en", "de"].
     */
    fun getSupportedLanguageList(): List<String?> {
        val collator = Collator.getInstance()
        val prefix = listOf(null, "en")
        val locales = supportedLanguages.filter { it != "en" }.sortedWith { a, b -> collator.compare(localeDisplayName(a), localeDisplayName(b)) }
        return prefix + locales
    }

    /**
     * Returns null when no app locale is set. Otherwise it prefers an exact tag match, then a
     * same-language match ("de-AT" gives "de"), and else the locale's own tag even if unsupported.
     */
    fun getCurrentLanguageTag(): String? {
        val current = AppCompatDelegate.getApplicationLocales()
        val locale = current.get(0) ?: return null
        val supported = getSupportedLanguageList().filterNotNull()
        return supported.find { it == locale.toLanguageTag() }
            ?: supported.find { Locale.forLanguageTag(it).language == locale.language }
            ?: locale.toLanguageTag()
    }

    /**
     * perAppKey("com.x", "step") gives "scrollshot_app.com.x.step".
     */
    fun perAppKey(pkg: String, suffix: String): String = "scrollshot_app.$pkg.$suffix"

    /**
     * Null when pkg is null or absent from the "scrollshot_apps" set.
     */
    fun getPerAppPrefKey(prefs: SharedPreferences, pkg: String?, suffix: String): String? =
        pkg?.takeIf { prefs.getStringSet("scrollshot_apps", null)?.contains(it) == true }?.let { perAppKey(it, suffix) }

    // Rounded to a multiple of 5 within 20..80
    fun getCaptureStep(context: Context, app: String?): Int {
        val prefs = getPrefs(context)
        val global = prefs.getInt("capture_more_step", 50)
        val key = getPerAppPrefKey(prefs, app, "step")
        val value = if (key != null) prefs.getInt(key, global) else global
        // A stored 63 becomes (43/5 = 8.6, rounded to 9) * 5 + 20 = 65; a stored 92 rounds to 95
        // and is clamped to 80.
        return (((value - 20).toFloat() / 5).roundToInt() * 5 + 20).coerceIn(20, 80)
    }

    // Rounded to a multiple of 5 within 20..80
    fun getSidewaysStep(context: Context, app: String?): Int {
        // Same snapping as getCaptureStep, but with the sideways keys and a global default of 70.
        val prefs = getPrefs(context)
        val global = prefs.getInt("capture_more_step_sideways", 70)
        val key = getPerAppPrefKey(prefs, app, "step_sideways")
        val value = if (key != null) prefs.getInt(key, global) else global
        return (((value - 20).toFloat() / 5).roundToInt() * 5 + 20).coerceIn(20, 80)
    }

    /**
     * A per-app value overrides the global one only while the app is selected; otherwise the
     * global value, defaulting to true, is returned.
     */
    fun getHandlesEnabled(context: Context, app: String?): Boolean {
        val prefs = getPrefs(context)
        val global = prefs.getBoolean("capture_more_handles", true)
        val key = getPerAppPrefKey(prefs, app, "handles")
        return if (key != null) prefs.getBoolean(key, global) else global
    }

    fun getSnapToContent(context: Context, app: String?): Boolean {
        val prefs = getPrefs(context)
        val global = prefs.getBoolean("snap_to_content", false)
        val key = getPerAppPrefKey(prefs, app, "snap")
        return if (key != null) prefs.getBoolean(key, global) else global
    }

    fun setSnapToContent(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean("snap_to_content", enabled).apply()
    }

    fun setChevronExpanded(header: View, chevron: View, expanded: Boolean) {
        chevron.rotation = if (expanded) 180f else 0f
        // The state description names the action a tap performs, collapse when expanded and expand
        // otherwise.
        ViewCompat.setStateDescription(
            header,
            header.context.getString(if (expanded) R.string.card_collapse_desc else R.string.card_expand_desc)
        )
    }

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
    fun View.dpToPx(dp: Float): Float = dpToPx(context, dp)
    /**
     * The Int versions truncate after scaling, while the Float ones keep the fraction.
     */
    fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
    fun View.dpToPxInt(dp: Int): Int = context.dpToPx(dp)

    /**
     * 400ms base scaled by the system settings, 100ms when animations are off, capped at 1500ms:
     * scale 5 gives 2000, cut to 1500.
     */
    fun captureAnimDuration(context: Context): Long = scaleDuration(context, 400f, 100L).coerceAtMost(1500L)

    fun computeTimingState(pendingSince: Long, now: Long, pending: Boolean): Pair<Boolean, Long> {
        // Not pending gives (false, 0). Pending uses pendingSince unless it is 0, then now.
        // pendingSince 1000 with now 3000 gives (true, 1000); pendingSince 0 gives a difference of 0 and
        // false.
        val since = if (pending) pendingSince.takeIf { it != 0L } ?: now else 0L
        return Pair(pending && (now - since) >= 1500L, since)
    }
}
