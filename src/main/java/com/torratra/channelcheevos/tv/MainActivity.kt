/*
 * Shows a TV screen driven by a view model's UI state. The activity routes remote menu choices and
 * key presses into that view model, and the composables pick what to draw from the current state.
 * DreadTvApp shows the player only when it is open and has a non-blank playback URL; otherwise it
 * shows a device-login challenge with a QR code, or a loading screen with an optional error and
 * retry button. The player composable builds one ExoPlayer per URL and releases it when it is
 * replaced or leaves composition.
 */
package com.torratra.channelcheevos.tv

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows the state-bound screen; the remote's menu signs in, refreshes and signs out, Back closes
 * the player and the centre key opens it.
 */
class MainActivity : ComponentActivity() {
    // The same instance that viewModel() gives the screen, since this activity owns the store.
    private val viewModel: DreadTvViewModel by viewModels()
    /**
     * The launcher is registered as a property initializer, so it exists before the activity
     * starts, which the result API requires. Only the returned Intent, which may be null, is
     * handed to the view model; the result code is ignored.
     */
    private val browserLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.handleLoginResult(it.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from the themedApp lambda, and this call passes it no arguments from
        // the activity.
        setContent(content = ComposableSingletonsMainActivityKt.themedApp)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each string resource id is used both as the item id and as its title, so
        // onOptionsItemSelected can match items against the same R.string constants. All items
        // share order Menu.NONE, so they appear in list order.
        for (title in listOf(R.string.login, R.string.refresh, R.string.sign_out)) {
            menu.add(Menu.NONE, title, Menu.NONE, title)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The browser result returns through the browserLogin callback above, not through this
            // method.
            R.string.login -> browserLogin.launch(viewModel.createLoginIntent())
            R.string.refresh -> viewModel.refreshSnapshot()
            R.string.sign_out -> viewModel.signOut()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The state is read at the moment of the key press, so each key's meaning depends on
        // whether the player is showing right now.
        val playerOpen = viewModel.uiState.value.isPlayerOpen
        when {
            // Back is consumed only while the player is open. With it closed, Back reaches super,
            // which by default finishes the activity. Centre while the player is open also falls
            // through to super.
            keyCode == KeyEvent.KEYCODE_BACK && playerOpen -> viewModel.closePlayer()
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !playerOpen -> viewModel.openPlayer()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }
}

@Composable
fun DreadTvApp(
    uiState: DreadTvUiState,
    onRetryDeviceLogin: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        val playbackUrl = uiState.playbackUrl
        // Both conditions are needed. If the player is open but the URL is null or blank, drawing
        // falls through to the login or loading screen below.
        if (uiState.isPlayerOpen && !playbackUrl.isNullOrBlank()) {
            DreadTvPlayer(
                url = playbackUrl,
                nowPlayingTitle = uiState.nowPlayingTitle,
                nowPlayingSource = uiState.nowPlayingSource,
            )
            // Returning from the Surface lambda keeps the login and loading screens from being
            // drawn under the player.
            return@Surface
        }

        val deviceLogin = uiState.deviceLogin
        // A pending login challenge takes precedence over lastError, so an error is shown only
        // when there is no challenge.
        if (deviceLogin != null) {
            DeviceLoginScreen(challenge = deviceLogin)
        } else {
            LoadingScreen(error = uiState.lastError, onRetry = onRetryDeviceLogin)
        }
    }
}

@Composable
private fun DeviceLoginScreen(challenge: DeviceLoginChallenge) {
    // Keyed on the complete URI, the 520-pixel QR bitmap is rebuilt only when the challenge
    // changes, not on every recomposition.
    val qrBitmap = remember(challenge.verificationUriComplete) {
        createQrCode(challenge.verificationUriComplete)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "DreadTV",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Sign in to DreadTV",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = "QR code for DreadTV sign in",
            )
            Text(
                text = "Scan with your phone, then approve DreadTV.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = challenge.userCode,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                text = "Or visit ${challenge.verificationUri}",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun LoadingScreen(
    error: String?,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "DreadTV",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = error ?: "Preparing DreadTV…",
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            // With a null error, only the "Preparing" text shows and there is no retry button.
            if (error != null) {
                Button(onClick = onRetry) {
                    Text("Try again")
                }
            }
        }
    }
}

@Composable
private fun DreadTvPlayer(
    url: String?,
    nowPlayingTitle: String?,
    nowPlayingSource: String?,
) {
    val context = LocalContext.current
    // Keyed on url, a new URL builds a fresh player. If the URL is null or blank, the player is
    // still prepared and set to play, but it has no media item.
    val player = remember(url) {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                if (!url.isNullOrBlank()) {
                    setMediaItem(MediaItem.fromUri(url))
                }
                prepare()
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
            }
    }

    // Keyed on the player, so when the URL changes the old player's onDispose runs and releases
    // it. Closing the player also removes this composable and releases the player.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center),
            factory = { factoryContext ->
                PlayerView(factoryContext).apply {
                    this.player = player
                    // With the controller hidden, the remote cannot pause or seek through the
                    // view.
                    useController = false
                }
            },
            // The factory runs once; a new url's player reaches the view here.
            update = { playerView -> playerView.player = player },
        )

        // SpaceBetween pins the title to the top edge and the now-playing strip to the bottom edge
        // over the video.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "DreadTV",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.padding(top = 8.dp),
            )
            EpisodeNowPlayingStrip(
                nowPlayingTitle = nowPlayingTitle,
                nowPlayingSource = nowPlayingSource,
            )
        }
    }
}

@Composable
private fun EpisodeNowPlayingStrip(
    nowPlayingTitle: String?,
    nowPlayingSource: String?,
) {
    // Null and blank values both fall back to placeholder text, so the strip always has something
    // to show.
    val title = nowPlayingTitle?.takeIf { it.isNotBlank() } ?: "Episode currently not announced"
    val source = nowPlayingSource?.takeIf { it.isNotBlank() } ?: "Unknown source"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.62f))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Episode Playing",
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFF9DB0CF),
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "From $source",
                style = MaterialTheme.typography.bodyLarge,
                color = Color(0xFFB7C7E8),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Renders the value as a black-on-white QR code bitmap.
private fun createQrCode(value: String): Bitmap {
    // The requested side length is a minimum. The bitmap takes the matrix's actual width and
    // height, so it stays correct if the encoder returns a larger matrix.
    val size = 520
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).also { bitmap ->
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                // One setPixel call is made per module cell, about 270,000 calls for a 520 by 520
                // matrix. A set cell becomes black and an unset cell becomes white.
                bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
    }
}
