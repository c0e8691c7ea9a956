package com.garvira.android.models

/** Who may see a post. The API and the X-Garvira-Privacy header use these names as they are. */
enum class PrivacyValue {
    ME, FRIENDS, EVERYBODY, CLASSMATES, SCHOOLMATES, COURSE, SCHOOL
}
