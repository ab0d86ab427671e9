/*
 * Runs an OIDC sign-in against the configured issuer in a browser tab, then handles the redirect
 * back, token refresh and logout, and shows the resulting session. startLogin saves a pending
 * transaction and opens the authorization URI. The redirect reaches handleDeepLinkIntent through
 * onCreate or onNewIntent, and /callback goes on to handleOAuthCallback. That method checks state
 * against the saved transaction, exchanges the code, validates the claims, fetches user info, and
 * then saves and renders the session. The cached discovery field and the store are shared by every
 * flow, and setBusy and the banner helpers report progress.
 */
package top.telsalia.pocketiddemo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.telsalia.pocketiddemo.databinding.ActivityMainBinding

// -----------------------------------------------------------------------
// MainActivity — Pocket ID SSO 演示
// 核心 SSO 机制：
// 1. OIDC Authorization Code 原生流程（PKCE S256 验证）。
// 2. 通过 Custom Tabs 打开 Pocket ID 授权页面完成登录。
// 3. SSO 全局登出：带着 id_token_hint 提交到 OIDC End Session Endpoint，清理 Pocket ID 会话
//    （无法获取 Discovery 时使用固定的 end-session 地址）。
// -----------------------------------------------------------------------
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything else reads it, so every view update below depends on
     * onCreate having run first.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Carries the pending transaction from startLogin to handleOAuthCallback, and the session
     * between renderSession, refreshTokens and both logout paths.
     */
    private lateinit var store: AuthSessionStore
    private val oidcClient = OidcClient()
    /**
     * Stays null until a discovery fetch succeeds, so every reader falls back to fetching. Only
     * probeServer and the login, callback and refresh paths write it back; global logout does not.
     */
    private var discovery: OidcDiscovery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The store must exist before bindActions can fire a listener and before the deep link
        // below reads the pending transaction.
        store = AuthSessionStore(this)

        bindStaticConfig()
        bindActions()

        // 尝试恢复本地 SSO 会话缓存
        val session = store.loadSession()
        // A null result shows the signed-out card.
        renderSession(session)

        // 主动拉取 OIDC Discovery 验证服务器连通性
        probeServer()

        // 处理通过 Custom Scheme deep-link 回调进入的 Intent
        handleDeepLinkIntent(intent)
    }

    /**
     * A redirect delivered to an already running activity arrives here. setIntent makes later
     * getIntent calls return this intent rather than the launching one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLinkIntent(intent)
    }

    private fun bindStaticConfig() {
        // trimIndent strips the shared leading indentation and the blank first and last lines, so
        // the labels stay aligned.
        binding.tvConfigInfo.text = """
            Issuer:       ${OidcConfig.ISSUER}
            Client ID:    ${OidcConfig.CLIENT_ID} (Public + PKCE S256)
            Redirect URI: ${OidcConfig.REDIRECT_URI}
            Web Portal:   ${OidcConfig.PORTAL_URL}
        """.trimIndent()
    }

    private fun bindActions() {
        binding.btnSignIn.setOnClickListener {
            startLogin()
        }

        binding.btnOpenPortal.setOnClickListener {
            val uri = Uri.parse(OidcConfig.PORTAL_URL)
            openUrlInBrowser(uri)
        }

        binding.btnRefresh.setOnClickListener {
            refreshTokens()
        }

        binding.btnLogoutLocal.setOnClickListener {
            // Only the stored session is cleared; no request reaches the server.
            store.clearSession()
            renderSession(null)
            showStatus("已清除本地会话（Pocket ID SSO 会话仍保留）")
        }

        binding.btnLogoutGlobal.setOnClickListener {
            startGlobalLogout()
        }
    }

    /**
     * 启动期间预拉取 OIDC Discovery，并更新服务器状态 Badge
     */
    private fun probeServer() {
        // The coroutine is tied to the activity lifecycle, so badge updates stop once the activity
        // is destroyed. The deep link in onCreate may be handled before this fetch completes.
        lifecycleScope.launch {
            try {
                val disc = oidcClient.fetchDiscovery()
                discovery = disc
                binding.tvServerBadge.text = "在线 · ${disc.latencyMs}ms"
                binding.tvServerBadge.setBackgroundColor(getColor(R.color.status_ok_bg))
                binding.tvServerBadge.setTextColor(getColor(R.color.status_ok_fg))
            } catch (e: Exception) {
                binding.tvServerBadge.text = "连接异常"
                binding.tvServerBadge.setBackgroundColor(getColor(R.color.status_err_bg))
                binding.tvServerBadge.setTextColor(getColor(R.color.status_err_fg))
                showError("无法连接 ${OidcConfig.ISSUER}: ${e.message}")
            }
        }
    }

    /**
     * 触发 OIDC 登录授权，并保存 PKCE 事务
     */
    private fun startLogin() {
        clearBanners()
        setBusy(true)

        lifecycleScope.launch {
            try {
                // Reuses the cached discovery, or fetches it and caches it through also.
                val disc = discovery ?: oidcClient.fetchDiscovery().also { discovery = it }
                val transaction = PkceHelper.newTransaction()
                // Saved before the browser opens, so its state, verifier and nonce can be read
                // back when the callback arrives, possibly in a new activity instance.
                store.savePendingTransaction(transaction)

                val authUri = PkceHelper.buildAuthorizationUri(
                    disc.authorizationEndpoint,
                    OidcConfig.CLIENT_ID,
                    OidcConfig.REDIRECT_URI,
                    OidcConfig.SCOPES,
                    transaction
                )

                openUrlInBrowser(authUri)
            } catch (e: Exception) {
                showError("发起 OIDC 登录失败：${e.message}")
            } finally {
                // Busy is cleared as soon as the tab is launched, not when sign-in finishes.
                setBusy(false)
            }
        }
    }

    /**
     * 解析 Custom Scheme deep-link
     */
    private fun handleDeepLinkIntent(intent: Intent?) {
        intent ?: return
        val data = intent.data ?: return

        // Links with any other scheme or host return here and keep their intent data.
        if (data.scheme != "top.telsalia.pocketiddemo" || data.host != "oauth") return

        // A path other than these two changes nothing, but the intent data is still cleared
        // afterwards.
        when (data.path) {
            "/callback" -> handleOAuthCallback(data)
            "/logout" -> {
                store.clearSession()
                renderSession(null)
                showStatus("已完成 Pocket ID 全局单点登出")
            }
        }
        // 清除 Intent 数据，防止重复解析
        intent.data = null
    }

    /**
     * 处理 /callback?code=...&state=... 后的授权交换
     */
    private fun handleOAuthCallback(uri: Uri) {
        clearBanners()
        // The error parameter is checked first, so a redirect carrying both error and code is
        // reported as a failure. error_description is preferred over the bare error code.
        val err = uri.getQueryParameter("error")
        if (!err.isNullOrBlank()) {
            val desc = uri.getQueryParameter("error_description")
            showError("授权失败：${desc ?: err}")
            return
        }

        val code = uri.getQueryParameter("code")
        val state = uri.getQueryParameter("state")
        // The transaction is read before the checks, whatever their outcome.
        val transaction = store.consumePendingTransaction()

        // Any missing value or mismatch rejects the callback. For example, a stored state "abc"
        // against a returned "abd" fails, and so does a callback with no code.
        if (code.isNullOrBlank() || state.isNullOrBlank() || transaction == null || transaction.state != state) {
            showError("OIDC state / PKCE 校验失败，请重新点击登录")
            return
        }

        setBusy(true)

        lifecycleScope.launch {
            try {
                val disc = discovery ?: oidcClient.fetchDiscovery().also { discovery = it }

                // 1. 使用 PKCE 交换 token
                val tokenResp = oidcClient.exchangeCode(disc.tokenEndpoint, code, transaction.codeVerifier)
                // A response without an id_token throws into the catch, so no session is saved.
                val idToken = tokenResp.idToken ?: throw IllegalStateException("未返回 id_token")
                
                // 2. 解析 id_token Claims 并校验 issuer / audience / nonce
                val claims = PkceHelper.decodeJwtPayload(idToken)
                // Any exception thrown by the validation lands in the catch below, so nothing is
                // stored.
                PkceHelper.validateIdTokenClaims(
                    claims,
                    OidcConfig.ISSUER,
                    OidcConfig.CLIENT_ID,
                    transaction.nonce
                )

                // 3. 获取 OIDC UserInfo 扩展信息
                val userInfo = oidcClient.fetchUserInfo(disc.userinfoEndpoint, tokenResp.accessToken)

                // 4. 持久化会话缓存
                val expiresAt = System.currentTimeMillis() + (tokenResp.expiresInSec * 1000L)
                // expiresAt adds the lifetime in milliseconds: an expiresInSec of 3600 gives now
                // plus 3,600,000. toString(2) stores indented JSON, which renderSession parses
                // back.
                val session = StoredAuthSession(
                    accessToken = tokenResp.accessToken,
                    refreshToken = tokenResp.refreshToken,
                    idToken = idToken,
                    expiresAtEpochMs = expiresAt,
                    userInfoJson = userInfo.toString(2),
                    idTokenClaimsJson = claims.toString(2)
                )

                store.saveSession(session)
                renderSession(session)
                showStatus("Passkey 登录成功！已通过 PKCE (S256) 获取并校验 OIDC 令牌")
            } catch (e: Exception) {
                showError("Token 交换或校验失败：${e.message}")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * 刷新 Access Token
     */
    private fun refreshTokens() {
        // Without a stored session the method returns silently, with no banner.
        val session = store.loadSession() ?: return
        val refreshToken = session.refreshToken
        if (refreshToken.isNullOrBlank()) {
            showError("当前会话未包含 refresh_token")
            return
        }

        clearBanners()
        setBusy(true)

        lifecycleScope.launch {
            try {
                val disc = discovery ?: oidcClient.fetchDiscovery().also { discovery = it }
                val tokenResp = oidcClient.refreshToken(disc.tokenEndpoint, refreshToken)
                
                // If the refresh response has no id_token, the stored one is reused and validated
                // again, with a null nonce.
                val idToken = tokenResp.idToken ?: session.idToken
                val claims = PkceHelper.decodeJwtPayload(idToken)
                PkceHelper.validateIdTokenClaims(
                    claims,
                    OidcConfig.ISSUER,
                    OidcConfig.CLIENT_ID,
                    null // 刷新 token 可以不带 nonce
                )

                val userInfo = oidcClient.fetchUserInfo(disc.userinfoEndpoint, tokenResp.accessToken)

                val expiresAt = System.currentTimeMillis() + (tokenResp.expiresInSec * 1000L)
                // The refresh token is taken from the new response as returned.
                val newSession = StoredAuthSession(
                    accessToken = tokenResp.accessToken,
                    refreshToken = tokenResp.refreshToken,
                    idToken = idToken,
                    expiresAtEpochMs = expiresAt,
                    userInfoJson = userInfo.toString(2),
                    idTokenClaimsJson = claims.toString(2)
                )

                store.saveSession(newSession)
                renderSession(newSession)
                showStatus("Refresh Token 刷新成功！")
            } catch (e: Exception) {
                showError("刷新 Token 失败：${e.message}")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * 发起 SSO 全局登出（包含 id_token_hint）
     */
    private fun startGlobalLogout() {
        // The session is read before it is cleared, so its id token can still be sent as the hint.
        val session = store.loadSession()
        
        // 1. 本地先清理并立即反馈
        store.clearSession()
        renderSession(null)

        // 2. 尝试从 Discovery 提取 end_session_endpoint 并拼装 logout url
        lifecycleScope.launch {
            // Any failure in fetching discovery falls back to the fixed end-session path under the
            // issuer.
            val endSession = try {
                // A discovery fetched here is used once and not cached.
                val disc = discovery ?: oidcClient.fetchDiscovery()
                disc.endSessionEndpoint
            } catch (e: Throwable) {
                // Fallback 到 Pocket ID 基础的 logout
                "${OidcConfig.ISSUER}/api/oidc/end-session"
            }

            // appendQueryParameter encodes each value, so tokens and the redirect URI may contain
            // reserved characters.
            val builder = Uri.parse(endSession).buildUpon()
            // Without a stored session, only post_logout_redirect_uri is sent.
            if (session != null) {
                builder.appendQueryParameter("id_token_hint", session.idToken)
            }
            // 要求 Pocket ID 登出后重定向回 App 的 logout 深链
            builder.appendQueryParameter("post_logout_redirect_uri", OidcConfig.LOGOUT_REDIRECT_URI)

            openUrlInBrowser(builder.build())
        }
    }

    private fun openUrlInBrowser(uri: Uri) {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            
        try {
            // If the launch throws, a plain ACTION_VIEW intent is tried instead.
            customTabsIntent.launchUrl(this, uri)
        } catch (e: Exception) {
            // Fallback to standard browser view if Custom Tabs is unavailable
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun renderSession(session: StoredAuthSession?) {
        // The signed-out branch only swaps the cards; the old user text stays in the hidden views.
        if (session == null) {
            binding.cardUnauthenticated.visibility = View.VISIBLE
            binding.cardAuthenticated.visibility = View.GONE
            return
        }

        binding.cardUnauthenticated.visibility = View.GONE
        binding.cardAuthenticated.visibility = View.VISIBLE

        // Unparseable stored JSON becomes an empty object, so rendering continues with the
        // fallback values.
        val userInfo = runCatching { JSONObject(session.userInfoJson) }.getOrElse { JSONObject() }
        val idTokenClaims = runCatching { JSONObject(session.idTokenClaimsJson) }.getOrElse { JSONObject() }

        // optString returns "" for a missing key, which triggers the next ifEmpty. For example, no
        // name but preferred_username "alice" shows "alice"; with neither, sub is shown, or the
        // default label if sub is missing too.
        val name = userInfo.optString("name")
            .ifEmpty { userInfo.optString("preferred_username") }
            .ifEmpty { idTokenClaims.optString("sub", "Pocket ID 用户") }
        // The "-" default applies only when the key is absent; a present but empty value shows as
        // empty.
        val username = userInfo.optString("preferred_username", "-")
        val email = userInfo.optString("email", "未设置邮箱")

        // ISO_LOCAL_TIME prints only the time of day, such as 14:05:30, in the device zone, with
        // no date.
        val formatter = DateTimeFormatter.ISO_LOCAL_TIME.withZone(ZoneId.systemDefault())
        val expiresReadable = formatter.format(Instant.ofEpochMilli(session.expiresAtEpochMs))

        binding.tvUserName.text = name
        binding.tvUserMeta.text = "用户名: $username · 邮箱: $email\nAccess Token 过期时间: $expiresReadable"

        val merged = JSONObject().apply {
            put("userInfo", userInfo)
            put("idTokenClaims", idTokenClaims)
            // Only a boolean is shown, never the refresh token itself.
            put("hasRefreshToken", !session.refreshToken.isNullOrBlank())
        }
        binding.tvClaimsJson.text = merged.toString(2)
    }

    /**
     * Only sign-in and refresh are disabled while busy; the portal and both logout buttons stay
     * active.
     */
    private fun setBusy(busy: Boolean) {
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        binding.btnSignIn.isEnabled = !busy
        binding.btnRefresh.isEnabled = !busy
    }

    private fun clearBanners() {
        // Both banners are hidden, but their old text is kept until the next show call.
        binding.tvErrorBanner.visibility = View.GONE
        binding.tvStatusBanner.visibility = View.GONE
    }

    /**
     * Error and status banners are independent, so both can be visible at once.
     */
    private fun showError(msg: String) {
        binding.tvErrorBanner.text = msg
        binding.tvErrorBanner.visibility = View.VISIBLE
    }

    private fun showStatus(msg: String) {
        binding.tvStatusBanner.text = msg
        binding.tvStatusBanner.visibility = View.VISIBLE
    }
}
