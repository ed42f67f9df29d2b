/*
 * Only getResources is overridden, so every other context call goes straight to the base context.
 */
package app.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList

/**
 * Serves resources in the app's chosen locales: on API 33 and above
 * from [ScrollshotUtils.cachedLocales], below that from the "language"
 * preference. When the system resources already use those locales they
 * are returned as they are.
 *
 * Keeps the last created [Resources] together with the [LocaleList] and
 * base [Configuration] they were built for, so
 * `createConfigurationContext()` is only called again when either
 * of them changes.
 */
class LocaleContextWrapper(base: Context) : ContextWrapper(base) {

    /** Locales, base configuration and resources of the last override. */
    @Volatile
    var cachedResources: Triple<LocaleList, Configuration, Resources>? = null

    override fun getResources(): Resources {
        val sysRes = baseContext.resources
        // From API 33 the locales come from the utility cache. Older releases parse the stored
        // tags, so a value of fr,en yields two locales.
        val target = if (Build.VERSION.SDK_INT >= 33) {
            ScrollshotUtils.cachedLocales
        } else {
            baseContext.getSharedPreferences("cts", Context.MODE_PRIVATE)
                .getString("language", null)
                ?.let { LocaleList.forLanguageTags(it) }
        }
        // With no chosen locale, the system resources are used unchanged.
        if (target == null) return sysRes
        // Fast-path: system already configured for the target locale.
        if (sysRes.configuration.locales == target) return sysRes
        val cached = cachedResources
        // The stored base configuration must still match. A change such as rotation rebuilds the
        // resources even when the locales are the same.
        if (cached != null &&
            cached.first == target &&
            cached.second == sysRes.configuration) {
            return cached.third
        }
        // Copied so the cache key stays fixed even if the system configuration changes later.
        val sysCfg = Configuration(sysRes.configuration)
        val overrideCfg = Configuration(sysCfg)
        overrideCfg.setLocales(target)
        val ctx = baseContext.createConfigurationContext(overrideCfg)
        val newRes = ctx.resources
        // Replaced as one volatile reference, so a reader sees all three parts from the same
        // build.
        cachedResources = Triple(target, sysCfg, newRes)
        return newRes
    }
}
