/*
 * Builds the app's shared navigation frame: a side menu of battery and tools sections, a top bar,
 * and a width-capped content area that callers fill through content. SideNavigationShell chooses a
 * modal drawer or a permanent sheet from the available size and any vertical hinge. startPaneWidth
 * sizes panes so they stay on the start side of a fold. In modal mode, menu picks go through
 * PendingDrawerNavigation, which is built to close the drawer and then call the latest onNavigate;
 * the permanent sheet calls onNavigate directly. Key handlers and a focus effect share the drawer
 * state, several FocusRequesters and two remembered flags, and use them to move keyboard focus
 * between the menu, the navigation button and the title as the drawer opens and closes.
 */
package codes.swistak.batterymonitor.ui.navigation

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PermanentDrawerSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.material3.adaptive.separatingVerticalHingeBounds
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.TooltipIconButton
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme
import kotlinx.coroutines.launch

/**
 * Draws the shell for the section owner, which must appear in SectionRegistry.destinations or the
 * title lookup throws. A non-null backLabel replaces the title, turns the navigation button into a
 * back button that calls onBackClick, and disables drawer swipes. Each change of resetKey reruns
 * pendingNavigation.reset. content receives a fill-size Modifier and is placed in a box capped by
 * section width and pane width.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SideNavigationShell(
    owner: SectionOwner,
    resetKey: Int = 0,
    backLabel: String? = null,
    onNavigate: (SectionOwner) -> Unit,
    onBackClick: () -> Unit = {},
    onSettingsClick: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
    content: @Composable (Modifier) -> Unit
) {
    AppBatteryTheme {
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val menuFocusRequester = remember { FocusRequester() }
        val titleFocusRequester = remember { FocusRequester() }
        val navigationFocusRequester = remember { FocusRequester() }
        val inputModeManager = LocalInputModeManager.current
        // Read on each composition. The focus effect below is keyed on it, so focus moves are
        // redone when the user switches between touch and keyboard.
        val keyboardMode = inputModeManager.inputMode == InputMode.Keyboard
        val view = LocalView.current
        DisposableEffect(view, drawerState, inputModeManager) {
            // Escape reaches this listener only when no composable consumed it. While the drawer
            // is open, both the down and the up event are consumed, but the drawer closes only on
            // the up event. The input mode is forced to Keyboard so the focus effect then moves
            // focus to the navigation button.
            val unhandledKeyListener = ViewCompat.OnUnhandledKeyEventListenerCompat { _, event ->
                if (event.keyCode == KeyEvent.KEYCODE_ESCAPE && drawerState.isOpen) {
                    inputModeManager.requestInputMode(InputMode.Keyboard)
                    if (event.action == KeyEvent.ACTION_UP) {
                        scope.launch { drawerState.close() }
                    }
                    true
                } else {
                    false
                }
            }
            // The listener is removed on dispose or when view, drawerState or inputModeManager
            // change, so only one stays registered at a time.
            ViewCompat.addOnUnhandledKeyEventListener(view, unhandledKeyListener)
            onDispose { ViewCompat.removeOnUnhandledKeyEventListener(view, unhandledKeyListener) }
        }
        // Set to true only when a focus request in the effect below returns false. The next Closed
        // pass then retries placing focus and clears the flag at once.
        val pendingSectionFocus = remember { mutableStateOf(false) }
        // True when the last modal menu pick was a different section from owner. It is read only
        // in a Closed pass with pendingSectionFocus set, where it sends focus to the title instead
        // of the navigation button.
        val sectionChanged = remember { mutableStateOf(false) }
        // pendingNavigation is remembered only against scope and drawerState, so on its own it
        // would keep the first onNavigate. Reading through this state always calls the newest
        // lambda.
        val latestOnNavigate = rememberUpdatedState(onNavigate)
        // Its launch step suspends on drawerState.close(), and its apply step forwards a section
        // owner to onNavigate.
        val pendingNavigation = remember(scope, drawerState) {
            PendingDrawerNavigation(
                coroutineScope = scope,
                launchNavigation = {
                    drawerState.close()
                },
                applyPendingNavigation = { latestOnNavigate.value(it) }
            )
        }
        // Cancels pendingNavigation when the shell leaves composition or when a new instance
        // replaces it.
        DisposableEffect(pendingNavigation) {
            onDispose {
                pendingNavigation.cancel()
            }
        }
        // Runs on first composition and again each time the caller changes resetKey.
        LaunchedEffect(resetKey) { pendingNavigation.reset(drawerState) }
        // Both lists keep SectionRegistry order and map each destination to its route and resolved
        // label.
        val batterySections = SectionRegistry.destinations
            .filter { it.group == SectionGroup.BATTERY }
            .map { destination -> MenuSection(destination.owner.route, stringResource(destination.label)) }
        val toolsSections = SectionRegistry.destinations
            .filter { it.group == SectionGroup.TOOLS }
            .map { destination -> MenuSection(destination.owner.route, stringResource(destination.label)) }
        val title = stringResource(SectionRegistry.destinations.first { it.owner == owner }.label)
        val settingsContentDescription = stringResource(R.string.nav_settings)
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        // Keep hinge-aware pane geometry in the same root-window coordinate space as safeDrawing.
        val safeDrawingStart = with(density) {
            WindowInsets.safeDrawing.getLeft(density, layoutDirection).toDp()
        }
        // Only the first separating vertical hinge is used. Null means there is no such hinge,
        // which is required for the permanent drawer.
        val separatingVerticalHingeBounds = currentWindowAdaptiveInfoV2().windowPosture
            .separatingVerticalHingeBounds
            .firstOrNull()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                // The width threshold grows with font scale. At fontScale 1.3 the box must be at
                // least 1092dp wide; at 1.0, 840dp is enough. Any separating vertical hinge forces
                // the modal drawer.
                val isPermanentDrawer =
                    maxWidth >= 840.dp * density.fontScale &&
                        maxHeight >= 480.dp &&
                        separatingVerticalHingeBounds == null
                // Width of the start pane beside the hinge, or the whole box width when there is
                // no hinge. Example: a 900dp box with a hinge from 440dp to 460dp in LTR gives
                // 440dp.
                val hingeLeaf = separatingVerticalHingeBounds?.let { bounds ->
                    startPaneWidth(
                        windowWidth = maxWidth,
                        edgeStart = with(density) { bounds.left.toDp() } - safeDrawingStart,
                        edgeEnd = with(density) { bounds.right.toDp() } - safeDrawingStart,
                        layoutDirection = layoutDirection
                    )
                } ?: maxWidth
                val modalMenuOpen = !isPermanentDrawer && drawerState.isOpen
                // Back takes priority over menu wording, so a screen with a back label is
                // announced as up even in a wide layout.
                val navigationMenuContentDescription = stringResource(
                    when {
                        backLabel != null -> R.string.nav_up
                        isPermanentDrawer -> R.string.nav_focus_menu
                        else -> R.string.nav_open_menu
                    }
                )

                // Informs pendingNavigation each time the layout switches between modal and
                // permanent, such as on a window resize.
                LaunchedEffect(isPermanentDrawer) {
                    pendingNavigation.updateMode(isPermanentDrawer, drawerState)
                }

                val drawerCurrentValue = drawerState.currentValue
                // Reruns on each settled drawer value and on each input mode change. Open moves
                // focus into the menu only for keyboard users. Closed with a pending retry goes to
                // the title if the pick changed section, otherwise to the navigation button for
                // keyboard users. Any requestFocus returning false sets pendingSectionFocus so the
                // next run retries; touch paths yield true and leave nothing pending.
                LaunchedEffect(drawerCurrentValue, keyboardMode) {
                    val result = when (drawerState.currentValue) {
                        DrawerValue.Open -> {
                            if (keyboardMode) menuFocusRequester.requestFocus() else true
                        }
                        DrawerValue.Closed -> when {
                            pendingSectionFocus.value -> {
                                pendingSectionFocus.value = false
                                if (sectionChanged.value) {
                                    sectionChanged.value = false
                                    titleFocusRequester.requestFocus()
                                } else if (keyboardMode) {
                                    navigationFocusRequester.requestFocus()
                                } else {
                                    true
                                }
                            }
                            keyboardMode -> navigationFocusRequester.requestFocus()
                            else -> true
                        }
                    }
                    if (!result) {
                        pendingSectionFocus.value = true
                    }
                }

                // System back closes the drawer only in modal mode with the drawer open; otherwise
                // back goes to other handlers.
                BackHandler(enabled = modalMenuOpen) {
                    scope.launch { drawerState.close() }
                }


                // Swipe opening is off in permanent mode, where no modal sheet exists, and on
                // back-label screens, where the navigation button means up.
                val drawerGesturesEnabled = !isPermanentDrawer && backLabel == null
                // Preview handlers see gamepad keys before focused children do. Select on key up
                // closes an open drawer, and Start on key down toggles it. Both switch to Keyboard
                // input mode so the focus effect treats the change as a keyboard one, and both
                // consume the event.
                val drawerRootModifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .onPreviewKeyEvent { keyEvent ->
                        when {
                            drawerState.isOpen && keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.ButtonSelect -> {
                                inputModeManager.requestInputMode(InputMode.Keyboard)
                                scope.launch { drawerState.close() }
                                true
                            }
                            keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.ButtonStart -> {
                                inputModeManager.requestInputMode(InputMode.Keyboard)
                                scope.launch {
                                    if (drawerState.isClosed) drawerState.open() else drawerState.close()
                                }
                                true
                            }
                            else -> false
                        }
                    }

                // The drawer host stays composed in permanent mode with empty drawer content, so
                // drawerState and the key handlers keep working across mode switches.
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = drawerGesturesEnabled,
                    modifier = drawerRootModifier,
                    drawerContent = {
                        if (!isPermanentDrawer) {
                            // Width is capped at 360dp and at the start pane, so the sheet never
                            // crosses a hinge.
                            ModalDrawerSheet(
                                modifier = Modifier
                                    .widthIn(max = minOf(360.dp, hingeLeaf))
                                    .focusProperties {
                                        // While the sheet is closed, focus cannot enter it. While
                                        // it is open, keyboard entry goes to the menu's requested
                                        // item, and onExit cancels any attempt to leave, trapping
                                        // focus until the drawer closes. A closed sheet is also
                                        // hidden from accessibility services.
                                        onEnter = {
                                            if (!drawerState.isOpen) cancelFocusChange() else if (keyboardMode) {
                                                menuFocusRequester.requestFocus()
                                            }
                                        }
                                        onExit = { if (drawerState.isOpen) cancelFocusChange() }
                                    }
                                    .focusGroup()
                                    .semantics { if (!drawerState.isOpen) hideFromAccessibility() }
                                    .fillMaxHeight(),
                                drawerShape = RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp),
                                windowInsets = WindowInsets(0, 0, 0, 0)
                            ) {
                                // A pick first records whether it differs from the current owner,
                                // then hands the owner to pendingNavigation. The focus effect
                                // later uses that record to choose between the title and the
                                // navigation button.
                                SideMenuContent(
                                    appContentDescription = stringResource(R.string.app_full_name),
                                    closeNavigationContentDescription = stringResource(R.string.nav_close_menu),
                                    batteryGroupContentDescription = stringResource(R.string.nav_battery_group),
                                    toolsGroupContentDescription = stringResource(R.string.nav_tools_group),
                                    batteryDestinations = batterySections,
                                    toolsDestinations = toolsSections,
                                    selectedRoute = owner.route,
                                    onDestinationSelected = { route ->
                                        val selected = SectionRegistry.owner(route)
                                        sectionChanged.value = selected != owner
                                        pendingNavigation.select(selected)
                                    },
                                    onClose = {
                                        scope.launch { drawerState.close() }
                                    },
                                    focusRequester = menuFocusRequester
                                )
                            }
                        }
                    }
                ) {
                    // While the modal menu is open, the main area refuses focus entry and is
                    // hidden from accessibility, so keyboard and screen-reader users stay in the
                    // drawer.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .focusProperties { onEnter = { if (modalMenuOpen) cancelFocusChange() } }
                            .focusGroup()
                            .semantics { if (modalMenuOpen) hideFromAccessibility() },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        if (isPermanentDrawer) {
                            // Permanent mode shows a fixed 280dp sheet beside the content, with
                            // rectangular corners since it is not an overlay.
                            PermanentDrawerSheet(
                                modifier = Modifier
                                    .width(280.dp)
                                    .fillMaxHeight(),
                                drawerShape = RectangleShape,
                                drawerContainerColor = MaterialTheme.colorScheme.surface,
                                windowInsets = WindowInsets(0, 0, 0, 0)
                            ) {
                                // Picks call onNavigate at once because there is no drawer to
                                // close first. Close only returns keyboard focus to the navigation
                                // button.
                                SideMenuContent(
                                    appContentDescription = stringResource(R.string.app_full_name),
                                    closeNavigationContentDescription = stringResource(R.string.nav_close_menu),
                                    batteryGroupContentDescription = stringResource(R.string.nav_battery_group),
                                    toolsGroupContentDescription = stringResource(R.string.nav_tools_group),
                                    batteryDestinations = batterySections,
                                    toolsDestinations = toolsSections,
                                    selectedRoute = owner.route,
                                    onDestinationSelected = { route ->
                                        onNavigate(SectionRegistry.owner(route))
                                    },
                                    onClose = {
                                        if (keyboardMode) navigationFocusRequester.requestFocus()
                                    },
                                    compact = false,
                                    focusRequester = menuFocusRequester
                                )
                            }
                            // One-dp divider between the permanent sheet and the content.
                            Spacer(
                                modifier = Modifier
                                    .width(1.dp)
                                    .fillMaxHeight()
                                    .background(MaterialTheme.colorScheme.outlineVariant)
                            )
                        }

                        // With a hinge, the content column is exactly the start pane width and the
                        // area past the hinge stays empty. Otherwise the column takes all width
                        // left in the row.
                        val contentModifier = when {
                            separatingVerticalHingeBounds != null -> Modifier.width(hingeLeaf)
                            else -> Modifier.weight(1f)
                        }
                        Column(
                            modifier = contentModifier.fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The title is focusable so the focus effect has a target after a
                            // section change. The navigation button carries its label through
                            // semantics, so its icon passes a null description to avoid a second
                            // announcement.
                            TopAppBar(
                                title = {
                                    Text(
                                        text = backLabel ?: title,
                                        modifier = Modifier
                                            .focusRequester(titleFocusRequester)
                                            .focusable()
                                    )
                                },
                                navigationIcon = {
                                    TooltipIconButton(
                                        tooltip = navigationMenuContentDescription,
                                        onClick = {
                                            when {
                                                backLabel != null -> onBackClick()
                                                // In permanent mode the menu is already visible, so
                                                // the button only moves keyboard focus into it and
                                                // does nothing for touch.
                                                isPermanentDrawer -> if (keyboardMode) menuFocusRequester.requestFocus()
                                                else -> scope.launch { drawerState.open() }
                                            }
                                        },
                                        modifier = Modifier
                                            .focusRequester(navigationFocusRequester)
                                            .semantics { contentDescription = navigationMenuContentDescription },
                                        icon = {
                                            Icon(
                                                painter = painterResource(
                                                    if (backLabel == null) R.drawable.ui_menu else R.drawable.ui_back
                                                ),
                                                contentDescription = null,
                                                modifier = Modifier.size(24.dp)
                                            )
                                        }
                                    )
                                },
                                actions = {
                                    if (onSettingsClick != null) {
                                        // Shown only when onSettingsClick is given. Caller actions
                                        // follow it in the same bar.
                                        TooltipIconButton(
                                            tooltip = settingsContentDescription,
                                            onClick = onSettingsClick,
                                            icon = {
                                                Icon(
                                                    painter = painterResource(R.drawable.ui_settings),
                                                    contentDescription = settingsContentDescription,
                                                    modifier = Modifier.size(24.dp)
                                                )
                                            }
                                        )
                                    }
                                    actions()
                                },
                                windowInsets = WindowInsets(0, 0, 0, 0),
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = MaterialTheme.colorScheme.background
                                )
                            )
                            // CURRENT and HISTORY get 1120dp and other sections 600dp, and the cap
                            // is further limited by hingeLeaf. Example: a 700dp box with no hinge
                            // centers a 600dp section with 50dp free on each side.
                            val maximumContentWidth = when (owner) {
                                SectionOwner.CURRENT -> 1_120.dp
                                SectionOwner.HISTORY -> 1_120.dp
                                else -> 600.dp
                            }
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = androidx.compose.ui.Alignment.TopCenter
                            ) {
                                Box(
                                    modifier = Modifier
                                        .widthIn(max = minOf(maximumContentWidth, hingeLeaf))
                                        .fillMaxSize(),
                                    contentAlignment = androidx.compose.ui.Alignment.TopStart
                                ) {
                                    content(Modifier.fillMaxSize())
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the width of the pane on the reading-start side of a hinge whose edges are given in box
 * coordinates. In LTR this is the distance to the hinge's left edge. In RTL the start side is on
 * the right, so it is the width minus the right edge. Example: width 900dp with edges 440dp and
 * 470dp gives 440dp in LTR and 430dp in RTL. Clamping to 0..windowWidth turns a hinge reported
 * outside the box into 0dp or the full width.
 */
internal fun startPaneWidth(
    windowWidth: Dp,
    edgeStart: Dp,
    edgeEnd: Dp,
    layoutDirection: LayoutDirection
): Dp {
    val boundaryEnd = if (layoutDirection == LayoutDirection.Rtl) {
        windowWidth - edgeEnd
    } else {
        edgeStart
    }
    return boundaryEnd.coerceIn(0.dp, windowWidth)
}
