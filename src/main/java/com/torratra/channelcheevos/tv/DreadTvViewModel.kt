/*
 * Keeps one immutable UI state in a StateFlow and replaces it with a copy on every change. At
 * construction it loads stored settings and session and builds the auth manager and repository
 * from them. It then starts device login if there is no token, or fetches a snapshot if there is
 * one. Both login paths end in applySession when they succeed; it hands the token to the
 * repository, saves it, and refreshes the snapshot. The device-login job is tracked so that a
 * restart, sign-out, a new session or clearing the model can cancel it.
 */
package com.torratra.channelcheevos.tv

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DreadTvViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application.applicationContext
    private val preferences = DreadTvPreferences(app)

    /**
     * These have no initializers because init builds them from stored preferences. Init must
     * assign all three before it calls startDeviceLogin or refreshSnapshot, since both read them.
     */
    private val _uiState: MutableStateFlow<DreadTvUiState>
    private var repository: DreadTvRepository
    private var authManager: KeycloakAuthManager
    private var deviceLoginJob: Job? = null

    init {
        val stored = preferences.load()
        authManager = KeycloakAuthManager(app, DreadTvConfig.fromSettings(stored.settings))
        // The stored token goes into the repository before any request, so the first
        // refreshSnapshot from init already carries it.
        repository = DreadTvRepository(stored.settings.baseUrl).also { repo ->
            stored.session?.let { repo.updateAccessToken(it.accessToken) }
        }
        _uiState = MutableStateFlow(
            DreadTvUiState(
                settings = stored.settings,
                authStatus = if (stored.session?.accessToken.isNullOrBlank()) "Signed out" else "Signed in",
                accessTokenPresent = !stored.session?.accessToken.isNullOrBlank(),
            )
        )
        // This uses the same blank check as authStatus. A stored session whose token is blank
        // counts as signed out and starts device login.
        if (stored.session?.accessToken.isNullOrBlank()) {
            startDeviceLogin()
        } else {
            refreshSnapshot()
        }
    }

    val uiState: StateFlow<DreadTvUiState>
        get() = _uiState.asStateFlow()

    fun openPlayer() {
        // The URL is worked out from whatever snapshot is held, which may be null. A blank or null
        // URL leaves the player closed and sets the error. A non-blank URL opens it and clears any
        // earlier error.
        val playbackUrl = repository.playbackUrl(_uiState.value.snapshot)
        _uiState.value = _uiState.value.copy(
            isPlayerOpen = !playbackUrl.isNullOrBlank(),
            playbackUrl = playbackUrl,
            lastError = if (!playbackUrl.isNullOrBlank()) null else "No playable live source is available yet.",
        )
    }

    fun closePlayer() {
        _uiState.value = _uiState.value.copy(isPlayerOpen = false)
    }

    fun createLoginIntent(): Intent = authManager.createLoginIntent()

    fun handleLoginResult(resultData: Intent?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, lastError = null)
            runCatching {
                authManager.handleLoginResult(resultData)
            }.onSuccess { session ->
                applySession(session)
            }.onFailure { error ->
                repository.updateAccessToken(null)
                // A failed login result drops any earlier token from both the repository and
                // storage. A failure therefore leaves the user signed out instead of keeping the
                // old session.
                preferences.clearSession()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    accessTokenPresent = false,
                    authStatus = "Signed out",
                    lastError = error.message ?: error.javaClass.simpleName,
                )
            }
        }
    }

    fun signOut() {
        // Both the coroutine and the manager's own poll are stopped, so a session from an old
        // prompt cannot arrive after sign-out.
        deviceLoginJob?.cancel()
        authManager.cancelDeviceLogin()
        repository.updateAccessToken(null)
        preferences.clearSession()
        _uiState.value = _uiState.value.copy(
            accessTokenPresent = false,
            authStatus = "Signed out",
            lastError = null,
            snapshot = null,
            isPlayerOpen = false,
            playbackUrl = null,
        )
        // Signing out goes straight to a new device-code prompt, not to an idle signed-out screen.
        startDeviceLogin()
    }

    fun refreshSnapshot() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, lastError = null)
            runCatching {
                repository.refreshSnapshot()
            }.onSuccess { snapshot ->
                val playableUrl = repository.playbackUrl(snapshot)
                val nowPlaying = nowPlayingFrom(snapshot)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    snapshot = snapshot,
                    isPlayerOpen = !playableUrl.isNullOrBlank() && _uiState.value.accessTokenPresent,
                    playbackUrl = playableUrl,
                    nowPlayingTitle = nowPlaying.title,
                    nowPlayingSource = nowPlaying.source,
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    lastError = error.message ?: error.javaClass.simpleName,
                )
            }
        }
    }

    fun startDeviceLogin() {
        // Cancelling the previous job and manager poll first keeps only one device login running
        // at a time.
        deviceLoginJob?.cancel()
        authManager.cancelDeviceLogin()
        deviceLoginJob = viewModelScope.launch {
            // The old prompt is cleared so a stale code is not shown while a new one is requested.
            _uiState.value = _uiState.value.copy(isLoading = true, lastError = null, deviceLogin = null)
            runCatching {
                val prompt = authManager.beginDeviceLogin()
                // The prompt is published before polling begins, so the code is on screen and
                // loading is off for the whole wait.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    deviceLogin = prompt,
                )
                // The session that polling returns becomes the runCatching result handed to
                // applySession.
                authManager.awaitDeviceLogin(prompt.pollIntervalSeconds)
            }.onSuccess { session ->
                applySession(session)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    lastError = error.message ?: error.javaClass.simpleName,
                    deviceLogin = null,
                )
            }
        }
    }

    private fun applySession(session: AuthSession) {
        deviceLoginJob?.cancel()
        authManager.cancelDeviceLogin()
        // The repository gets the new token before refreshSnapshot runs at the end, so that fetch
        // uses it. accessTokenPresent is set first, which lets that refresh open the player
        // automatically.
        repository.updateAccessToken(session.accessToken)
        preferences.saveSession(
            DreadTvSession(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                idToken = session.idToken,
            )
        )
        _uiState.value = _uiState.value.copy(
            accessTokenPresent = true,
            authStatus = "Signed in",
            isLoading = false,
            deviceLogin = null,
            lastError = null,
        )
        refreshSnapshot()
    }

    // Picks the channel matching the active source id, then the active source name, then the first channel.
    private fun nowPlayingFrom(snapshot: DreadTvSnapshot): NowPlayingSummary {
        // The id is trimmed and then compared ignoring case, so " abc " matches a channel whose
        // sourceId is "ABC".
        val activeSourceId = snapshot.activeSourceId?.trim()
        if (activeSourceId != null) {
            snapshot.channels.firstOrNull { channel -> channel.sourceId != null && channel.sourceId.equals(activeSourceId, ignoreCase = true) }?.let { channel ->
                return NowPlayingSummary(
                    title = channel.nowPlayingTitle,
                    source = channel.displayName,
                )
            }
        }

        val activeSourceName = snapshot.activeSourceName?.trim()
        // A blank name skips this search and falls through to the first channel.
        if (!activeSourceName.isNullOrBlank()) {
            snapshot.channels.firstOrNull { channel ->
                !channel.displayName.isNullOrBlank() &&
                    channel.displayName.equals(activeSourceName, ignoreCase = true)
            }?.let { channel ->
                return NowPlayingSummary(
                    title = channel.nowPlayingTitle,
                    source = channel.displayName,
                )
            }
        }

        // With no channels, the title is the untrimmed activeSourceName and the source is null.
        val fallback = snapshot.channels.firstOrNull()
        return NowPlayingSummary(
            title = fallback?.nowPlayingTitle ?: snapshot.activeSourceName,
            source = fallback?.displayName,
        )
    }

    override fun onCleared() {
        // The device-login job is cancelled before the auth manager is closed, so polling does not
        // run against a closed manager.
        deviceLoginJob?.cancel()
        authManager.close()
        super.onCleared()
    }
}
