package com.garvira.android.network.models

import com.garvira.android.models.PrivacyValue

/** Changes who may see a post (an activity, an annotation, a read aloud): `{"acl": {"value": ...}}`. */
data class PrivacyBody(val acl: AclValue) {
    data class AclValue(val value: PrivacyValue)

    companion object {
        fun build(privacy: PrivacyValue) = PrivacyBody(AclValue(privacy))
    }
}
