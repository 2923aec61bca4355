/*
 * Builds the app's root Compose shell: it decides the start route at launch, picks a route for
 * tapped messages, and holds the UI-wide user, enterprise and counter state. At boot, a local
 * login check, then the legal versions and the account's accepted consent, choose between login,
 * legal_consent and home. After that, effects keyed on the session flow and the current route send
 * logged-out users to login and logged-in users on login or register to legal_consent.
 * refreshProfile fills the shared MutableStates from the profile response, and clearUiSessionState
 * resets them on 401 or logout. All these states are created once in GarvoLixAppRoot and passed
 * down by reference.
 */
package com.garvolix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider

import com.garvolix.app.Graph
import com.garvolix.app.data.EnterpriseEntity
import com.garvolix.app.data.EnterpriseMemberInfo
import com.garvolix.app.data.Message
import com.garvolix.app.data.Session
import com.garvolix.app.data.UserProfile
import com.garvolix.app.ui.components.TtsController
import com.garvolix.app.ui.components.rememberTtsController
import com.garvolix.app.ui.components.LoadingIndicator
import com.garvolix.app.ui.components.LocalTtsController
import com.garvolix.app.ui.theme.TextSizePreset
import com.garvolix.app.ui.theme.ThemeModePreset
import com.garvolix.app.ui.theme.GarvoLixPalette
import com.garvolix.app.ui.theme.GarvoLixTheme
import com.garvolix.app.ui.theme.LocalGarvoLixPalette

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Checks run in a fixed order, first on the lowercased targetType plus kind, then on title
 * keywords, and the first match wins. For example, targetType "contract_review" matches "review"
 * before "contract", so it goes to enterprise_auth. A type of "format_request" reaches
 * enterprise_format_inbox before the "request" check. A null return means the message opens no
 * screen.
 */
fun resolveMessageRoute(m: Message): String? {
    // listOfNotNull drops null fields, so when both are null t is "". That empty t is what the
    // blank-type branch further down relies on.
    val t = listOfNotNull(m.targetType, m.kind).joinToString(" ").lowercase(Locale.ROOT)
    val title = m.title
    val tid = m.targetId?.trim()?.takeIf { it.isNotEmpty() }
    if (t.contains("notice")) return "enterprise_notices_inbox"
    if (t.contains("format")) return "enterprise_format_inbox"
    if (t.contains("signoff") || t.contains("ai_")) return "enterprise_ai_signoff_inbox"
    if (t.contains("enterprise_cert") || t.contains("certification") || t.contains("review") || t.contains("appeal")) return "enterprise_auth"
    if (t.contains("request")) return "enterprise_requests"
    if (
        t.contains("agreement") ||
        t.contains("receipt") ||
        t.contains("settlement") ||
        t.contains("contract") ||
        t.contains("c2c") ||
        t.contains("listening") ||
        t.contains("invitation")
    ) {
        // An agreement-like type with no usable targetId returns null here and never falls through
        // to the title checks.
        return tid?.let { Routes.agreementDetail(it) }
    }
    // System, legal and account types stop here, so their titles are never matched against the
    // keywords below.
    if (t.contains("system") || t.contains("legal") || t.contains("account")) return null
    if (title.contains("企业通知")) return "enterprise_notices_inbox"
    if (title.contains("格式合同") || title.contains("入职确认")) return "enterprise_format_inbox"
    if (title.contains("签核") || title.contains("门禁")) return "enterprise_ai_signoff_inbox"
    if (title.contains("企业认证") || title.contains("补件") || title.contains("审核") || title.contains("申诉")) return "enterprise_auth"
    if (title.contains("申请") || title.contains("审批")) return "enterprise_requests"
    // Only when a target id exists: either the type fields were empty, or the title names an
    // agreement-style document.
    if (tid != null && (t.isBlank() || title.contains("协议") || title.contains("收条") || title.contains("结算") || title.contains("押金"))) {
        return Routes.agreementDetail(tid)
    }
    return null
}

/**
 * Requires a non-null enterprise with a non-blank companyName; without that the member argument is
 * never looked at.
 */
internal fun isEnterpriseBound(enterprise: EnterpriseEntity?, member: EnterpriseMemberInfo?): Boolean {
    if (enterprise == null) return false
    val companyOk = !enterprise.companyName.isNullOrBlank()
    if (!companyOk) return false
    if (member != null && member.enterpriseId.isNotBlank()) return true
    return !enterprise.companyName.isNullOrBlank()
}

