package stubserver

internal class LibraryRoutes(private val data: Data, private val views: Views) {
    val routes = listOf<Route>()
}
