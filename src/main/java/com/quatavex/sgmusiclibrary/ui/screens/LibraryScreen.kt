/*
 * Builds the music library screen: it collects tracks and the artist, album, genre and year name
 * lists from the view model and shows them under five tabs with one shared search box. Tapping a
 * category name sets drillDown to a (tab index, name) pair, and an effect keyed on it collects
 * that category's tracks into drillDownTracks. While drillDown is set, the list, top bar and Back
 * key all work on those tracks instead of the tabs. Long-presses store a track or category in
 * state, which opens a bottom sheet until its dismiss callback clears that state again. The
 * overflow menu forwards add-file, add-folder and device requests to the caller, or opens the
 * watched-folders dialog.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/**
 * Positions matter: 0 is the flat song list, and 1 to 4 are the indices that the drill-down, sheet
 * and category code map to artists, albums, genres and years.
 */
private val TABS = listOf("All", "Artists", "Albums", "Genre", "Year")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRemoteDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each list comes from a view-model flow; collection pauses while the lifecycle is below
    // STARTED and resumes with the latest value.
    val tracks by viewModel.tracks.collectAsStateWithLifecycle()
    val artists by viewModel.artists.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val genres by viewModel.genres.collectAsStateWithLifecycle()
    val years by viewModel.years.collectAsStateWithLifecycle()

    // Index into TABS; it stays at 0 to 4 because only Tab clicks change it.
    var selectedTab by remember { mutableStateOf(0) }
    // Pair of (tab index, category name) for the open category; null means the top-level tab view.
    var drillDown by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Filled only by the effect below, which replaces it on each emission for the current
    // drillDown.
    var drillDownTracks by remember { mutableStateOf<List<TrackWithNames>>(emptyList()) }

    // Search query - shared across all tabs
    var query by remember { mutableStateOf("") }

    // Long-press state - null means no sheet is showing
    var longPressTrack by remember { mutableStateOf<Pair<TrackWithNames, List<TrackWithNames>>?>(null) }
    // Same (tab index, name) shape as drillDown, passed to CategoryActionsSheet.
    var longPressCategory by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Controls the overflow DropdownMenu in the top bar.
    var showMenu by remember { mutableStateOf(false) }
    // Controls WatchedFoldersDialog, which resets it to false through onDismiss.
    var showFolderDialog by remember { mutableStateOf(false) }

    // Back handling for drill-down
    BackHandler(enabled = drillDown != null) { drillDown = null }

    // Clear search when switching tabs or entering/leaving drill-down
    LaunchedEffect(selectedTab, drillDown) {
        // Also runs on first composition, and fires when Back or the arrow clears drillDown.
        query = ""
    }

    // Resolve drill-down tracks whenever drillDown changes
    LaunchedEffect(drillDown) {
        // A null drillDown empties the list and ends the effect without collecting anything.
        val (tabIndex, name) = drillDown ?: run {
            drillDownTracks = emptyList()
            return@LaunchedEffect
        }
        // collect suspends for as long as drillDown keeps this value, so later emissions keep
        // updating drillDownTracks; a new drillDown value cancels it and starts the effect again.
        // Any index outside 1 to 4 collects nothing.
        when (tabIndex) {
            1 -> viewModel.tracksForArtist(name).collect { drillDownTracks = it }
            2 -> viewModel.tracksForAlbum(name).collect { drillDownTracks = it }
            3 -> viewModel.tracksForGenre(name).collect { drillDownTracks = it }
            4 -> viewModel.tracksForYear(name).collect { drillDownTracks = it }
        }
    }

    // The dialog is composed only while the flag is set, so its folder flow is collected only
    // then.
    if (showFolderDialog) {
        WatchedFoldersDialog(
            viewModel = viewModel,
            onAddFolder = onAddFolder,
            onDismiss = { showFolderDialog = false },
        )
    }

    // Long-press bottom sheet for tracks
    longPressTrack?.let { (track, contextList) ->
        TrackActionsSheet(
            track = track,
            pool = contextList,
            onPlayTrack = onPlayTrack,
            onAddToQueue = onAddToQueue,
            onDismiss = { longPressTrack = null },
        )
    }

    // Long-press bottom sheet for category cards (Artists / Albums / Genre / Year tabs)
    longPressCategory?.let { (tabIdx, categoryName) ->
        CategoryActionsSheet(
            tabIndex = tabIdx,
            name = categoryName,
            model = viewModel,
            onPlayAll = { tracks -> if (tracks.isNotEmpty()) onPlayTrack(tracks.first(), tracks) },
            onAddAll = onAddToQueue,
            onDismiss = { longPressCategory = null },
        )
    }

    // The top bar depends on drillDown: a back bar titled with the category name, or the menu bar
    // with tabs.
    Scaffold(
        modifier = modifier,
        topBar = {
            if (drillDown != null) {
                TopAppBar(
                    title = {
                        Text(
                            text = when (drillDown!!.first) {
                                // drillDown is set only from the category tabs, so its first value
                                // is 1 to 4; any other index gives an empty title.
                                1, 2, 3, 4 -> drillDown!!.second
                                else -> ""
                            }
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { drillDown = null }) {
                            // Icons.Default.ArrowBack is marked deprecated in the icons library,
                            // and this suppresses that warning.
                            @Suppress("DEPRECATION")
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                        }
                    },
                )
            } else {
                // Stacks the menu bar and the tab row so both appear in the Scaffold's single
                // topBar slot.
                Column {
                    TopAppBar(
                        title = {},
                        actions = {
                            Box {
                                IconButton(onClick = { showMenu = true }) {
                                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                                }
                                // Each item closes the menu first, then runs its action.
                                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                    DropdownMenuItem(
                                        text = { Text("Add files") },
                                        onClick = { showMenu = false; onAddFiles() },
                                        leadingIcon = { Icon(Icons.Default.AudioFile, contentDescription = null) },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Add folder") },
                                        onClick = { showMenu = false; onAddFolder() },
                                        leadingIcon = { Icon(Icons.Default.FolderOpen, contentDescription = null) },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Manage watched folders") },
                                        onClick = { showMenu = false; showFolderDialog = true },
                                        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Devices on network") },
                                        onClick = { showMenu = false; onRemoteDevices() },
                                        leadingIcon = { Icon(Icons.Default.Cast, contentDescription = null) },
                                    )
                                }
                            }
                        },
                    )
                    // Tabs below the top bar
                    ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 0.dp) {
                        // Switching tabs also leaves any open category.
                        TABS.forEachIndexed { index, title ->
                            Tab(
                                selected = selectedTab == index,
                                onClick = {
                                    selectedTab = index
                                    drillDown = null
                                },
                                text = { Text(title) },
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Search bar
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                placeholder = {
                    Text(
                        when {
                            // Example: with no drill-down and selectedTab 2, the else branch shows
                            // "Search albums".
                            drillDown != null -> "Search tracks"
                            selectedTab == 0 -> "Search songs"
                            else -> "Search ${TABS[selectedTab].lowercase()}"
                        }
                    )
                },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing the query shows the unfiltered list again, because a blank
                        // query skips filtering.
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear")
                        }
                    }
                },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
            )

            // Branch order matters: an open category takes priority over the selected tab.
            when {
                drillDown != null -> {
                    // Matches the query anywhere in the title, artist or album, ignoring case; a
                    // null artist or album counts as no match. Example: "beat" matches a track
                    // whose artist is "The Beatles". A query of only spaces counts as blank.
                    val list = if (query.isBlank()) drillDownTracks
                        else drillDownTracks.filter {
                            it.title.contains(query, ignoreCase = true) ||
                            it.artist?.contains(query, ignoreCase = true) == true ||
                            it.album?.contains(query, ignoreCase = true) == true
                        }
                    // Tells an empty category apart from a search that filtered every track out.
                    if (list.isEmpty()) {
                        Text(
                            if (drillDownTracks.isEmpty()) "No tracks." else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Track ids are the lazy keys, so each id must be unique within the
                            // list.
                            items(list, key = { it.id }) { t ->
                                TrackRow(
                                    track = t,
                                    onClick = { onPlayTrack(t, list) },
                                    onLongClick = { longPressTrack = t to list },
                                )
                            }
                        }
                    }
                }
                // Same filter as the drill-down branch, applied to the whole library.
                selectedTab == 0 -> {
                    val list = if (query.isBlank()) tracks
                        else tracks.filter {
                            it.title.contains(query, ignoreCase = true) ||
                            it.artist?.contains(query, ignoreCase = true) == true ||
                            it.album?.contains(query, ignoreCase = true) == true
                        }
                    // The hint text appears only when the library itself is empty.
                    if (list.isEmpty()) {
                        Text(
                            if (tracks.isEmpty()) "No tracks yet — use the ⋮ menu to add files or a folder to scan." else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        // Both tap and long-press pass the filtered list as context, so playback
                        // and the sheet see only the visible tracks.
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(list, key = { it.id }) { t ->
                                TrackRow(
                                    track = t,
                                    onClick = { onPlayTrack(t, list) },
                                    onLongClick = { longPressTrack = t to list },
                                )
                            }
                        }
                    }
                }
                else -> {
                    // Here selectedTab is 1 to 4, so else covers only the year tab.
                    val categories = when (selectedTab) {
                        1 -> artists
                        2 -> albums
                        3 -> genres
                        else -> years
                    }
                    // Category names are filtered by case-insensitive substring. Example: "roc"
                    // keeps "Rock" and "Progressive Rock".
                    val filtered = if (query.isBlank()) categories else categories.filter { it.contains(query, ignoreCase = true) }
                    if (filtered.isEmpty()) {
                        Text(
                            if (categories.isEmpty()) "No tracks yet — use the ⋮ menu to add files or a folder to scan." else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                    } else {
                        // Names double as lazy keys, so each list must hold each name once.
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // A tap opens the category; a long-press opens its actions sheet. Both
                            // record the current tab index with the name.
                            items(filtered, key = { it }) { name ->
                                CategoryRow(
                                    name = name,
                                    onClick = { drillDown = selectedTab to name },
                                    onLongClick = { longPressCategory = selectedTab to name },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bottom sheet shown on long-press of a category card (Artist / Album / Genre / Year).
 * Shows a spinner while the category's tracks load, then the track count with
 * actions to play them all or add them all to the queue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryActionsSheet(
    tabIndex: Int,
    name: String,
    model: LibraryViewModel,
    onPlayAll: (List<TrackWithNames>) -> Unit,
    onAddAll: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    // null = still loading; non-null = ready
    var tracks by remember { mutableStateOf<List<TrackWithNames>?>(null) }

    // Collects for as long as the sheet is shown, so the count follows changes in the library;
    // leaving composition cancels the collection.
    LaunchedEffect(tabIndex, name) {
        when (tabIndex) {
            1 -> model.tracksForArtist(name).collect { tracks = it }
            2 -> model.tracksForAlbum(name).collect { tracks = it }
            3 -> model.tracksForGenre(name).collect { tracks = it }
            4 -> model.tracksForYear(name).collect { tracks = it }
        }
    }

    // skipPartiallyExpanded makes the sheet open fully expanded.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        ListItem(headlineContent = { Text(name) })
        HorizontalDivider()
        // Copying the delegated state into a local allows the null smart cast and gives both
        // actions the same list.
        val ready = tracks
        if (ready == null) {
            Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Example: 1 gives "1 track", while 0 or 12 give "0 tracks" and "12 tracks".
            val count = "${ready.size} track${if (ready.size == 1) "" else "s"}"
            // Disabled for an empty list; when enabled, it runs the action before dismissing the
            // sheet.
            ListItem(
                headlineContent = { Text("Play all") },
                modifier = Modifier.clickable(enabled = ready.isNotEmpty()) { onPlayAll(ready); onDismiss() },
                supportingContent = { Text(count) },
                leadingContent = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
            )
            // Follows the same empty-list rule as Play all.
            ListItem(
                headlineContent = { Text("Add all to queue") },
                modifier = Modifier.clickable(enabled = ready.isNotEmpty()) { onAddAll(ready); onDismiss() },
                supportingContent = { Text(count) },
                leadingContent = { Icon(Icons.Default.Add, contentDescription = null) },
            )
        }
    }
}

/**
 * Shows the watched folders collected from the view model, with a remove button on each row.
 * Removal goes straight to the view model, and the dialog re-renders when the flow emits the new
 * list.
 */
@Composable
private fun WatchedFoldersDialog(
    viewModel: LibraryViewModel,
    onAddFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    val folders by viewModel.watchedFolders.collectAsStateWithLifecycle()
    // The confirm button closes the dialog before calling onAddFolder.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Watched folders") },
        text = {
            Column {
                // With an empty list, the forEach below draws nothing, so this line is the only
                // content.
                if (folders.isEmpty()) Text("No folders yet.")
                folders.forEach { folder ->
                    WatchedFolderRow(folder, onRemove = { viewModel.removeWatchedFolder(folder) })
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onAddFolder() }) { Text("Add folder") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/**
 * One folder row: its display name, and a delete button that calls onRemove.
 */
@Composable
private fun WatchedFolderRow(folder: WatchedFolderEntity, onRemove: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the name take the free width, which keeps the delete button at the row's
        // end.
        Text(folder.displayName, modifier = Modifier.weight(1f))
        IconButton(onClick = onRemove) {
            Icon(Icons.Default.Delete, contentDescription = "Remove")
        }
    }
}