/** Auth state of the stored session: not read yet, signed in, or signed out. */
sealed interface AuthSessionState {
    data object Loading : AuthSessionState
    data class Authenticated(val session: Session) : AuthSessionState
    data object Unauthenticated : AuthSessionState
}

/**
 * A null session from the store maps to Unauthenticated. Loading appears only as the initial value
 * before the flow first emits.
 */
private fun mapToAuthState(session: Session?): AuthSessionState =
    if (session == null) AuthSessionState.Unauthenticated else AuthSessionState.Authenticated(session)

/** Routes a logged-out user may stay on: login and what it opens, or no route yet. */
private fun isBootSeedRoute(route: String?): Boolean =
    route == null || route in setOf("login", "register", "legal")

/** Boot screen, shown until the start route is known. */
@Composable
private fun LoadingContent(palette: GarvoLixPalette) {
    // Fills the screen so the indicator sits centred over the themed Surface the caller provides.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LoadingIndicator(palette)
    }
}

/**
 * App 级路由骨架。
 * - 底部一级导航：首页 / 企业 / 消息 / 我的
 */
@Composable
fun GarvoLixAppRoot() {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()

    // —— 顶层会话状态（驱动启动页 + 路由骨架） ——
    val authState by remember {
        // remember keeps one mapped flow across recompositions. A new flow on each recomposition
        // would restart collection and briefly show Loading again.
        Graph.sessionStore.sessionFlow
            .map { mapToAuthState(it) }
    }.collectAsStateWithLifecycle(initialValue = AuthSessionState.Loading)
    // Null while the state is Loading or Unauthenticated.
    val session = (authState as? AuthSessionState.Authenticated)?.session

    // 启动检查完成前展示加载页；起始路由由下方 LaunchedEffect 根据
    // Graph.repository.isLoggedIn() 决定，未登录时落到 login。
    var bootChecked by remember { mutableStateOf(false) }
    // Only a placeholder: the boot effect always writes the final value before setting
    // bootChecked.
    var startDestination by remember { mutableStateOf("login") }

    val userProfile = remember { mutableStateOf<UserProfile?>(null) }
    val enterprise = remember { mutableStateOf<EnterpriseEntity?>(null) }
    val enterpriseMember = remember { mutableStateOf<EnterpriseMemberInfo?>(null) }
    // Saveable, unlike the other states, so the enterprise toggle survives configuration changes
    // and saved-state restore.
    val enterpriseMode = rememberSaveable { mutableStateOf(false) }

    // These four counters start at 0 and stay there until a profile refresh succeeds;
    // clearUiSessionState returns them to 0.
    val unreadCount = remember { mutableIntStateOf(0) }
    val formatPending = remember { mutableIntStateOf(0) }
    val noticePending = remember { mutableIntStateOf(0) }
    val aiPending = remember { mutableIntStateOf(0) }
    val ttsController = rememberTtsController()

    // 启动期：判有无本地凭证 + 若有则 silent 进入 home，否则落到 login。
    //
    // 法务合规：启动期查后端 accountConsent，401 清 UI 会话态后落到 login；
    // 协议未签或版本过期时进 legal_consent 强制同意。
    LaunchedEffect(Unit) {
        // With no local credential, no network call is made.
        if (!Graph.repository.isLoggedIn()) {
            startDestination = "login"
            bootChecked = true
            return@LaunchedEffect
        }

        // 启动期顺序：
        //   1) legal()        → 拿当前两份协议 version（用于比对是否已签）
        //   2) accountConsent() → 拿已签 (kind, version)
        // accountConsent 返回 401 则跳登录；任一项未签或版本过期 → 强制重签
        var destination = "login"
        // Both calls run one after the other and return Results, so neither throws here.
        val legal = Graph.repository.legal()
        val consent = Graph.repository.accountConsent()
        // Only an AppException with code 401 counts as rejection. Any other failure of either call
        // leaves consentNeedsAction false and boot continues to home.
        val rejected = (consent.exceptionOrNull() as? com.garvolix.app.data.AppException)?.code == 401
        if (rejected) {
            destination = "login"
            clearUiSessionState(
                ttsController,
                userProfile, enterprise, enterpriseMember, enterpriseMode,
                unreadCount, formatPending, noticePending, aiPending
            )
        } else {
            var consentNeedsAction = false
            if (legal.isSuccess && consent.isSuccess) {
                val l = legal.getOrThrow()
                val accepted = consent.getOrThrow().accepted
                // A kind missing from accepted gives null on the left, so the comparison fails and
                // the user is sent to re-consent. Example: accepted holds terms v2 while legal
                // reports terms v3, so termsOk is false and the destination becomes legal_consent.
                val termsOk = accepted["terms"]?.version == l.versions.terms
                val privacyOk = accepted["privacy"]?.version == l.versions.privacy
                consentNeedsAction = !termsOk || !privacyOk
            }
            if (!consentNeedsAction) {
                // refreshProfile only launches a coroutine, so boot goes on to home without
                // waiting for the profile response.
                refreshProfile(
                    scope, ttsController,
                    userProfile, enterprise, enterpriseMember, enterpriseMode,
                    unreadCount, formatPending, noticePending, aiPending
                )
            }
            destination = if (consentNeedsAction) "legal_consent" else "home"
        }
        // startDestination is written before bootChecked, so the nav graph never gets built with
        // the placeholder value.
        startDestination = destination
        bootChecked = true
    }

    // Theme and text size follow the loaded profile and are rebuilt whenever userProfile changes,
    // for example when a refresh completes or a logout resets it to null.
    val themeModePresetForTheme = ThemeModePreset.of(userProfile.value?.themeMode)
    val textSizePresetForTheme = TextSizePreset.of(userProfile.value?.fontScale)
    GarvoLixTheme(themeModePresetForTheme, textSizePresetForTheme) {
        val pal = LocalGarvoLixPalette.current
        // Returning before AppRootScaffoldContent means the nav graph is first built after
        // startDestination has its final value.
        if (!bootChecked) {
            Surface(modifier = Modifier.fillMaxSize(), color = pal.bg) {
                LoadingContent(pal)
            }
            return@GarvoLixTheme
        }

        // 当前路由用于决定是否显示底部一级导航
        val backStackEntry by nav.currentBackStackEntryAsState()
        val currentRoute = backStackEntry?.destination?.route

        // Only the four top-level tabs show the bottom bar; nested and auth routes hide it.
        val showBottomBar = currentRoute in setOf(
            "home",
            "enterprise",
            "messages",
            "profile",
        )

        // —— 已登录进入首页时刷新资料 ——
        LaunchedEffect(currentRoute, authState) {
            val isLogged = authState is AuthSessionState.Authenticated
            // Re-runs on every route or auth change, but fetches only when the user is signed in
            // and on home.
            if (isLogged && currentRoute == "home") {
                refreshProfile(
                    scope, ttsController,
                    userProfile, enterprise, enterpriseMember, enterpriseMode,
                    unreadCount, formatPending, noticePending, aiPending
                )
            }
        }

        // 回到前台且已登录时刷新资料、未读计数与 TTS 开关
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // A resume can arrive while the boot check is still running; skipping it leaves boot
            // as the only writer of the state until it finishes.
            if (!bootChecked) return@LifecycleEventEffect
            if (authState is AuthSessionState.Authenticated) {
                refreshProfile(
                    scope, ttsController,
                    userProfile, enterprise, enterpriseMember, enterpriseMode,
                    unreadCount, formatPending, noticePending, aiPending
                )
            }
        }

        // 启动 gating：未登录用户尝试进入非启动类路由时强制回 login；反之（已登录仍在 login/register）→ 经
        // legal_consent 关口（版本已同意时它直接进 home），这样刚登录时与登录页自己的跳转先后不定也不会绕过同意。
        LaunchedEffect(bootChecked, authState, currentRoute) {
            if (!bootChecked) return@LaunchedEffect
            val isLogged = authState is AuthSessionState.Authenticated
            val cur = currentRoute
            // Seed routes are null, login, register and legal, so a logged-out user may stay on
            // any of these.
            val seed = isBootSeedRoute(cur)
            if (!seed && !isLogged) {
                // Clears the stored session as well as the UI state, because clearStore defaults
                // to true.
                navigateToLoginClearingStack(
                    scope, nav, ttsController,
                    userProfile, enterprise, enterpriseMember, enterpriseMode,
                    unreadCount, formatPending, noticePending, aiPending
                )
                return@LaunchedEffect
            }
            val going = cur
            if (isLogged && (going == "login" || going == "register")) {
                // popUpTo(0) inclusive empties the whole back stack, so back cannot return to
                // login. legal_consent then decides whether to continue to home.
                nav.navigate("legal_consent") { popUpTo(0) { inclusive = true } }
            }
        }

        // Puts the single remembered TtsController in LocalTtsController for every screen under
        // the scaffold, matching the instance passed explicitly below.
        CompositionLocalProvider(LocalTtsController provides ttsController) {
        AppRootScaffoldContent(
            palette = pal,
            showBottomBar = showBottomBar,
            currentRoute = currentRoute,
            enterpriseMode = enterpriseMode,
            nav = nav,
            enterprise = enterprise,
            enterpriseMember = enterpriseMember,
            unreadCount = unreadCount,
            scope = scope,
            ttsController = ttsController,
            session = session,
            startDestination = startDestination,
            userProfile = userProfile,
            formatPending = formatPending,
            noticePending = noticePending,
            aiPending = aiPending,
        )
        } // CompositionLocalProvider(LocalTtsController)
    }
}

