package com.garvira.android.flux.actions

import a9.f_2
import a9.q_2
import a9.w_2

import g9.a_2
import g9.c_2
import g9.d_2

internal class ActionParamsAdapter : w_2<ActionParams>() {
	override fun read(reader: a_2): ActionParams? {
		val jo = try {
			// A null read result yields null params rather than an error.
			q_2().a(reader)?.e()
		} catch (err: IllegalStateException) {
			throw d_2(err)
		} ?: return null
		// The "type" field selects the concrete params class to deserialize into
		val type = try {
			ActionParams.Type.valueOf(jo.v("type").f().E())
		} catch (err: IllegalStateException) {
			throw d_2(err)
		}
		return type.parseJson(jo)
	}

	override fun write(writer: c_2, value: ActionParams?) {
		if (value == null) {
			writer.o()
		} else {
			// Uses the runtime class so the concrete params' fields are written, not just the
			// interface's.
			f_2().z(value, value.javaClass, writer)
		}
	}
}
