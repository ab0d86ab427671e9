/*
 * Access token, optional refresh and ID tokens, and lifetime in seconds.
 */
package top.telsalia.pocketiddemo

data class TokenResponse(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expiresInSec: Long,
)
