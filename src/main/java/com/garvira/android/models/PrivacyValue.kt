package com.garvira.android.models

import app.resources.DrawableIds
import app.resources.StringIds

/**
 * Who may see a post. The API and the X-Garvira-Privacy header use these names as they are.
 * [labelId] and [icon] are the string and drawable the privacy pickers show for each value.
 */
enum class PrivacyValue(val labelId: Int, val icon: Int) {
    ME(StringIds.privacyMe, DrawableIds.privacyMe),
    FRIENDS(StringIds.privacyFriends, DrawableIds.privacyFriends),
    EVERYBODY(StringIds.privacyEverybody, DrawableIds.privacyEverybody),
    CLASSMATES(StringIds.privacyClassmates, DrawableIds.privacyClassmates),
    SCHOOLMATES(StringIds.privacySchoolmates, DrawableIds.privacySchoolmates),
    COURSE(StringIds.privacyCourse, DrawableIds.privacyCourse),
    SCHOOL(StringIds.privacySchool, DrawableIds.privacySchool)
}
