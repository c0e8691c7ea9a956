package com.garvira.android.extensions

import android.os.Bundle
import java.io.Serializable

/** The value under [key], or null when absent; a value of another type throws ClassCastException. */
inline fun <reified T : Serializable> Bundle.getSerializableValue(key: String): T? = getSerializable(key) as T?
