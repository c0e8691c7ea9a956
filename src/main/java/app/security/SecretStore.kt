package app.security

/**
 * The app's secrets. None is kept in this tree: each comes from the setting (system property)
 * "garvira.<key>", e.g. garvira.clientId for the API server this machine talks to. A secret
 * that is not set is null.
 */
object SecretStore {
    fun get(key: String): String? = System.getProperty("garvira.$key")
}
