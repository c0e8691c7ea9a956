/*
 * Maps each paged list in the UI onto the flux store. Each nested source has two overrides.
 * requestRange dispatches a fetch action for an offset and a limit. createPageData reads the
 * matching slice of AppState back into a PageData of items and an optional RelativeCount total.
 * The key sent with the action (a form, user, school, query and so on) is the key createPageData
 * looks up, so both sides must change together. The functions at the bottom wrap each source in a
 * PagedDataSourceFactory bound to a LifecycleOwner, and UserSearchSource is the one built on
 * BaseRequestDataSource with a plain paging DataSource.Factory.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import app.auth.AppComponent
import app.auth.AppConfig
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.requests.AdminRequests
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.requests.ReadingActivityRequests
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.requests.RequestAction
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadAloudsState
import com.garvira.android.models.AccountType
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.Bookmark
import com.garvira.android.models.Course
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.FeedType
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Group
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request
import com.garvira.android.models.Result
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import kotlinx.coroutines.CoroutineScope

/** The factory every listing below returns. */
private typealias Factory<Value> = PagedDataSourceFactory<Value>

/**
 * The suppression covers the casts of state map values such as `as List<String>?` below. Generic
 * element types are erased at runtime, so the compiler cannot check those casts.
 */
@Suppress("UNCHECKED_CAST")
object PagedListings : AppComponent {

