package com.garvira.android.flux.actions

import tw.geothings.rekotlin.Action

/** Opens the system's text-to-speech screens (appMiddleware). */
object TtsAction {
    class OpenSystemSettings : Action
    class InstallTtsData : Action
}
