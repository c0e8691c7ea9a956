package app.security

/** The names under which SecretStore holds the API client's secrets. */
object SecretKeys {
    const val clientIdKey = "clientId"
    const val clientSecretKey = "clientSecret"
    const val apiKeyKey = "apiKey"
}
