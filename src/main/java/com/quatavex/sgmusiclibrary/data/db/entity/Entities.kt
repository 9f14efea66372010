package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "artists", indices = [Index("name", unique = true)])
data class ArtistEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String)

@Entity(tableName = "albums", indices = [Index("name", unique = true)])
data class AlbumEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String)

@Entity(tableName = "watched_folders")
data class WatchedFolderEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val uri: String, val displayName: String)

/** A track; deleting the watched folder it came from deletes it too. */
@Entity(
    tableName = "tracks",
    indices = [Index("uri", unique = true), Index("folderId")],
    foreignKeys = [ForeignKey(WatchedFolderEntity::class, ["id"], ["folderId"], onDelete = ForeignKey.CASCADE)],
)
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uri: String,
    val title: String,
    val artistId: Long?,
    val albumId: Long?,
    val genre: String?,
    val year: Int?,
    val folderId: Long?,
)
