/*
 * Random values for one sign-in attempt, created by PkceHelper.newTransaction.
 */
package top.telsalia.pocketiddemo

data class PkceTransaction(
    val state: String,
    val nonce: String,
    val codeVerifier: String,
    val codeChallenge: String,
)
