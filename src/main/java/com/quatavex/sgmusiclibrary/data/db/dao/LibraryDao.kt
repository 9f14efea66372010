package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.quatavex.sgmusiclibrary.data.db.entity.AlbumEntity
import com.quatavex.sgmusiclibrary.data.db.entity.ArtistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.flow.Flow

/** A track row joined with its artist and album names. */
data class TrackWithNames(val id: Long, val title: String, val artist: String?, val album: String?, val uri: String)

@Dao
abstract class LibraryDao {
    /** Tracks sorted by title; each non-null argument narrows them to that artist, album, genre or year. */
    @Query(
        """SELECT t.id, t.title, ar.name AS artist, al.name AS album, t.uri FROM tracks t
        LEFT JOIN artists ar ON ar.id = t.artistId LEFT JOIN albums al ON al.id = t.albumId
        WHERE (:artist IS NULL OR ar.name = :artist) AND (:album IS NULL OR al.name = :album)
        AND (:genre IS NULL OR t.genre = :genre) AND (:year IS NULL OR t.year = :year)
        ORDER BY t.title COLLATE NOCASE, t.id"""
    )
    abstract fun tracks(artist: String? = null, album: String? = null, genre: String? = null, year: String? = null): Flow<List<TrackWithNames>>

    @Query("SELECT DISTINCT ar.name FROM tracks t JOIN artists ar ON ar.id = t.artistId WHERE TRIM(ar.name) != '' ORDER BY ar.name COLLATE NOCASE")
    abstract fun artists(): Flow<List<String>>

    @Query("SELECT DISTINCT al.name FROM tracks t JOIN albums al ON al.id = t.albumId WHERE TRIM(al.name) != '' ORDER BY al.name COLLATE NOCASE")
    abstract fun albums(): Flow<List<String>>

    @Query("SELECT DISTINCT genre FROM tracks WHERE TRIM(genre) != '' ORDER BY genre COLLATE NOCASE")
    abstract fun genres(): Flow<List<String>>

    @Query("SELECT DISTINCT CAST(year AS TEXT) FROM tracks WHERE year IS NOT NULL ORDER BY year")
    abstract fun years(): Flow<List<String>>

    @Query("SELECT * FROM watched_folders ORDER BY displayName COLLATE NOCASE")
    abstract fun watchedFolders(): Flow<List<WatchedFolderEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM tracks WHERE uri = :uri)")
    abstract fun hasTrack(uri: String): Boolean

    @Insert
    abstract fun insertFolder(folder: WatchedFolderEntity): Long

    @Delete
    abstract fun deleteFolder(folder: WatchedFolderEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertTrack(track: TrackEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertArtist(artist: ArtistEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertAlbum(album: AlbumEntity)

    @Query("SELECT id FROM artists WHERE name = :name")
    protected abstract fun artistId(name: String): Long

    @Query("SELECT id FROM albums WHERE name = :name")
    protected abstract fun albumId(name: String): Long

    /** Finds or creates the artist and album by name, then adds the track; a uri already known is left alone. */
    @Transaction
    open fun addTrack(uri: String, title: String, artist: String?, album: String?, genre: String?, year: Int?, folderId: Long?) {
        val artistId = artist?.let { insertArtist(ArtistEntity(name = it)); artistId(it) }
        val albumId = album?.let { insertAlbum(AlbumEntity(name = it)); albumId(it) }
        insertTrack(TrackEntity(uri = uri, title = title, artistId = artistId, albumId = albumId, genre = genre, year = year, folderId = folderId))
    }
}
