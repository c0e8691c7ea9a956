package com.garvira.android.network.models

/** The ways to sign in. Kept in the auth state and in intents; [analyticsName] goes to analytics. */
enum class AuthProvider(val analyticsName: String) {
    EMAIL("email"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    APPLE("apple"),
    MICROSOFT("microsoft"),
    HARLEQUIN("harlequin"),
    HARPERCOLLINS("harpercollins"),
    MILLS_AND_BOON("millsandboon"),
    SIMONSCHUTER("simonschuster"),
    CLEVER("clever"),
}
