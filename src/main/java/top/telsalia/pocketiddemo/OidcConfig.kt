package top.telsalia.pocketiddemo

object OidcConfig {
    const val PORTAL_URL = "https://portal.example"
    /**
     * A run points the app at another server with the JVM system property oidc.issuer.
     */
    val ISSUER: String get() = System.getProperty("oidc.issuer", "https://auth.example")
    /**
     * Derived from ISSUER, so changing ISSUER also moves the discovery URL.
     */
    val DISCOVERY_URL get() = "$ISSUER/.well-known/openid-configuration"
    const val CLIENT_ID = "pocketid-demo-android"
    const val REDIRECT_URI = "top.telsalia.pocketiddemo://oauth/callback"
    const val LOGOUT_REDIRECT_URI = "top.telsalia.pocketiddemo://oauth/logout"
    /**
     * offline_access asks the server for the refresh token that refreshToken uses.
     */
    const val SCOPES = "openid profile email groups offline_access"
}
