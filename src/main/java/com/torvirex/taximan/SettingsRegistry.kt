package com.torvirex.taximan

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

/**
 * App settings kept in the `<package>_prefs` preferences. One instance per application.
 */
class SettingsRegistry private constructor(private val app: Application) {

    private val prefs: SharedPreferences = app.prefs()

    /** Extended dashboard (tabs, order deque); read by the dashboard when it starts. */
    var extendedDashboardFeatures: Boolean
        get() = prefs.getBoolean(KEY_EXTENDED, BuildConfig.EXTENDED_DASHBOARD_FEATURES)
        set(value) {
            prefs.edit().putBoolean(KEY_EXTENDED, value).apply()
        }

    val appTitle: String
        get() = app.getString(R.string.app_name)

    /** Whether the action bar shows the on/off switch. Change it with setHasOnOffSwitch. */
    val hasOnOffSwitch: MutableLiveData<Boolean> =
        MutableLiveData(prefs.getBoolean(KEY_ONOFF_SWITCH, BuildConfig.ONOFF_SWITCH))

    /** Stores the value and sets it on [hasOnOffSwitch]; call on the main thread. */
    fun setHasOnOffSwitch(value: Boolean) {
        prefs.edit().putBoolean(KEY_ONOFF_SWITCH, value).apply()
        hasOnOffSwitch.value = value
    }

    companion object {
        private const val KEY_EXTENDED = "extendedDashboardFeatures"
        private const val KEY_ONOFF_SWITCH = "hasOnOffSwitch"

        private var sInstance: SettingsRegistry? = null

        /** The registry of this application (a new one when the application object changed). */
        @Synchronized
        fun on(app: Application): SettingsRegistry {
            var r = sInstance
            if (r == null || r.app !== app) {
                r = SettingsRegistry(app)
                sInstance = r
            }
            return r
        }
    }
}
