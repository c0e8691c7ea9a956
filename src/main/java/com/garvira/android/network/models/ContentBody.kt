package com.garvira.android.network.models

import com.garvira.android.models.Acl
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RawUserContent

/** A new annotation or feed post: its content, when it was made (seconds since the epoch) and who may see it. */
data class ContentBody(val content: RawUserContent, val created: Double, val acl: Acl) {
    companion object {
        /** A post made now, seen by those [privacy] allows. */
        fun build(content: RawUserContent, privacy: PrivacyValue) =
            ContentBody(content, EpochTimestamp.now.seconds, Acl.User(value = privacy))
    }
}
