package stubserver

internal class EducationRoutes(private val data: Data, private val views: Views) {
    val routes = listOf<Route>()
}
