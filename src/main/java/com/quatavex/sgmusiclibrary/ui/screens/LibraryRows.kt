package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackRow(track: TrackWithNames, onClick: () -> Unit, onLongClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(track.title) },
        supportingContent = track.artist?.let { { Text(it) } },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CategoryRow(name: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(name) },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

/** Bottom sheet shown on long-press of a track: play it with [pool] as the queue, or add it to the queue. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackActionsSheet(
    track: TrackWithNames,
    pool: List<TrackWithNames>,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        ListItem(headlineContent = { Text(track.title) }, supportingContent = track.artist?.let { { Text(it) } })
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("Play") },
            modifier = Modifier.clickable { onPlayTrack(track, pool); onDismiss() },
            leadingContent = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
        )
        ListItem(
            headlineContent = { Text("Add to queue") },
            modifier = Modifier.clickable { onAddToQueue(listOf(track)); onDismiss() },
            leadingContent = { Icon(Icons.Default.Add, contentDescription = null) },
        )
    }
}
