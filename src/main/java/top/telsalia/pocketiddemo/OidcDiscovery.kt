/*
 * Immutable value grouping an issuer, four endpoint strings and a millisecond latency.
 */
package top.telsalia.pocketiddemo

data class OidcDiscovery(
    val issuer: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val userinfoEndpoint: String,
    val endSessionEndpoint: String,
    val latencyMs: Long,
)
