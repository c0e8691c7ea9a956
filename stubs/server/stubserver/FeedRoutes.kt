package stubserver

internal class FeedRoutes(private val data: Data, private val views: Views) {
    val routes = listOf<Route>()
}
