/*
 * Drives MainActivity under Robolectric through start-up, sign-in, refresh, both logouts and the
 * portal link. Before each launch the test sets the oidc.issuer system property to either a
 * MockOAuth2Server or a free local port with nothing behind it. nextTab catches the URL the
 * activity opens in a browser. browse fetches that URL and returns its 302 Location, which goes
 * back to the activity as a deep-link Intent through newIntent. idleUntil waits for asynchronous
 * results by pumping the main looper, and the shared server field lets stopServer shut the server
 * down after each test.
 */
package top.telsalia.pocketiddemo

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import no.nav.security.mock.oauth2.MockOAuth2Server
import no.nav.security.mock.oauth2.OAuth2Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Each job through MainActivity, against the stand-in identity server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Null in tests that never call startServer.
     */
    private var server: MockOAuth2Server? = null

    @After
    fun stopServer() {
        // The ?. skips shutdown when no server was started.
        server?.shutdown()
    }

    @Test
    fun startShowsConfigStoredSessionAndUnreachableServer() {
        // Nothing listens on the port, so the reachability probe must end in a connection error.
        noServer()
        val activity = launch().get()
        // The padded labels must match the activity's text exactly, spaces included.
        assertTrue(activity.text(R.id.tvConfigInfo).contains("Issuer:       ${OidcConfig.ISSUER}"))
        assertTrue(activity.text(R.id.tvConfigInfo).contains("Client ID:    ${OidcConfig.CLIENT_ID}"))
        assertTrue(activity.shown(R.id.cardUnauthenticated))
        assertFalse(activity.shown(R.id.cardAuthenticated))
        // The badge stays empty until the probe result reaches the main thread, so wait for any
        // text.
        idleUntil { activity.text(R.id.tvServerBadge).isNotEmpty() }
        assertEquals("连接异常", activity.text(R.id.tvServerBadge))
        // Only the prefix is fixed; the connection error's message follows the colon.
        assertTrue(activity.text(R.id.tvErrorBanner).startsWith("无法连接 ${OidcConfig.ISSUER}: "))

        // A stored session alone makes a fresh launch show the signed-in card, even with the
        // issuer unreachable.
        AuthSessionStore(activity).saveSession(SESSION)
        val again = launch().get()
        assertTrue(again.shown(R.id.cardAuthenticated))
        assertEquals("Ada Lovelace", again.text(R.id.tvUserName))
    }

    @Test
    fun startWithServerUpShowsItOnline() {
        startServer()
        val activity = launch().get()
        idleUntil { activity.text(R.id.tvServerBadge).isNotEmpty() }
        // The latency varies, so only its form is matched; the badge text serves as the failure
        // message.
        assertTrue(activity.text(R.id.tvServerBadge), Regex("在线 · \\d+ms").matches(activity.text(R.id.tvServerBadge)))
    }

    @Test
    fun signInShowsTheUserAndKeepsTheSession() {
        val server = startServer()
        // The lambda inspects the authorization URL before the browser step is played.
        val controller = signIn { auth ->
            assertEquals(server.authorizationEndpointUrl(ISSUER_ID).toString(), auth.buildUpon().clearQuery().build().toString())
            assertEquals(OidcConfig.CLIENT_ID, auth.getQueryParameter("client_id"))
            assertEquals(OidcConfig.REDIRECT_URI, auth.getQueryParameter("redirect_uri"))
            assertEquals(OidcConfig.SCOPES, auth.getQueryParameter("scope"))
            assertEquals("S256", auth.getQueryParameter("code_challenge_method"))
            // These values are random per attempt, so only their presence is asserted.
            listOf("state", "nonce", "code_challenge").forEach { assertFalse(auth.getQueryParameter(it).isNullOrEmpty()) }
        }
        val activity = controller.get()
        assertEquals("Ada Lovelace", activity.text(R.id.tvUserName))
        // Built from the preferred_username and email claims in SERVER_CONFIG; startsWith leaves
        // room for more fields.
        assertTrue(activity.text(R.id.tvUserMeta).startsWith("用户名: ada · 邮箱: ada@example.org"))
        assertTrue(activity.text(R.id.tvClaimsJson).contains("\"groups\""))

        // Destroying and relaunching shows that the session was written to the store and not only
        // kept in memory.
        controller.pause().stop().destroy()
        val again = launch().get()
        assertTrue(again.shown(R.id.cardAuthenticated))
        assertEquals("Ada Lovelace", again.text(R.id.tvUserName))
    }

    @Test
    fun refusedCallbacksShowTheErrorAndRequestNoToken() {
        val server = startServer()
        val controller = launch()
        val activity = controller.get()
        // An error callback from the provider: the banner must show its error_description.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${OidcConfig.REDIRECT_URI}?error=access_denied&error_description=cancelled")))
        assertEquals("授权失败：cancelled", activity.text(R.id.tvErrorBanner))

        activity.click(R.id.btnSignIn)
        // A genuine callback carrying a valid code from the server.
        val callback = browse(activity.nextTab())
        // Keeps the real code but swaps the state, so only the state check can reject it.
        val forged = callback.buildUpon().clearQuery()
            .appendQueryParameter("code", callback.getQueryParameter("code"))
            .appendQueryParameter("state", "forged").build()
        controller.newIntent(Intent(Intent.ACTION_VIEW, forged))
        assertEquals("OIDC state / PKCE 校验失败，请重新点击登录", activity.text(R.id.tvErrorBanner))
        // Reads every request the server received until takeRequest waits 300 ms with nothing left
        // (null or exception), then proves none hit the token endpoint.
        val paths = generateSequence { runCatching { server.takeRequest(300, TimeUnit.MILLISECONDS) }.getOrNull() }.map { it.path.orEmpty() }.toList()
        assertTrue(paths.toString(), paths.none { it.contains("/token") })
    }

    @Test
    fun refreshSavesNewTokensAndNeedsARefreshToken() {
        startServer()
        val activity = signIn().get()
        val before = AuthSessionStore(activity).loadSession()!!
        activity.click(R.id.btnRefresh)
        idleUntil { !activity.shown(R.id.progressBar) }
        assertEquals("Refresh Token 刷新成功！", activity.text(R.id.tvStatusBanner))
        val after = AuthSessionStore(activity).loadSession()!!
        // The refresh grant yields fresh tokens, so both must differ from the sign-in ones.
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.idToken, after.idToken)
        assertEquals("Ada Lovelace", activity.text(R.id.tvUserName))

        // Without a refresh token, refresh must fail at once: no waiting is needed and the
        // progress bar never shows.
        AuthSessionStore(activity).saveSession(after.copy(refreshToken = null))
        activity.click(R.id.btnRefresh)
        assertEquals("当前会话未包含 refresh_token", activity.text(R.id.tvErrorBanner))
        assertFalse(activity.shown(R.id.progressBar))
    }

    @Test
    fun localLogoutClearsTheSession() {
        noServer()
        // The application context reaches the same store the activity reads, so the launch starts
        // signed in.
        AuthSessionStore(RuntimeEnvironment.getApplication()).saveSession(SESSION)
        val activity = launch().get()
        activity.click(R.id.btnLogoutLocal)
        assertTrue(activity.shown(R.id.cardUnauthenticated))
        assertFalse(activity.shown(R.id.cardAuthenticated))
        assertTrue(activity.text(R.id.tvStatusBanner).startsWith("已清除本地会话"))
        // A relaunch stays signed out, so the clear reached the store.
        assertTrue(launch().get().shown(R.id.cardUnauthenticated))
    }

    @Test
    fun globalLogoutEndsTheServerSession() {
        val server = startServer()
        AuthSessionStore(RuntimeEnvironment.getApplication()).saveSession(SESSION)
        val controller = launch()
        val activity = controller.get()
        activity.click(R.id.btnLogoutGlobal)
        // The local session is already gone before the browser comes back.
        assertNull(AuthSessionStore(activity).loadSession())
        assertTrue(activity.shown(R.id.cardUnauthenticated))
        val endSession = activity.nextTab()
        assertEquals(server.endSessionEndpointUrl(ISSUER_ID).toString(), endSession.buildUpon().clearQuery().build().toString())
        assertEquals(SESSION.idToken, endSession.getQueryParameter("id_token_hint"))
        assertEquals(OidcConfig.LOGOUT_REDIRECT_URI, endSession.getQueryParameter("post_logout_redirect_uri"))
        // The end-session endpoint answers with a 302 to the post-logout redirect, which is fed
        // back as the deep link.
        controller.newIntent(Intent(Intent.ACTION_VIEW, browse(endSession)))
        assertEquals("已完成 Pocket ID 全局单点登出", activity.text(R.id.tvStatusBanner))

        // With the identity server unreachable, the fallback under the configured issuer
        noServer()
        val offline = launch().get()
        offline.click(R.id.btnLogoutGlobal)
        // Without a server, the end-session URL is the configured issuer plus a fixed path.
        assertEquals("${OidcConfig.ISSUER}/api/oidc/end-session", offline.nextTab().buildUpon().clearQuery().build().toString())
    }

    @Test
    fun portalOpensInACustomTab() {
        noServer()
        val activity = launch().get()
        activity.click(R.id.btnOpenPortal)
        // The portal opens as a started activity whose data is PORTAL_URL.
        assertEquals(OidcConfig.PORTAL_URL, shadowOf(activity).nextStartedActivity.data.toString())
    }

    /** Starts the stand-in identity server and points OidcConfig.ISSUER at it. */
    private fun startServer() = MockOAuth2Server(OAuth2Config.fromJson(SERVER_CONFIG)).also {
        // Must start before issuerUrl is read, since that URL carries the bound port.
        it.start()
        server = it
        System.setProperty("oidc.issuer", it.issuerUrl(ISSUER_ID).toString())
    }

    /** Points OidcConfig.ISSUER at a local port where nothing listens. */
    private fun noServer() {
        // ServerSocket(0) takes a free port, and use closes it at once, so connections to it are
        // refused.
        System.setProperty("oidc.issuer", "http://localhost:${ServerSocket(0).use { it.localPort }}/$ISSUER_ID")
    }

    /**
     * setup runs create, start and resume, so views and start-up work are in place.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Signs in through btnSignIn, the stand-in's authorization endpoint and the callback deep link. */
    private fun signIn(checkAuthorization: (Uri) -> Unit = {}): ActivityController<MainActivity> {
        val controller = launch()
        val activity = controller.get()
        activity.click(R.id.btnSignIn)
        val authorization = activity.nextTab()
        checkAuthorization(authorization)
        // The callback reaches the running activity as a new intent, as a deep link would.
        controller.newIntent(Intent(Intent.ACTION_VIEW, browse(authorization)))
        // The progress bar hiding marks the end of the code exchange.
        idleUntil { !activity.shown(R.id.progressBar) }
        // Uses the error banner text as the failure message.
        assertFalse(activity.text(R.id.tvErrorBanner), activity.shown(R.id.tvErrorBanner))
        assertTrue(activity.shown(R.id.cardAuthenticated))
        return controller
    }

    /** Runs the main looper until [done], for at most 10 s. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs queued main-thread tasks, including results posted by background work.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // A short pause lets background threads progress before the next pass.
            Thread.sleep(10)
        }
    }

    /** The URL of the next Custom Tab the activity opens. */
    private fun MainActivity.nextTab(): Uri {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured here; a second call
        // would return the next one.
        idleUntil { shadowOf(this).nextStartedActivity?.also { started = it } != null }
        return started!!.data!!
    }

    /** Plays the browser: requests [uri] without following redirects; the Location is the deep link. */
    private fun browse(uri: Uri): Uri {
        val conn = URL(uri.toString()).openConnection() as HttpURLConnection
        // Keeps the 302 and its Location visible instead of following them.
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        return Uri.parse(conn.getHeaderField("Location"))
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    companion object {
        /**
         * Shared by the server URLs and the token mapping in SERVER_CONFIG.
         */
        const val ISSUER_ID = "pocketid"

        /**
         * interactiveLogin false makes the authorization endpoint redirect at once; the "*"
         * mapping matches any client_id and puts these claims into the issued tokens.
         */
        val SERVER_CONFIG = """
            {"interactiveLogin": false, "tokenCallbacks": [{"issuerId": "$ISSUER_ID", "requestMappings": [
              {"requestParam": "client_id", "match": "*", "claims": {"sub": "u-ada", "name": "Ada Lovelace",
                "preferred_username": "ada", "email": "ada@example.org", "groups": ["admins"]}}]}]}
        """.trimIndent()

        /**
         * A fixed session: its idToken is expected as id_token_hint at global logout, and its
         * userInfoJson name is what the signed-in card shows.
         */
        val SESSION = StoredAuthSession(
            accessToken = "access",
            refreshToken = "refresh",
            idToken = "header.payload.signature",
            expiresAtEpochMs = 0L,
            userInfoJson = """{"name": "Ada Lovelace"}""",
            idTokenClaimsJson = "{}",
        )
    }
}
