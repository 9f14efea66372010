package com.quatavex.sgmusiclibrary.ui

import android.app.Application
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel(private val app: Application) : AndroidViewModel(app) {
    private val db = Room.databaseBuilder(app, LibraryDatabase::class.java, "library.db").build()
    val dao = db.dao()

    val tracks = dao.tracks().state()
    val artists = dao.artists().state()
    val albums = dao.albums().state()
    val genres = dao.genres().state()
    val years = dao.years().state()
    val watchedFolders = dao.watchedFolders().state()

    private fun <T> Flow<List<T>>.state() = stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun tracksForArtist(name: String) = dao.tracks(artist = name)
    fun tracksForAlbum(name: String) = dao.tracks(album = name)
    fun tracksForGenre(name: String) = dao.tracks(genre = name)
    fun tracksForYear(name: String) = dao.tracks(year = name)

    fun removeWatchedFolder(folder: WatchedFolderEntity) = io { dao.deleteFolder(folder) }

    /** Imports picked audio files, keeping read access to them. */
    fun importFiles(uris: List<Uri>) = io {
        uris.forEach {
            app.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            import(DocumentFile.fromSingleUri(app, it)!!, null)
        }
    }

    /** Keeps read access to a picked folder tree, watches it and imports its audio files. */
    fun addWatchedFolder(uri: Uri) = io {
        app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val dir = DocumentFile.fromTreeUri(app, uri)!!
        scan(dir, dao.insertFolder(WatchedFolderEntity(uri = uri.toString(), displayName = dir.name ?: uri.toString())))
    }

    /** At each start, imports the files added to the watched folders since they were last scanned. */
    init {
        io { dao.watchedFolders().first().forEach { scan(DocumentFile.fromTreeUri(app, Uri.parse(it.uri))!!, it.id) } }
    }

    private fun io(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO) { block() }

    private fun scan(dir: DocumentFile, folderId: Long) {
        dir.listFiles().forEach {
            if (it.isDirectory) scan(it, folderId) else if (it.type?.startsWith("audio/") == true) import(it, folderId)
        }
    }

    /** Adds [file] with its tags; a file already in the library is skipped before its tags are read. */
    private fun import(file: DocumentFile, folderId: Long?) {
        if (dao.hasTrack(file.uri.toString())) return
        val tags = MediaMetadataRetriever()
        try {
            tags.setDataSource(app, file.uri)
            fun tag(key: Int) = tags.extractMetadata(key)?.takeIf { it.isNotBlank() }
            dao.addTrack(
                uri = file.uri.toString(),
                title = tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: file.name ?: file.uri.toString(),
                artist = tag(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                album = tag(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                genre = tag(MediaMetadataRetriever.METADATA_KEY_GENRE),
                year = tag(MediaMetadataRetriever.METADATA_KEY_YEAR)?.toIntOrNull(),
                folderId = folderId,
            )
        } finally {
            tags.release()
        }
    }

    override fun onCleared() = db.close()
}
