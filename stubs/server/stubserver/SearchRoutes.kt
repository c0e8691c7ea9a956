package stubserver

internal class SearchRoutes(private val data: Data, private val views: Views) {
    val routes = listOf<Route>()
}
