package top.telsalia.pocketiddemo

object OidcConfig {
    const val PORTAL_URL = "https://sso.pocketid-demo.example"
    const val ISSUER = "https://id.pocketid-demo.example"
    /**
     * Derived from ISSUER, so changing ISSUER also moves the discovery URL.
     */
    const val DISCOVERY_URL = "$ISSUER/.well-known/openid-configuration"
    const val CLIENT_ID = "your-client-id"
    const val REDIRECT_URI = "com.example.pocketiddemo://oauth/callback"
    const val LOGOUT_REDIRECT_URI = "com.example.pocketiddemo://oauth/logout"
    /**
     * offline_access asks the server for the refresh token that refreshToken uses.
     */
    const val SCOPES = "openid profile email groups offline_access"
}
