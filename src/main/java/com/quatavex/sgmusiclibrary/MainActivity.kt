package com.quatavex.sgmusiclibrary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quatavex.sgmusiclibrary.playback.Player
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.screens.DevicesScreen
import com.quatavex.sgmusiclibrary.ui.screens.LibraryScreen

class MainActivity : ComponentActivity() {
    val viewModel: LibraryViewModel by viewModels { viewModelFactory { initializer { LibraryViewModel(application) } } }
    val player = Player(this)
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { viewModel.importFiles(it) }
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let(viewModel::addWatchedFolder) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                var showDevices by rememberSaveable { mutableStateOf(false) }
                if (showDevices) {
                    DevicesScreen(onBack = { showDevices = false })
                } else {
                    LibraryScreen(
                        viewModel = viewModel,
                        onPlayTrack = player::play,
                        onAddToQueue = player::addToQueue,
                        onAddFiles = { pickFiles.launch(arrayOf("audio/*")) },
                        onAddFolder = { pickFolder.launch(null) },
                        onRemoteDevices = { showDevices = true },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
