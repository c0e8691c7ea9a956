/*
 * Builds the next UsersState from state.users and, for the reading objectives, the signed-in id in
 * state.auth. Local helpers share the work. withListed adds the users a list brings, and
 * updateUser applies a change to one loaded user. updateStatistics edits a per-user Statistics
 * record, creating it on first use, and plusIfNotNull skips absent counts. Paged id lists go
 * through the shared merge or overwriteAt, while purchases are cut at their offset and then
 * extended.
 */
package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.GroupsActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.UsersState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.NestedUser
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Result
import com.garvira.android.models.User
import tw.geothings.rekotlin.Action

/**
 * Users by id and what UserRequests fetched for each. Lists a page at a time are placed at their
 * offset (ids, "" where a page is missing); friends, followers and following carry no offset, so
 * their ids are added to those held. The users such a list brings are kept in objects unless a
 * fuller record of them is held already. A sign-out forgets all but [UsersState.showPurchaseLegalRetraction].
 */
fun usersReducer(action: Action, state: AppState): UsersState {
    // The list actions chain the helpers: withListed's map is passed to updateUser as objects, so
    // the listed users and the change to the owner land in one copy.
    val users = state.users

    // The users of a list, added where not held yet.
    fun withListed(listed: List<NestedUser>): Map<String, User> =
        users.objects + listed.map { it.user }.filter { it.id !in users.objects }.associateBy { it.id }

    // Takes [objects] and changes the user [id] in them when it is loaded; an unknown id changes no user.
    fun updateUser(id: String?, objects: Map<String, User> = users.objects, change: (User) -> User): UsersState {
        // With a null or unknown id the passed objects are still stored, so SetFriends for a user
        // who is not loaded still keeps the friends it brought.
        val user = objects[id] ?: return users.copy(objects = objects)
        // change receives the held record, and its result replaces that record under the user's
        // id.
        return users.copy(objects = objects + (user.id to change(user)))
    }

    // A user with no statistics yet starts from a default Statistics(), so the first fetch of any
    // kind creates the record and later fetches edit the same one.
    fun updateStatistics(userId: String, change: (UsersState.Statistics) -> UsersState.Statistics) =
        users.copy(statistics = users.statistics + (userId to change(users.statistics[userId] ?: UsersState.Statistics())))

    // A null count leaves the previous entry in place rather than removing it. With counts {u: 5}
    // and a null count for u, the map stays {u: 5}.
    fun <K, V> Map<K, V>.plusIfNotNull(key: K, value: V?) = if (value == null) this else this + (key to value)

    return when (action) {
        // A user fetched again keeps the lists and counts fetched for it apart, where its own JSON has none.
        is UsersActions.SetUser -> users.copy(objects = users.objects + (action.user.id to
            (users.objects[action.user.id]?.let { old ->
                action.user.run {
                    // Each named field falls back to the held value only when the fetched one is
                    // null; an empty list in the fetched user is kept as empty. Every other field
                    // comes from the fetched user as it is.
                    copy(
                        readingGroups = readingGroups ?: old.readingGroups,
                        following = following ?: old.following, followingCount = followingCount ?: old.followingCount,
                        followers = followers ?: old.followers, followersCount = followersCount ?: old.followersCount,
                        friends = friends ?: old.friends, friendsCount = friendsCount ?: old.friendsCount,
                        friendsRequests = friendsRequests ?: old.friendsRequests,
                        friendsRequestsCount = friendsRequestsCount ?: old.friendsRequestsCount,
                    )
                }
            } ?: action.user)))
        is UsersActions.SetBatch -> users.copy(objects = users.objects + action.users.associateBy { it.id })
        is UsersActions.SetProfile -> users.copy(profiles = users.profiles + (action.id to action.profile))
        is UsersActions.SetFriends -> updateUser(action.id, withListed(action.friends)) {
            // Ids are appended, then deduplicated in first-seen order. Held friends [a, b] plus a
            // page [b, c] give [a, b, c]. A null count keeps the held friendsCount, and a given
            // count is converted with toLong.
            it.copy(
                friends = (it.friends.orEmpty() + action.friends.map { friend -> friend.user.id }).distinct(),
                friendsCount = action.count?.toLong() ?: it.friendsCount,
            )
        }
        is UsersActions.SetFollowers -> updateUser(action.id, withListed(action.followers)) {
            // Followers are built up the same way: this branch only adds ids and never removes
            // one.
            it.copy(
                followers = (it.followers.orEmpty() + action.followers.map { follower -> follower.user.id }).distinct(),
                followersCount = action.count?.toLong() ?: it.followersCount,
            )
        }
        is UsersActions.SetFollowing -> updateUser(action.id, withListed(action.following)) {
            // Following works alike. [x] and then [x, y] arriving as two pages give [x, y], not
            // [x, x, y].
            it.copy(
                following = (it.following.orEmpty() + action.following.map { followed -> followed.user.id }).distinct(),
                followingCount = action.count?.toLong() ?: it.followingCount,
            )
        }
        is UsersActions.SetFollowersCount -> updateUser(action.id) {
            // Only the count changes here; the followers list is left as it was.
            it.copy(followersCount = action.count?.toLong() ?: it.followersCount)
        }
        is UsersActions.SetFriendsRequests -> updateUser(action.id) {
            // Unlike friends, the requests list is replaced rather than merged, while a null count
            // still keeps the held one.
            it.copy(friendsRequests = action.requests, friendsRequestsCount = action.count?.toLong() ?: it.friendsRequestsCount)
        }
        is UsersActions.SetReadingGroups -> updateUser(action.id) { it.copy(readingGroups = action.groups) }
        is GroupsActions.AddGroup -> updateUser(action.userId) { it.copy(readingGroups = it.readingGroups.orEmpty() + action.group) }
        is GroupsActions.SetGroupMembers -> users.copy(objects = withListed(action.members))
        is UsersActions.SetReadingGroupsInvitations ->
            users.copy(readingGroupsInvitations = users.readingGroupsInvitations + (action.id to action.invitations))
        is UsersActions.SetClassmates -> users.copy(
            objects = withListed(action.classmates),
            classmates = users.classmates +
                (action.userId to users.classmates[action.userId].overwriteAt(action.classmates.map { it.user.id }, action.offset, "")),
            classmatesCounts = users.classmatesCounts.plusIfNotNull(action.userId, action.count),
        )
        is UsersActions.SetClassmatesCount ->
            users.copy(classmatesCounts = users.classmatesCounts.plusIfNotNull(action.userId, action.count))
        is UsersActions.SetReviews -> users.copy(
            reviews = users.reviews +
                (action.userId to users.reviews[action.userId].overwriteAt(action.response.map { it.id }, action.offset, "")),
            reviewsCounts = users.reviewsCounts.plusIfNotNull(action.userId, action.count),
        )
        is UsersActions.ClearLookups -> users.copy(lookups = emptyMap())
        is UserRequests.Lookup.Result -> users.copy(lookups = users.lookups + (action.username to action.exists))

        // A school's lists show their users from here.
        is SchoolRequests.FetchStudents.Success -> users.copy(objects = users.objects + action.students.associateBy { it.id })
        is SchoolRequests.FetchTeachers.Success -> users.copy(objects = users.objects + action.teachers.associateBy { it.id })
        is UserRequests.FetchCourses.Success -> {
            // Offset and sort come from the request carried in the action, not from the response.
            val request = action.request
            // Courses are kept per user and then per sort, so each sort order is paged on its own.
            val byUser = users.sortedCourses[request.userId].orEmpty()
            // merge places the page's ids at the offset, with "" standing where a page is missing.
            val courses = merge(byUser[request.sort], action.courses.map { it.id }, request.offset, "", action.totalCount)
            // Only this sort's entry is replaced; the user's other sorts stay in byUser.
            users.copy(sortedCourses = users.sortedCourses + (request.userId to byUser + (request.sort to courses)))
        }
        is UserRequests.FetchGrantableCourses.Success ->
            users.copy(grantableCourses = users.grantableCourses + (action.grantTypeSlug to Result.Success(action.result)))
        is UserRequests.FetchGrantableCourses.Failure ->
            users.copy(grantableCourses = users.grantableCourses + (action.grantTypeSlug to Result.Failure(action.error)))
        is UserRequests.FetchSchools.Success -> users.copy(
            // A school without an id cannot be listed and is left out.
            schools = users.schools +
                (action.userId to users.schools[action.userId].overwriteAt(action.response.mapNotNull { it.id }, action.offset, "")),
            schoolCounts = users.schoolCounts.plusIfNotNull(action.userId, action.count),
        )
        is UserRequests.FetchPurchases.Success -> {
            // A page replaces what was held from its offset on.
            val held = users.purchaseItems[action.userId]?.items.orEmpty().take(action.offset)
            // The held list is cut at the offset and the page is appended. Held [p1, p2, p3] with
            // offset 2 and page [q] gives [p1, p2, q]. An offset past the held size keeps every
            // held item and adds no filler, and offset 0 replaces the whole list.
            users.copy(purchaseItems = users.purchaseItems + (action.userId to PagedData(held + action.purchaseItems, action.totalCount)))
        }

        // Statistics are kept by range key (ReadingStatistics.getRangeKey), the all-time ones under "all-time".
        is UserRequests.FetchReadingStatistics.Success -> updateStatistics(action.userId) {
            // Each entry's key is a pair of range bounds turned into a string key. New ranges are
            // added, and a range fetched again overwrites its old entry.
            it.copy(readingStatistics = it.readingStatistics + action.stats.mapKeys { (range, _) -> ReadingStatistics.getRangeKey(range.first, range.second) })
        }
        is UserRequests.FetchAllTimeReadingStats.Success -> updateStatistics(action.userId) {
            // The all-time stats sit in the same map as the range entries, under a fixed key.
            it.copy(readingStatistics = it.readingStatistics + ("all-time" to action.stats))
        }
        is UserRequests.FetchAllTimeAuthorsStats.Success -> updateStatistics(action.userId) {
            // The author stats are replaced whole, not merged.
            it.copy(allTimeAuthorsStats = action.authorsStats)
        }
        is UserRequests.FetchReadingPreferencesHour.Success -> updateStatistics(action.userId) {
            // The hour preferences are replaced whole as well.
            it.copy(readingHoursPreferences = action.hoursPreferences)
        }
        is UserRequests.FetchReadingPreferencesCategory.Success -> updateStatistics(action.userId) {
            // The category preferences are replaced whole as well.
            it.copy(readingPreferencesCategory = action.readingCategoryPreferences)
        }

        // The current user's own changes, once the server took them.
        is UserRequests.UpdateReadingObjectives.Success ->
            updateUser(state.auth.id) { it.copy(readingObjectives = action.readingObjectives) }
        is UserRequests.Update.Success -> updateUser(action.userId) {
            // A null field keeps the held value, so an update carrying only a new username leaves
            // email and name as they were; clearing the email goes through RemoveEmail instead.
            it.copy(email = action.email ?: it.email, username = action.username ?: it.username, name = action.name ?: it.name)
        }
        is UserRequests.RemoveEmail.Success -> updateUser(action.userId) { it.copy(email = null) }
        is UserRequests.CreateStripeToken.Success -> updateUser(action.userId) { it.copy(stripe = true) }
        is UserRequests.ClearStripeToken.Success -> updateUser(action.userId) { it.copy(stripe = false) }

        is AuthActions.Logout -> UsersState(showPurchaseLegalRetraction = users.showPurchaseLegalRetraction)
        else -> users
    }
}