/**
 * 显示当前登录手机号；未登录时不显示。
 */
@Composable
fun SessionHint(session: Session?) {
    // Renders nothing, not even an empty Text, for a signed-out user.
    if (session == null) return
    Text(
        text = "当前登录：${session.phone}",
        style = MaterialTheme.typography.bodySmall,
    )
}

/** 跳登录并清栈、清 UI 状态 */
internal fun navigateToLoginClearingStack(
    scope: CoroutineScope,
    nav: NavHostController,
    ttsController: TtsController,
    userProfile: MutableState<UserProfile?>,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    enterpriseMode: MutableState<Boolean>,
    unreadCount: MutableIntState,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState,
    clearStore: Boolean = true,
) {
    // Runs asynchronously, so the caller's navigation state changes only after this coroutine
    // runs.
    scope.launch {
        if (clearStore) {
            // A failure to clear the store is swallowed, and the UI reset and navigation still
            // happen.
            runCatching { Graph.sessionStore.clear() }
        }
        clearUiSessionState(
            ttsController, userProfile, enterprise, enterpriseMember, enterpriseMode,
            unreadCount, formatPending, noticePending, aiPending
        )
        // Skips navigating when already on login; launchSingleTop also avoids stacking a second
        // login entry.
        if (nav.currentBackStackEntry?.destination?.route != "login") {
            // Clearing the whole back stack keeps authenticated screens from being reached with
            // back after logout.
            nav.navigate("login") { launchSingleTop = true; popUpTo(0) { inclusive = true } }
        }
    }
}

