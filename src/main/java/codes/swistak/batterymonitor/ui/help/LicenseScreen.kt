/*
 * Lists the components this build ships with their versions, licences, attribution, project pages
 * and the artifacts each entry covers. The list is prepared off the main thread; until it is ready
 * the loading text shows, and if it cannot be prepared the unavailable text does.
 */
package codes.swistak.batterymonitor.ui.help

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LicenseScreen(onBack: (() -> Unit)? = null) {
    if (onBack != null) BackHandler(onBack = onBack)
    val components by produceState<Result<List<LicenseComponent>>?>(null) {
        value = withContext(Dispatchers.Default) { runCatching { licenseComponents().sortedBy { it.group } } }
    }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val loaded = components
        when {
            loaded == null -> item { LicenseCard(ComposableSingletonsLicenseScreenKt.lambda_minus525947096) }
            loaded.isFailure -> item { LicenseCard(ComposableSingletonsLicenseScreenKt.lambda_1333907813) }
            else -> items(loaded.getOrThrow(), key = { it.id }) { component ->
                LicenseCard {
                    Text(component.name, style = MaterialTheme.typography.titleSmall)
                    LicenseBody("${component.group} · ${component.version}")
                    LicenseBody(component.license)
                    LicenseBody(component.attribution)
                    SelectionContainer {
                        Column {
                            component.sources.forEach { LicenseBody(it) }
                            component.files.forEach { LicenseBody(it) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LicenseCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

@Composable
internal fun LicenseBody(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private const val APACHE_2 = "Apache License 2.0"
private const val AOSP = "Copyright The Android Open Source Project"

/** The libraries on this build's class path, and the stand-ins written for libraries it lacks. */
internal fun licenseComponents(): List<LicenseComponent> {
    fun androidx(id: String, name: String, version: String, artifacts: List<String>) = LicenseComponent(
        id, name, version, "AndroidX", APACHE_2, AOSP,
        listOf("https://developer.android.com/jetpack/androidx", "https://android.googlesource.com/platform/frameworks/support"),
        artifacts,
    )
    return listOf(
        androidx(
            "androidx.compose", "Jetpack Compose", "1.10.0",
            listOf("androidx.compose.runtime", "androidx.compose.ui", "androidx.compose.foundation", "androidx.compose.animation"),
        ),
        androidx("androidx.compose.material3", "Compose Material 3", "1.4.0", listOf("androidx.compose.material3:material3", "androidx.compose.material3.adaptive")),
        androidx("androidx.activity", "Activity", "1.11.0", listOf("androidx.activity:activity", "androidx.activity:activity-compose")),
        androidx("androidx.appcompat", "AppCompat", "1.7.0", listOf("androidx.appcompat:appcompat")),
        androidx("androidx.core", "Core", "1.16.0", listOf("androidx.core:core", "androidx.core:core-ktx")),
        androidx("androidx.fragment", "Fragment", "1.8.9", listOf("androidx.fragment:fragment", "androidx.fragment:fragment-ktx")),
        androidx("androidx.lifecycle", "Lifecycle", "2.9.4", listOf("androidx.lifecycle:lifecycle-runtime", "androidx.lifecycle:lifecycle-viewmodel-compose")),
        androidx("androidx.preference", "Preference", "1.2.1", listOf("androidx.preference:preference")),
        androidx("androidx.navigation", "Navigation", "2.7.7", listOf("androidx.navigation:navigation-compose")),
        androidx("androidx.hilt", "Hilt Navigation Compose", "1.2.0", listOf("androidx.hilt:hilt-navigation-compose")),
        LicenseComponent(
            "com.google.dagger", "Dagger Hilt", "2.49", "Google", APACHE_2, "Copyright The Dagger Authors",
            listOf("https://github.com/google/dagger"), listOf("com.google.dagger:hilt-android", "com.google.dagger:dagger"),
        ),
        LicenseComponent(
            "org.jetbrains.kotlin", "Kotlin standard library", "2.2.21", "Kotlin", APACHE_2,
            "Copyright JetBrains s.r.o. and Kotlin Programming Language contributors",
            listOf("https://kotlinlang.org/", "https://github.com/JetBrains/kotlin"), listOf("org.jetbrains.kotlin:kotlin-stdlib"),
        ),
        LicenseComponent(
            "org.jetbrains.kotlinx.coroutines", "kotlinx.coroutines", "1.10.2", "Kotlin", APACHE_2, "Copyright JetBrains s.r.o. and contributors",
            listOf("https://github.com/Kotlin/kotlinx.coroutines"),
            listOf("org.jetbrains.kotlinx:kotlinx-coroutines-core", "org.jetbrains.kotlinx:kotlinx-coroutines-android"),
        ),
        LicenseComponent(
            "org.jetbrains.kotlinx.serialization", "kotlinx.serialization", "1.7.3", "Kotlin", APACHE_2, "Copyright JetBrains s.r.o. and contributors",
            listOf("https://github.com/Kotlin/kotlinx.serialization"), listOf("org.jetbrains.kotlinx:kotlinx-serialization-core"),
        ),
        LicenseComponent(
            "org.jetbrains.kotlinx.atomicfu", "atomicfu", "0.27.0", "Kotlin", APACHE_2, "Copyright JetBrains s.r.o. and contributors",
            listOf("https://github.com/Kotlin/kotlinx.atomicfu"), listOf("org.jetbrains.kotlinx:atomicfu"),
        ),
        LicenseComponent(
            "com.jakewharton.timber", "Timber", "5.0.1", "Logging", APACHE_2, "Copyright Jake Wharton",
            listOf("https://github.com/JakeWharton/timber"), listOf("com.jakewharton.timber:timber"),
        ),
        LicenseComponent(
            "dev.rikka.shizuku", "Shizuku API", "13.1.5", "Privileged access", "MIT License", "Copyright RikkaApps",
            listOf("https://github.com/RikkaApps/Shizuku-API"),
            listOf("dev.rikka.shizuku:api", "dev.rikka.shizuku:aidl", "dev.rikka.shizuku:shared"),
        ),
        LicenseComponent(
            "stubs.charting", "Chart stand-in", "—", "Stand-ins", "Part of this app",
            "Written for this app in place of the MPAndroidChart library, covering only the calls the app makes",
            emptyList(), listOf("com.github.mikephil.charting"),
        ),
        LicenseComponent(
            "stubs.superuser", "Root shell stand-in", "—", "Stand-ins", "Part of this app",
            "Written for this app in place of the libsu library, covering only the calls the app makes",
            emptyList(), listOf("com.topjohnwu.superuser"),
        ),
    )
}
