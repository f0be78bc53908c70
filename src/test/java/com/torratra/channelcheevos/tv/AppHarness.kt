package com.torratra.channelcheevos.tv

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.DreadTvStub
import stubs.KeycloakStub

/** Points the app at the stand-ins by its own settings, then launches MainActivity. */
fun launchApp(keycloak: KeycloakStub, dreadTv: DreadTvStub, clientId: String = CLIENT_ID): ActivityController<MainActivity> {
    // Lifecycle keeps the first Application it is given in a static factory; each Robolectric
    // test has a new one, whose preferences the view model must read.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    DreadTvPreferences(RuntimeEnvironment.getApplication())
        .saveSettings(DreadTvSettings(dreadTv.baseUrl, keycloak.issuer, clientId, BuildConfig.KEYCLOAK_REDIRECT_SCHEME))
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

const val CLIENT_ID = "dreadtv-tv"

fun jsonOf(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (key, value) -> key to JsonPrimitive(value) })

val MainActivity.viewModel: DreadTvViewModel get() = ViewModelProvider(this)[DreadTvViewModel::class.java]

val MainActivity.state: DreadTvUiState get() = viewModel.uiState.value

private fun MainActivity.semanticsNodes(): List<SemanticsNode> {
    val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    fun SemanticsNode.withChildren(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withChildren() }
    return (composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode.withChildren()
}

/** The text and content descriptions on screen, in order. */
fun MainActivity.screenTexts(): List<String> = semanticsNodes().flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

fun MainActivity.click(label: String) {
    val button = semanticsNodes().first { node ->
        SemanticsActions.OnClick in node.config &&
            node.children.any { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    }
    button.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Runs the main looper, where the view model's results land, until the condition holds. */
fun waitUntil(seconds: Long = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out after $seconds s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