    // Bookmarks of one form. readingContext shapes only the request, because formBookmarks is
    // keyed by formId alone. With a null formId nothing is dispatched, and createPageData looks up
    // the null key.
    class FormBookmarksSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val formId: String?,
        private val readingContext: ReadingContext?
    ) : StorePagedDataSource<Bookmark>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            formId?.let { store.dispatch(BookmarksRequests.FetchFromForm(it, readingContext, offset, limit)) }
        }

        /**
         * When formBookmarks has no entry for formId, the elvis falls back to PageData(null,
         * null), with both items and total empty.
         */
        override fun createPageData(state: AppState): PageData<Bookmark> = state.bookmarks.run {
            formBookmarks[formId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Reader ids of one form. FetchReaders takes limit before offset, unlike most fetches here, so
    // keep that order when editing the call.
    class FormReadersSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val formId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            formId?.let { store.dispatch(FormsRequests.FetchReaders(it, limit, offset)) }
        }

        override fun createPageData(state: AppState) = state.forms.run {
            // The stored count goes through toInt and becomes an exact RelativeCount. A missing
            // count gives a null total even when reader ids are present.
            PageData(readers[formId] as List<String>?, readersCount[formId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Sentence results are stored under the query alone. Two searches with the same query but
    // different formId values therefore read the same entry.
    class SentenceSearchSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val query: String,
        private val formId: String?
    ) : StorePagedDataSource<SearchResultItem<SentenceSearchResult>>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            // A blank query (empty or whitespace only) sends nothing. createPageData then returns
            // empty data unless an entry for that query already exists.
            if (!query.isBlank()) store.dispatch(SearchRequests.Sentences(query, formId, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<SearchResultItem<SentenceSearchResult>> =
            state.search.sentences[query]?.let {
                PageData(it.items, it.totalCount)
            } ?: PageData(null, null)
    }

    // Form ids in one bookstore footer, read from two explore maps keyed by storeId: one holds the
    // ids and the other the total.
    class StoreFooterFormsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val storeId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ExploreAction.FetchBookstoreFooterForms(storeId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.explore.run {
            PageData(storeFooterFormIdsMap[storeId], storeTotalFooterFormCountMap[storeId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Custom shelf ids of a user, read from customUserShelves. Slug shelves live in a separate map
    // that SlugShelfFormsSource reads.
    class UserShelvesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ShelvesRequests.FetchShelvesForUser(userId, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<String> = state.shelves.run {
            customUserShelves[userId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Form ids on one shelf. GetShelfForms takes limit before offset.
    class ShelfFormsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val shelfId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ShelvesRequests.GetShelfForms(shelfId, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<String> = state.shelves.run {
            formIdsInShelf[shelfId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Form ids on a user's shelf named by a slug. The result sits in a two-level map, user id then
    // slug, so a missing user or a missing slug both end in PageData(null, null).
    class SlugShelfFormsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String,
        private val slug: Shelf.Slug
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ShelvesRequests.FetchSlugShelfFormsRequest.build(userId, slug, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<String> = state.shelves.run {
            slugUserShelves[userId]?.get(slug)?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Shelf search keyed by query. A blank query sends no request, and the list shows whatever is
    // already stored for it.
    class ShelfSearchSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val query: String
    ) : StorePagedDataSource<SearchResultItem<Shelf>>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            if (!query.isBlank()) store.dispatch(SearchRequests.Shelves(query, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<SearchResultItem<Shelf>> =
            state.search.shelves[query]?.let {
                PageData(it.items, it.totalCount)
            } ?: PageData(null, null)
    }

    // Form search follows the same pattern as shelf search, reading search.forms under the exact
    // query string.
    class FormSearchSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val query: String
    ) : StorePagedDataSource<SearchResultItem<FormSearchResult>>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            if (!query.isBlank()) store.dispatch(SearchRequests.Forms(query, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<SearchResultItem<FormSearchResult>> =
            state.search.forms[query]?.let {
                PageData(it.items, it.totalCount)
            } ?: PageData(null, null)
    }

    // Recent queries kept in search state. The total always equals the size of the held list, so
    // paging treats it as complete, and its factory is the only one built with localOnly true.
    class RecentQueriesSource(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            // nothing to paginate here
        }

        override fun createPageData(state: AppState) = state.search.run {
            PageData(recentQueries, RelativeCount.eq(recentQueries.size))
        }
    }

    // Admin user search on BaseRequestDataSource rather than the store. fetchPage does not
    // dispatch; it returns the request action for one page, or null for a blank query. SearchUsers
    // takes offset before limit.
    class UserSearchSource(
        coroutineScope: CoroutineScope,
        private val query: String
    ) : BaseRequestDataSource<SearchResultItem<UserSearchResult>>(coroutineScope) {

        override fun fetchPage(offset: Int, limit: Int): RequestAction<List<SearchResultItem<UserSearchResult>>>? {
            if (query.isBlank()) return null
            return AdminRequests.SearchUsers(query, offset, limit)
        }
    }

    // Store-backed user search, optionally narrowed by school and account type. Results are keyed
    // by query alone, so different narrowings of one query share an entry.
    class UserSearchResultsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val query: String,
        private val schoolId: String?,
        private val accountType: AccountType?
    ) : StorePagedDataSource<SearchResultItem<UserSearchResult>>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            if (!query.isBlank()) {
                store.dispatch(SearchRequests.Users(query, limit, offset, schoolId, accountType))
            }
        }

        override fun createPageData(state: AppState): PageData<SearchResultItem<UserSearchResult>> =
            state.search.users[query]?.let {
                PageData(it.items, it.totalCount)
            } ?: PageData(null, null)
    }

    // Author search keyed by query, with the same blank-query guard as the other search sources.
    class AuthorSearchSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val query: String
    ) : StorePagedDataSource<SearchResultItem<AuthorSearchResult>>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            if (!query.isBlank()) store.dispatch(SearchRequests.Authors(query, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<SearchResultItem<AuthorSearchResult>> =
            state.search.authors[query]?.let {
                PageData(it.items, it.totalCount)
            } ?: PageData(null, null)
    }

    // Group search keyed by query, reading search.groups.
    class GroupSearchSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val query: String
    ) : StorePagedDataSource<SearchResultItem<Group>>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            if (!query.isBlank()) store.dispatch(SearchRequests.Groups(query, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<SearchResultItem<Group>> =
            state.search.groups[query]?.let {
                PageData(it.items, it.totalCount)
            } ?: PageData(null, null)
    }

    // Requests held in notifications state as one unkeyed list and count, so every instance of
    // this source reads the same data.
    class NotificationRequestsSource(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(NotificationsRequests.FetchRequests(offset, limit))
        }

        override fun createPageData(state: AppState) = state.notifications.run {
            PageData(requests, RelativeCount.eq(requestsCount))
        }
    }

    // Form ids of bookmarked forms. Each stored item is mapped to its formId, and the stored
    // totalCount passes through unchanged.
    class BookmarkedFormsSource(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(BookmarksRequests.FetchBookmarkedForms(offset, limit))
        }

        override fun createPageData(state: AppState) = state.bookmarks.run {
            PageData(bookmarkedForms.items?.map { it.formId }, bookmarkedForms.totalCount)
        }
    }

    // Member ids of one group. Both the list and the count are looked up by groupId.
    class GroupMembersSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val groupId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(GroupsRequests.FetchMembers(groupId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.groups.run {
            PageData(members[groupId] as List<String>?, membersCount[groupId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Invitations of one group, read from invitations and invitationCount under groupId.
    class GroupInvitationsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val groupId: String
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(GroupsRequests.FetchInvitations(groupId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.groups.run {
            PageData(invitations[groupId] as List<Request>?, invitationCount[groupId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Requests to join one group. The same groups state also holds members and invitations in
    // separate maps.
    class GroupJoinRequestsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val groupId: String
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(GroupsRequests.FetchRequestsToJoin(groupId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.groups.run {
            PageData(requests[groupId] as List<Request>?, requestsCount[groupId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Requests to join one course, read from the courses state by courseId.
    class CourseRequestsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val courseId: String
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(CoursesRequests.FetchRequestsToJoin(courseId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.courses.run {
            PageData(requests[courseId] as List<Request>?, requestsCount[courseId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Form ids of a course. requestRange ignores offset and limit and fetches the whole course
    // with two flags set to true. The total is the size of the held formIds: 12 ids give an exact
    // total of 12.
    class CourseFormsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val courseId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(CoursesRequests.Fetch(courseId, true, true))
        }

        override fun createPageData(state: AppState) = state.courses.run {
            PageData(courses[courseId]?.formIds, courses[courseId]?.formIds?.size?.let { RelativeCount.eq(it) })
        }
    }

    // Read alouds of a form. Each combination of form, reading context and sort key is its own
    // entry.
    class ReadAloudsForFormSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val formId: String,
        private val readingContext: ReadingContext,
        private val sortKey: ReadAloudSortKey
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ReadAloudsRequests.FetchForForm(formId, readingContext, sortKey, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<String> = state.readAlouds.run {
            // The FormKey must hold the same three values sent with FetchForForm. Otherwise the
            // lookup misses and the list stays empty.
            val key = ReadAloudsState.FormKey(formId, readingContext, sortKey)
            forForm[key]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Reply ids of one read aloud, keyed by its id.
    class ReadAloudRepliesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val readAloudId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ReadAloudsRequests.FetchRepliesForReadAloud(readAloudId, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<String> = state.readAlouds.run {
            repliesForReadAloud[readAloudId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Form ids of an author. AuthorActions.FetchForms takes limit before offset.
    class AuthorFormsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val authorId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(AuthorActions.FetchForms(authorId, limit, offset))
        }

        override fun createPageData(state: AppState): PageData<String> = state.authors.run {
            authorForms[authorId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Review ids of a book, with the count read from reviewCounts under the same bookId.
    class BookReviewsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val bookId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(BooksRequests.FetchReviewsForBook(bookId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.books.run {
            PageData(bookReviewIds[bookId] as List<String>?, reviewCounts[bookId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Course ids of a user under one sort order. Two sort orders for one user are separate
    // entries.
    class UserCoursesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?,
        private val sort: Course.Sort,
        private val fetchStudents: Boolean
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            // A fetch is sent only when the publisher type is education and userId is set.
            // Otherwise the list shows whatever sortedCourses already holds.
            if (AppConfig.publisherType.isEducation) userId?.let {
                store.dispatch(UserRequests.FetchCourses(it, sort, offset, limit, fetchStudents))
            }
        }

        override fun createPageData(state: AppState) = state.users.run {
            // Items and total come from the same user-then-sort entry. A missing level gives null
            // for both.
            PageData(sortedCourses[userId]?.get(sort)?.items, sortedCourses[userId]?.get(sort)?.totalCount)
        }
    }

    // Item ids of one feed, keyed by the feed type's feedId. A pinned item is kept out of this
    // list.
    class FeedItemsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val feedType: FeedType
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(FeedRequests.GetFeed(feedType, offset, limit))
        }

        override fun createPageData(state: AppState) = state.feeds.run {
            // the pinned feed item is left out of the paged items and of the total count
            val pinnedFeedItemId = pinnedFeedItems[feedType.feedId]
            // Example: objects [a, p, b] with p pinned gives [a, b]. With no pinned id, every id
            // differs from null, so all items are kept.
            val offsetFeedItems = objects[feedType.feedId]?.filter { it != pinnedFeedItemId }
            PageData(
                items = offsetFeedItems,
                totalCount = counts[feedType.feedId]?.toInt()?.let {
                    // Worked count: a stored count of 20 with a pinned item gives a total of 19.
                    // Without a pinned item the total stays 20.
                    val offset = if (pinnedFeedItemId == null) 0 else 1
                    RelativeCount.eq(it.minus(offset))
                }
            )
        }
    }

    // Comment ids of one feed item, with the count from totalCommentsCountForFeedItem.
    class FeedCommentsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val feedItemId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(FeedRequests.FetchCommentsForFeedItem(feedItemId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.feeds.run {
            PageData(commentsForFeedItem[feedItemId] as List<String>?, totalCommentsCountForFeedItem[feedItemId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Classmate ids of a user. A null userId sends nothing, and createPageData looks up the null
    // key.
    class ClassmatesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            userId?.let {
                store.dispatch(UserRequests.FetchClassmates(it, offset, limit))
            }
        }

        override fun createPageData(state: AppState) = state.users.run {
            PageData(classmates[userId] as List<String>?, classmatesCounts[userId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Teacher ids of a school. FetchTeachers takes limit before offset, and a null schoolId sends
    // nothing.
    class SchoolTeachersSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val schoolId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            schoolId?.let { store.dispatch(SchoolRequests.FetchTeachers(it, limit, offset)) }
        }

        override fun createPageData(state: AppState) = state.schools.run {
            PageData(teachers[schoolId] as List<String>?, teacherCounts[schoolId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Join requests of a school, stored as an entry with items and totalCount. A missing entry
    // gives PageData(null, null).
    class SchoolJoinRequestsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val schoolId: String
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(SchoolRequests.FetchJoinRequests(schoolId, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<Request> = state.schools.run {
            joinRequests[schoolId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Classroom ids of a school. fetchStudents is passed through to the request, and limit goes
    // before offset.
    class SchoolClassroomsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val schoolId: String,
        private val fetchStudents: Boolean
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(SchoolRequests.FetchClassrooms(schoolId, limit, offset, fetchStudents))
        }

        override fun createPageData(state: AppState) = state.schools.run {
            PageData(classrooms[schoolId] as List<String>?, classroomCounts[schoolId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Student ids of a school. A null schoolId skips the fetch, and FetchStudents takes limit
    // first.
    class SchoolStudentsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val schoolId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            schoolId?.let { store.dispatch(SchoolRequests.FetchStudents(it, limit, offset)) }
        }

        override fun createPageData(state: AppState) = state.schools.run {
            PageData(students[schoolId] as List<String>?, studentCounts[schoolId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Ids the user follows, read from the user object itself rather than from a per-list map.
    class FollowingSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            userId?.let {
                store.dispatch(UserRequests.FetchFollowing(it, offset, limit))
            }
        }

        override fun createPageData(state: AppState): PageData<String> {
            // The stored collection is copied into a list in its own iteration order. The count
            // comes separately from followingCount.
            val itemsSet = state.users.objects[userId]?.following

            val countOrNull = state.users.objects[userId]?.followingCount?.toInt()

            return PageData(
                itemsSet?.toList(),
                countOrNull?.let { RelativeCount.eq(it) }
            )
        }
    }

    // Same shape as FollowingSource, reading followers and followersCount from the user object.
    class FollowersSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            userId?.let {
                store.dispatch(UserRequests.FetchFollowers(it, offset, limit))
            }
        }

        override fun createPageData(state: AppState): PageData<String> {
            val itemsSet = state.users.objects[userId]?.followers

            val countOrNull = state.users.objects[userId]?.followersCount?.toInt()

            return PageData(
                itemsSet?.toList(),
                countOrNull?.let { RelativeCount.eq(it) }
            )
        }
    }

    // Friend ids of a user, read from the user object along with friendsCount.
    class FriendsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            userId?.let {
                store.dispatch(UserRequests.FetchFriends(it, offset, limit))
            }
        }

        override fun createPageData(state: AppState): PageData<String> {
            val itemsSet = state.users.objects[userId]?.friends
            val countOrNull = state.users.objects[userId]?.friendsCount?.toInt()

            return PageData(
                itemsSet?.toList(),
                countOrNull?.let { RelativeCount.eq(it) }
            )
        }
    }

    // Senders of friend requests to a user. requestRange ignores offset and limit and fetches all
    // of them at once.
    class FriendRequestsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            userId?.let {
                store.dispatch(UserRequests.FetchFriendsRequests(it))
            }
        }

        override fun createPageData(state: AppState): PageData<String> {
            val itemsSet = state.users.objects[userId]?.friendsRequests

            val countOrNull = state.users.objects[userId]?.friendsRequestsCount?.toInt()

            // Each request contributes its requester's id. mapNotNull drops any request whose
            // requester or requester id is null.
            return PageData(
                items = itemsSet?.mapNotNull { it.requester?.id },
                totalCount = countOrNull?.let { RelativeCount.eq(it) }
            )
        }
    }

    // Courses grantable under one grant type slug, fetched whole regardless of offset and limit.
    class GrantableCoursesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val grantTypeSlug: String
    ) : StorePagedDataSource<GrantableCourse>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(UserRequests.FetchGrantableCourses(grantTypeSlug))
        }

        override fun createPageData(state: AppState): PageData<GrantableCourse> {
            val courses = state.users.grantableCourses[grantTypeSlug]

            // Only a Result.Success entry yields data, and its total equals its size. A missing
            // entry or any other Result gives PageData(null, null). The is check smart-casts
            // courses so that value can be read.
            return if (courses is Result.Success) {
                PageData(
                    items = courses.value,
                    totalCount = RelativeCount.eq(courses.value.size)
                )
            } else {
                PageData(null, null)
            }
        }
    }

    // Purchase items of a user, stored per user id as items with a totalCount.
    class PurchasesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String
    ) : StorePagedDataSource<PurchaseItem>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(UserRequests.FetchPurchases(userId, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<PurchaseItem> = state.users.run {
            purchaseItems[userId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Review ids written by a user, with the count from reviewsCounts.
    class UserReviewsSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(UserRequests.FetchReviews(userId, offset, limit))
        }

        override fun createPageData(state: AppState) = state.users.run {
            PageData(reviews[userId] as List<String>?, reviewsCounts[userId]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Schools of the account held in auth state. No constructor id is needed, and nothing is sent
    // while auth.id is null.
    class CurrentUserSchoolsSource(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<String>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            (store.state as AppState).auth.id?.let {
                store.dispatch(UserRequests.FetchSchools(it, offset, limit))
            }
        }

        override fun createPageData(state: AppState) = state.users.run {
            PageData(schools[state.auth.id] as List<String>?, schoolCounts[state.auth.id]?.toInt()?.let { RelativeCount.eq(it) })
        }
    }

    // Dictionary bookmarks of the current user. userBookmarks itself may be null, and then items
    // and total are both null.
    class UserDictionaryBookmarksSource(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<DictionaryBookmark>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(DictionaryRequests.FetchUserBookmarks(offset, limit))
        }

        override fun createPageData(state: AppState) = state.dictionary.run {
            PageData(userBookmarks?.items, userBookmarks?.totalCount)
        }
    }

    // Dictionary bookmarks of one course, keyed by courseId in courseBookmarks.
    class FeedDetailDataSourceFactoryCourseBookmarksSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val courseId: String
    ) : StorePagedDataSource<DictionaryBookmark>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(DictionaryRequests.FetchCourseBookmarks(courseId, offset, limit))
        }

        override fun createPageData(state: AppState): PageData<DictionaryBookmark> = state.dictionary.run {
            courseBookmarks[courseId]?.let { PageData(it.items, it.totalCount) }
        } ?: PageData(null, null)
    }

    // Sentence search inside the reader. The query comes from reader search state each time a
    // range is requested, not from the constructor.
    class ReaderSentenceSearchSource(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<SentenceSearchResult>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            val query = (store.state as AppState).reader.search.query
            // Only offset is passed to SearchSentences, so the limit argument is not used.
            if (!query.isBlank()) store.dispatch(ReaderRequests.SearchSentences(query, offset = offset))
        }

        /**
         * Results are one unkeyed entry, so createPageData reads the same results whatever the
         * current query.
         */
        override fun createPageData(state: AppState) = state.reader.search.results.run {
            PageData(items, totalCount)
        }
    }

    // Reading activities for one params value. The params object is the map key, so it must equal
    // the one used when storing.
    class ReadingActivitiesSource(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val readingActivityParams: ReadingActivityParams
    ) : StorePagedDataSource<ReadingActivity>(owner, localOnly) {

        override fun requestRange(offset: Int, limit: Int) {
            store.dispatch(ReadingActivityRequests.Fetch(readingActivityParams, offset, limit))
        }

        override fun createPageData(state: AppState) = state.readingActivities.run {
            // The total is the size of the stored list, not a separate count. For example, 30
            // stored activities give an exact total of 30.
            PageData(readingActivities[readingActivityParams], readingActivities[readingActivityParams]?.size?.let { RelativeCount.eq(it) })
        }
    }

    // Every Factory-based function below passes localOnly false except recentQueries. Each lambda
    // builds a fresh source bound to the same owner.
    fun feedItems(
        owner: LifecycleOwner,
        feedType: FeedType
    ) = Factory(owner) { FeedItemsSource(owner, false, feedType) }

    fun feedItemComments(
        owner: LifecycleOwner,
        feedItemId: String
    ) = Factory(owner) { FeedCommentsSource(owner, false, feedItemId) }

    fun formSearch(
        owner: LifecycleOwner,
        query: String
    ) = Factory(owner) { FormSearchSource(owner, false, query) }

    fun groupSearch(
        owner: LifecycleOwner,
        query: String
    ) = Factory(owner) { GroupSearchSource(owner, false, query) }

    // Returns a plain paging DataSource.Factory instead of the store-backed factory. Each create
    // call builds a new UserSearchSource that shares the given scope and query.
    fun userSearchPages(
        coroutineScope: CoroutineScope,
        query: String
    ): DataSource.Factory<Int, SearchResultItem<UserSearchResult>> =
        object : DataSource.Factory<Int, SearchResultItem<UserSearchResult>>() {
            override fun create(): DataSource<Int, SearchResultItem<UserSearchResult>> =
                UserSearchSource(coroutineScope, query)
        }

    // schoolId and accountType default to null, which sends the search unnarrowed.
    fun userSearch(
        owner: LifecycleOwner,
        query: String,
        schoolId: String? = null,
        accountType: AccountType? = null
    ) = Factory(owner) { UserSearchResultsSource(owner, false, query, schoolId, accountType) }

    // formId defaults to null. Results are still read by query alone.
    fun sentenceSearch(
        owner: LifecycleOwner,
        query: String,
        formId: String? = null
    ) = Factory(owner) { SentenceSearchSource(owner, false, query, formId) }

    fun groupMembers(
        owner: LifecycleOwner,
        groupId: String
    ) = Factory(owner) { GroupMembersSource(owner, false, groupId) }

    fun groupJoinRequests(
        owner: LifecycleOwner,
        groupId: String
    ) = Factory(owner) { GroupJoinRequestsSource(owner, false, groupId) }

    fun groupInvitations(
        owner: LifecycleOwner,
        groupId: String
    ) = Factory(owner) { GroupInvitationsSource(owner, false, groupId) }

    fun authorSearch(
        owner: LifecycleOwner,
        query: String
    ) = Factory(owner) { AuthorSearchSource(owner, false, query) }

    // Both formId and readingContext may be null. A null formId leaves the source sending nothing.
    fun formBookmarks(
        owner: LifecycleOwner,
        formId: String?,
        readingContext: ReadingContext?
    ) = Factory(owner) { FormBookmarksSource(owner, false, formId, readingContext) }

    // Dictionary bookmarks of a course, built with
    // FeedDetailDataSourceFactoryCourseBookmarksSource.
    fun courseBookmarks(
        owner: LifecycleOwner,
        courseId: String
    ) = Factory(owner) { FeedDetailDataSourceFactoryCourseBookmarksSource(owner, false, courseId) }

    fun shelfSearch(
        owner: LifecycleOwner,
        query: String
    ) = Factory(owner) { ShelfSearchSource(owner, false, query) }

    fun bookmarkedForms(
        owner: LifecycleOwner
    ) = Factory(owner) { BookmarkedFormsSource(owner, false) }

    fun shelfForms(
        owner: LifecycleOwner,
        shelfId: String
    ) = Factory(owner) { ShelfFormsSource(owner, false, shelfId) }

    fun userSlugShelfForms(
        owner: LifecycleOwner,
        userId: String,
        slug: Shelf.Slug
    ) = Factory(owner) { SlugShelfFormsSource(owner, false, userId, slug) }

    fun userShelves(
        owner: LifecycleOwner,
        userId: String
    ) = Factory(owner) { UserShelvesSource(owner, false, userId) }

    fun formReaders(
        owner: LifecycleOwner,
        formId: String?
    ) = Factory(owner) { FormReadersSource(owner, false, formId) }

    // Takes no query, because the source reads it from reader search state.
    fun readerSentenceSearch(
        owner: LifecycleOwner,
    ) = Factory(owner) { ReaderSentenceSearchSource(owner, false) }

    // The only factory that builds its source with localOnly true.
    fun recentQueries(
        owner: LifecycleOwner
    ) = Factory(owner) { RecentQueriesSource(owner, true) }

    fun notificationRequests(
        owner: LifecycleOwner
    ) = Factory(owner) { NotificationRequestsSource(owner, false) }

    fun userClassmates(
        owner: LifecycleOwner,
        userId: String?
    ) = Factory(owner) { ClassmatesSource(owner, false, userId) }

    // fetchStudents defaults to false and is passed through to FetchCourses. Fetches happen only
    // for education publishers.
    fun userCourses(
        owner: LifecycleOwner,
        userId: String?,
        sort: Course.Sort,
        fetchStudents: Boolean = false
    ) = Factory(owner) { UserCoursesSource(owner, false, userId, sort, fetchStudents ) }

    // Needs no id, because the source takes it from auth state.
    fun currentUserSchools(
        owner: LifecycleOwner
    ) = Factory(owner) { CurrentUserSchoolsSource(owner, false) }

    fun schoolTeachers(
        owner: LifecycleOwner,
        schoolId: String?
    ) = Factory(owner) { SchoolTeachersSource(owner, false, schoolId) }

    fun schoolStudents(
        owner: LifecycleOwner,
        schoolId: String?
    ) = Factory(owner) { SchoolStudentsSource(owner, false, schoolId) }

    fun schoolJoinRequests(
        owner: LifecycleOwner,
        schoolId: String
    ) = Factory(owner) { SchoolJoinRequestsSource(owner, false, schoolId) }

    // fetchStudents defaults to false and reaches FetchClassrooms unchanged.
    fun schoolClassrooms(
        owner: LifecycleOwner,
        schoolId: String,
        fetchStudents: Boolean = false
    ) = Factory(owner) { SchoolClassroomsSource(owner, false, schoolId, fetchStudents) }

    fun userFollowing(
        owner: LifecycleOwner,
        userId: String?
    ) = Factory(owner) { FollowingSource(owner, false, userId) }

    fun userFollowers(
        owner: LifecycleOwner,
        userId: String?
    ) = Factory(owner) { FollowersSource(owner, false, userId) }

    fun userFriends(
        owner: LifecycleOwner,
        userId: String?
    ) = Factory(owner) { FriendsSource(owner, false, userId) }

    // The resulting list holds requester ids, not request objects.
    fun userFriendRequests(
        owner: LifecycleOwner,
        userId: String?
    ) = Factory(owner) { FriendRequestsSource(owner, false, userId) }

    // The whole grantable list arrives in one fetch keyed by grantTypeSlug.
    fun grantableCourses(
        owner: LifecycleOwner,
        grantTypeSlug: String
    ) = Factory(owner) { GrantableCoursesSource(owner, false, grantTypeSlug) }

    fun userPurchases(
        owner: LifecycleOwner,
        userId: String
    ) = Factory(owner) { PurchasesSource(owner, false, userId) }

    fun userReviews(
        owner: LifecycleOwner,
        userId: String
    ) = Factory(owner) { UserReviewsSource(owner, false, userId) }

    fun courseRequests(
        owner: LifecycleOwner,
        courseId: String
    ) = Factory(owner) { CourseRequestsSource(owner, false, courseId) }

    fun readingActivities(
        owner: LifecycleOwner,
        readingActivityParams: ReadingActivityParams
    ) = Factory(owner) { ReadingActivitiesSource(owner, false, readingActivityParams) }

    fun storeFooterForms(
        owner: LifecycleOwner,
        storeId: String
    ) = Factory(owner) { StoreFooterFormsSource(owner, false, storeId) }

    // Course forms are fetched as a whole course, so paging sees a complete list once loaded.
    fun courseForms(
        owner: LifecycleOwner,
        courseId: String
    ) = Factory(owner) { CourseFormsSource(owner, false, courseId) }

    fun authorForms(
        owner: LifecycleOwner,
        authorId: String
    ) = Factory(owner) { AuthorFormsSource(owner, false, authorId) }

    fun dictionaryUserBookmarks(
        owner: LifecycleOwner
    ) = Factory(owner) { UserDictionaryBookmarksSource(owner, false) }

    fun bookReviews(
        owner: LifecycleOwner,
        bookId: String
    ) = Factory(owner) { BookReviewsSource(owner, false, bookId) }

    fun readAloudReplies(
        owner: LifecycleOwner,
        readAloudId: String
    ) = Factory(owner) { ReadAloudRepliesSource(owner, false, readAloudId) }

    // formId, readingContext and sortKey together pick one stored list, so changing any of them
    // needs a new factory.
    fun readAloudsForForm(
        owner: LifecycleOwner,
        formId: String,
        readingContext: ReadingContext,
        sortKey: ReadAloudSortKey
    ) = Factory(owner) { ReadAloudsForFormSource(owner, false, formId, readingContext, sortKey) }
}
