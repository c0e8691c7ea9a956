package com.garvira.android.extensions

import a9.f_2
import a9.o_2
import a9.q_2
import a9.w_2
import g9.a_2
import g9.c_2
import g9.d_2

/**
 * Provides the framework for a type adapter to deserialize a JSON object which is
 * distinguished by a [typeKey] key ("type" by default), where the value is used to triage the
 * type of object.
 * On serialisation, the type is determined by the instance type rather than by any key/value.
 */
internal abstract class JsonTypeAdapter<T>(private val typeKey: String = "type") : w_2<T>() {
    /**
     * Returns null for a null document. An IllegalStateException is rethrown as d_2 carrying this
     * adapter's class.
     */
    override fun read(reader: a_2): T? {
        val json: o_2? = try {
            q_2().a(reader)?.e()
        } catch (e: IllegalStateException) {
            throw d_2("${this.javaClass}: parse error", e)
        }
        return if (json == null) null else {
            val type: String = try {
                // The type value is read under typeKey; when it cannot be read, d_2 names that
                // key.
                json.v(typeKey).f().E()
            } catch (e: IllegalStateException) {
                throw d_2("${javaClass}: '$typeKey' key not found", e)
            }
            readObject(json, type)
        }
    }

    @Throws(d_2::class)
    protected abstract fun readObject(json: o_2, type: String): T

    override fun write(writer: c_2, value: T?) {
        if (value == null) writer.o()
        else f_2().z(value, value::class.java, writer)
    }
}
