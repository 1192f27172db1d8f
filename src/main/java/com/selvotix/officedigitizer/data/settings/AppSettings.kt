package com.selvotix.officedigitizer.data.settings

import android.content.Context

/**
 * Centralized SharedPreferences for all app-wide settings.
 * 
 * All settings are kept in the single "selvotix_settings" preferences file.
 */
object AppSettings {
    
    /**
     * Every getter and setter opens this one file, so renaming it loses all previously stored
     * settings.
     */
    private const val PREFS = "selvotix_settings"
    
    // Export settings
    private const val KEY_EXPORT_DIR = "export_dir_uri"
    
    // Onboarding settings
    private const val KEY_FIRST_LAUNCH_DONE = "first_launch_done"
    
    // Theme settings
    private const val KEY_THEME_MODE = "theme_mode"
    
    // Gallery visibility setting
    private const val KEY_GALLERY_VISIBLE = "gallery_visible"
    
    // =========================================================================
    // Export Settings
    // =========================================================================
    
    /**
     * Gets the URI of the default export folder, or null if not set.
     */
    fun getExportDir(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_EXPORT_DIR, null)
    }

    /**
     * Saves or clears the URI of the export folder.
     * Pass null to clear it.
     */
    fun setExportDir(context: Context, uri: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // Removing the key, rather than storing a value, makes getExportDir fall back to
                // its null default.
                if (uri == null) remove(KEY_EXPORT_DIR) else putString(KEY_EXPORT_DIR, uri)
            }
            .apply()
    }

    // =========================================================================
    // Onboarding Settings
    // =========================================================================
    
    /**
     * Checks whether the onboarding flow has been completed.
     * 
     * @return true if this is the first launch (onboarding not yet done)
     */
    fun isFirstLaunch(context: Context): Boolean {
        // The stored flag means onboarding is done, so it is negated; a missing key reads false,
        // making a fresh install a first launch.
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FIRST_LAUNCH_DONE, false)
    }
    
    /**
     * Marks the onboarding flow as completed.
     */
    fun setFirstLaunchDone(context: Context) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FIRST_LAUNCH_DONE, true)
            .apply()
    }
    
    // =========================================================================
    // Theme Settings
    // =========================================================================
    
    /**
     * Gets the current theme mode.
     * 
     * @return The theme mode string, defaults to "dark" if not set
     */
    fun getThemeMode(context: Context): String {
        // getString is typed nullable, so the elvis keeps the return non-null; any stored string,
        // even an unexpected one, is returned unchanged.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, "dark") ?: "dark"
    }
    
    /**
     * Sets the theme mode.
     */
    fun setThemeMode(context: Context, mode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, mode)
            .apply()
    }
    
    // =========================================================================
    // Gallery Visibility Settings
    // =========================================================================
    
    /**
     * Checks whether scan images are visible in the system Gallery.
     * 
     * @return true if scans should be visible in Gallery, false if hidden
     */
    fun isGalleryVisible(context: Context): Boolean {
        // A missing key reads as hidden, so scans stay out of the Gallery until this is switched
        // on.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_GALLERY_VISIBLE, false)
    }
    
    /**
     * Sets whether scan images should be visible in the system Gallery.
     * 
     * @param visible true to show in Gallery, false to hide
     */
    fun setGalleryVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GALLERY_VISIBLE, visible)
            .apply()
    }
}