private fun clearUiSessionState(
    ttsController: TtsController,
    userProfile: MutableState<UserProfile?>,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    enterpriseMode: MutableState<Boolean>,
    unreadCount: MutableIntState,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState,
) {
    // Restores the same values the root gives these states at creation, and also turns TTS off, so
    // no data from the previous account stays visible.
    userProfile.value = null
    enterprise.value = null
    enterpriseMember.value = null
    enterpriseMode.value = false
    unreadCount.intValue = 0
    formatPending.intValue = 0
    noticePending.intValue = 0
    aiPending.intValue = 0
    ttsController.isEnabled = false
}

/** 拉取资料聚合响应，刷新用户偏好、企业信息、信箱未读、底栏 pending 计数与 TTS 开关 */
internal fun refreshProfile(
    scope: CoroutineScope,
    ttsController: TtsController,
    userProfile: MutableState<UserProfile?>,
    enterprise: MutableState<EnterpriseEntity?>,
    enterpriseMember: MutableState<EnterpriseMemberInfo?>,
    enterpriseMode: MutableState<Boolean>,
    unreadCount: MutableIntState,
    formatPending: MutableIntState,
    noticePending: MutableIntState,
    aiPending: MutableIntState,
) {
    scope.launch {
        // On failure nothing is assigned, so the previous profile, enterprise and counters stay on
        // screen.
        Graph.agreementRepo.getProfile().onSuccess { res ->
            userProfile.value = res.profile
            enterprise.value = res.enterprise
            enterpriseMember.value = res.enterpriseMember
            // This only ever turns enterprise mode off when the account has no bound company; it
            // never turns it on.
            if (!isEnterpriseBound(res.enterprise, res.enterpriseMember)) enterpriseMode.value = false
            unreadCount.intValue = res.unreadMessages
            formatPending.intValue = res.formatPending
            noticePending.intValue = res.noticePending
            aiPending.intValue = res.aiPending
            // The TTS switch follows the server profile on every successful refresh, overriding
            // any local change made since.
            ttsController.isEnabled = res.profile.ttsEnabled
        }
    }
}
