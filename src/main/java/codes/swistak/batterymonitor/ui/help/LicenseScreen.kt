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

/**
 * The list is produced once while the screen stays in composition. It then drives one of three
 * contents: a placeholder card, an error card, or one card per component.
 */
@Composable
fun LicenseScreen(onBack: (() -> Unit)? = null) {
    // The back handler is registered only when a callback is given. With null, the back press
    // reaches whatever handler or activity behaviour lies outside this screen.
    if (onBack != null) BackHandler(onBack = onBack)
    // produceState has no keys, so its producer runs once per entry into composition and is
    // cancelled when the screen leaves. The value has three states: null while preparing, a failed
    // Result, or the sorted list.
    val components by produceState<Result<List<LicenseComponent>>?>(null) {
        // runCatching turns an exception from building or sorting into a failed Result, so the
        // screen shows the unavailable card rather than crashing. sortedBy is stable, so entries
        // keep their listed order within a group. Groups follow string order, for example
        // "AndroidX" before "Annotations" because 'd' sorts before 'n'.
        value = withContext(Dispatchers.Default) { runCatching { licenseComponents().sortedBy { it.group } } }
    }
    // The whole list gets 20dp of padding around it and 12dp between cards.
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Copied from the delegated state into a local so the when below can smart-cast it and
        // reads one value for the whole pass.
        val loaded = components
        // The branch order matters. The null and isFailure checks come first, so getOrThrow below
        // is only reached on success and cannot throw.
        when {
            // Nothing has arrived yet, so a single card with fixed content fills the list.
            loaded == null -> item { LicenseCard(ComposableSingletonsLicenseScreenKt.lambda_minus525947096) }
            // Preparation failed; the exception is dropped and only a fixed card is shown.
            loaded.isFailure -> item { LicenseCard(ComposableSingletonsLicenseScreenKt.lambda_1333907813) }
            else -> items(loaded.getOrThrow(), key = { it.id }) { component ->
                LicenseCard {
                    // Only the name uses the title style; every other line goes through
                    // LicenseBody.
                    Text(component.name, style = MaterialTheme.typography.titleSmall)
                    // The group and version are joined with a middle dot, for example "AndroidX ·
                    // 1.10.0".
                    LicenseBody("${component.group} · ${component.version}")
                    LicenseBody(component.license)
                    LicenseBody(component.attribution)
                    // Only the project pages and artifact names are selectable, so they can be
                    // copied. The name, licence and attribution lines above stay outside the
                    // selection area.
                    SelectionContainer {
                        // Stacks the source and artifact lines vertically inside the single
                        // selection area.
                        Column {
                            // Sources come before artifacts. An empty list adds no line, so an
                            // entry without project pages shows only its artifacts.
                            component.sources.forEach { LicenseBody(it) }
                            component.files.forEach { LicenseBody(it) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width outlined card on the surface colour with a 1dp outlineVariant border. Callers pass
 * content written against ColumnScope.
 */
@Composable
private fun LicenseCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Passing content straight through as the Column's content gives callers its ColumnScope.
        // The 16dp padding and 4dp spacing apply to every card.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

@Composable
internal fun LicenseBody(text: String) {
    // Body lines use bodyMedium in onSurfaceVariant, which sets them apart from the titleSmall
    // name of each card.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The licence text shared by every androidx entry and most others; entries under another licence
 * pass their own text.
 */
private const val APACHE_2 = "Apache License 2.0"
/**
 * The attribution every entry built by the androidx helper carries.
 */
private const val AOSP = "Copyright The Android Open Source Project"

/** The libraries on this build's class path, and the stand-ins written for libraries it lacks. */
internal fun licenseComponents(): List<LicenseComponent> {
    // Fills in the group "AndroidX", the shared licence and attribution, and the same two project
    // pages. Only the id, name, version and artifact list differ between these entries.
    fun androidx(id: String, name: String, version: String, artifacts: List<String>) = LicenseComponent(
        id, name, version, "AndroidX", APACHE_2, AOSP,
        listOf("https://developer.android.com/jetpack/androidx", "https://android.googlesource.com/platform/frameworks/support"),
        artifacts,
    )
    // Each id must be unique, because LazyColumn uses it as the item key and a repeated key throws
    // at runtime. The listed order only matters inside a group, since the screen sorts by group.
    return listOf(
        androidx(
            "androidx.compose", "Jetpack Compose", "1.10.0",
            listOf("androidx.compose.runtime", "androidx.compose.ui", "androidx.compose.foundation", "androidx.compose.animation"),
        ),
        androidx("androidx.compose.material", "Compose Material ripple", "1.10.0", listOf("androidx.compose.material:material-ripple")),
        androidx("androidx.compose.material.icons", "Compose Material icons", "1.7.8", listOf("androidx.compose.material:material-icons-core")),
        androidx("androidx.compose.material3", "Compose Material 3", "1.4.0", listOf("androidx.compose.material3:material3")),
        androidx("androidx.compose.material3.adaptive", "Compose Material 3 adaptive", "1.3.0", listOf("androidx.compose.material3.adaptive:adaptive")),
        androidx("androidx.activity", "Activity", "1.11.0", listOf("androidx.activity:activity", "androidx.activity:activity-compose", "androidx.activity:activity-ktx")),
        androidx("androidx.appcompat", "AppCompat", "1.7.0", listOf("androidx.appcompat:appcompat", "androidx.appcompat:appcompat-resources")),
        androidx("androidx.core", "Core", "1.16.0", listOf("androidx.core:core", "androidx.core:core-ktx")),
        androidx("androidx.core.viewtree", "Core view tree", "1.0.0", listOf("androidx.core:core-viewtree")),
        androidx("androidx.fragment", "Fragment", "1.8.9", listOf("androidx.fragment:fragment", "androidx.fragment:fragment-ktx")),
        androidx("androidx.lifecycle", "Lifecycle", "2.9.4", listOf("androidx.lifecycle")),
        androidx("androidx.preference", "Preference", "1.2.1", listOf("androidx.preference:preference")),
        androidx("androidx.navigation", "Navigation", "2.7.7", listOf("androidx.navigation")),
        androidx("androidx.hilt", "Hilt Navigation Compose", "1.2.0", listOf("androidx.hilt:hilt-navigation", "androidx.hilt:hilt-navigation-compose")),
        androidx("androidx.annotation", "Annotation", "1.9.1", listOf("androidx.annotation:annotation")),
        androidx("androidx.annotation.experimental", "Annotation experimental", "1.5.1", listOf("androidx.annotation:annotation-experimental")),
        androidx("androidx.arch.core", "Arch core", "2.2.0", listOf("androidx.arch.core:core-common", "androidx.arch.core:core-runtime")),
        androidx("androidx.asynclayoutinflater", "Async layout inflater", "1.0.0", listOf("androidx.asynclayoutinflater:asynclayoutinflater")),
        androidx("androidx.autofill", "Autofill", "1.0.0", listOf("androidx.autofill:autofill")),
        androidx("androidx.collection", "Collection", "1.5.0", listOf("androidx.collection:collection", "androidx.collection:collection-ktx")),
        androidx("androidx.concurrent", "Concurrent futures", "1.1.0", listOf("androidx.concurrent:concurrent-futures")),
        androidx("androidx.coordinatorlayout", "Coordinator layout", "1.0.0", listOf("androidx.coordinatorlayout:coordinatorlayout")),
        androidx("androidx.cursoradapter", "Cursor adapter", "1.0.0", listOf("androidx.cursoradapter:cursoradapter")),
        androidx("androidx.customview", "Custom view", "1.1.0", listOf("androidx.customview:customview")),
        androidx("androidx.customview.poolingcontainer", "Custom view pooling container", "1.0.0", listOf("androidx.customview:customview-poolingcontainer")),
        androidx("androidx.documentfile", "Document file", "1.0.0", listOf("androidx.documentfile:documentfile")),
        androidx("androidx.drawerlayout", "Drawer layout", "1.0.0", listOf("androidx.drawerlayout:drawerlayout")),
        androidx("androidx.dynamicanimation", "Dynamic animation", "1.0.0", listOf("androidx.dynamicanimation:dynamicanimation")),
        androidx("androidx.emoji2", "Emoji2", "1.4.0", listOf("androidx.emoji2:emoji2")),
        androidx("androidx.emoji2.viewshelper", "Emoji2 views helper", "1.2.0", listOf("androidx.emoji2:emoji2-views-helper")),
        androidx("androidx.graphics", "Graphics path", "1.0.1", listOf("androidx.graphics:graphics-path")),
        androidx("androidx.interpolator", "Interpolator", "1.0.0", listOf("androidx.interpolator:interpolator")),
        androidx("androidx.legacy", "Legacy support", "1.0.0", listOf("androidx.legacy:legacy-support-core-ui", "androidx.legacy:legacy-support-core-utils")),
        androidx("androidx.loader", "Loader", "1.0.0", listOf("androidx.loader:loader")),
        androidx("androidx.localbroadcastmanager", "Local broadcast manager", "1.0.0", listOf("androidx.localbroadcastmanager:localbroadcastmanager")),
        androidx("androidx.print", "Print", "1.0.0", listOf("androidx.print:print")),
        androidx("androidx.profileinstaller", "Profile installer", "1.4.0", listOf("androidx.profileinstaller:profileinstaller")),
        androidx("androidx.recyclerview", "RecyclerView", "1.0.0", listOf("androidx.recyclerview:recyclerview")),
        androidx("androidx.resourceinspection", "Resource inspection annotation", "1.0.1", listOf("androidx.resourceinspection:resourceinspection-annotation")),
        androidx("androidx.savedstate", "Saved state", "1.3.2", listOf("androidx.savedstate:savedstate", "androidx.savedstate:savedstate-compose", "androidx.savedstate:savedstate-ktx")),
        androidx("androidx.slidingpanelayout", "Sliding pane layout", "1.2.0", listOf("androidx.slidingpanelayout:slidingpanelayout")),
        androidx("androidx.startup", "App Startup", "1.1.1", listOf("androidx.startup:startup-runtime")),
        androidx("androidx.swiperefreshlayout", "Swipe refresh layout", "1.0.0", listOf("androidx.swiperefreshlayout:swiperefreshlayout")),
        androidx("androidx.tracing", "Tracing", "1.2.0", listOf("androidx.tracing:tracing")),
        androidx("androidx.transition", "Transition", "1.6.0", listOf("androidx.transition:transition")),
        androidx("androidx.vectordrawable", "Vector drawable", "1.1.0", listOf("androidx.vectordrawable:vectordrawable", "androidx.vectordrawable:vectordrawable-animated")),
        androidx("androidx.versionedparcelable", "Versioned parcelable", "1.1.1", listOf("androidx.versionedparcelable:versionedparcelable")),
        androidx("androidx.viewpager", "ViewPager", "1.0.0", listOf("androidx.viewpager:viewpager")),
        androidx("androidx.window", "WindowManager", "1.5.0", listOf("androidx.window:window", "androidx.window:window-core")),
        LicenseComponent(
            "com.google.dagger", "Dagger Hilt", "2.49", "Google", APACHE_2, "Copyright The Dagger Authors",
            listOf("https://github.com/google/dagger"), listOf("com.google.dagger:hilt-android", "com.google.dagger:hilt-core", "com.google.dagger:dagger"),
        ),
        LicenseComponent(
            "com.google.guava.listenablefuture", "Guava ListenableFuture", "1.0", "Google", APACHE_2, "Copyright The Guava Authors",
            listOf("https://github.com/google/guava"), listOf("com.google.guava:listenablefuture"),
        ),
        LicenseComponent(
            "com.google.code.findbugs", "JSR 305 annotations", "3.0.2", "Annotations", APACHE_2, "Copyright the FindBugs JSR305 authors",
            listOf("https://github.com/findbugsproject/findbugs"), listOf("com.google.code.findbugs:jsr305"),
        ),
        LicenseComponent(
            "javax.inject", "javax.inject", "1", "Annotations", APACHE_2, "Copyright The JSR-330 Expert Group",
            listOf("https://github.com/javax-inject/javax-inject"), listOf("javax.inject:javax.inject"),
        ),
        LicenseComponent(
            "org.jetbrains.annotations", "JetBrains Java annotations", "23.0.0", "Annotations", APACHE_2, "Copyright JetBrains s.r.o.",
            listOf("https://github.com/JetBrains/java-annotations"), listOf("org.jetbrains:annotations"),
        ),
        LicenseComponent(
            "org.jspecify", "JSpecify", "1.0.0", "Annotations", APACHE_2, "Copyright The JSpecify Authors",
            listOf("https://jspecify.dev/"), listOf("org.jspecify:jspecify"),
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
