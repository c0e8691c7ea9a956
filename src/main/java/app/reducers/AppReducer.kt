package app.reducers

import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action

/** The store's reducer: each slice of the state from its own reducer. */
fun appReducer(action: Action, state: AppState): AppState = state.copy(
    auth = authReducer(action, state),
    users = usersReducer(action, state),
    forms = formsReducer(action, state),
    reader = readerReducer(action, state),
    books = booksReducer(action, state),
    courses = coursesReducer(action, state),
    audioBookPlayer = audioBookPlayerReducer(action, state),
    search = searchReducer(action, state),
    ui = uiReducer(action, state),
    schools = SchoolReducer.reduce(action, state),
    groups = groupsReducer(action, state),
    shelves = shelvesReducer(action, state),
    reactions = reduceReactions(action, state),
    quotes = quotesReducer(action, state),
    annotations = annotationsReducer(action, state),
    authors = authorsReducer(action, state),
    feeds = feedsReducer(action, state),
    explore = exploreReducer(action, state),
    dictionary = dictionaryReducer(action, state),
    comments = commentsReducer(action, state),
    segmentations = segmentationsReducer(action, state),
    readAlouds = ReadAloudsReducer.reduce(action, state),
    audioContent = audioContentReducer(action, state),
    readingActivities = ReadingActivitiesReducer.reduce(action, state),
    preferences = reducePreferences(action, state),
    bookmarks = bookmarksReducer(action, state),
    offline = reduceOffline(action, state),
    notifications = reduceNotifications(action, state),
)
