package settings

/** An immutable set of user settings that is saved to and loaded from SharedPreferences as one. */
interface SettingsSnapshot
