package com.quatavex.sgmusiclibrary.playback

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

/** Plays a queue of tracks with MediaPlayer, one after another. */
class Player(private val context: Context) {
    val queue = mutableListOf<TrackWithNames>()
    var mediaPlayer: MediaPlayer? = null
        private set
    private var index = -1

    /** Makes [list] the queue and plays [track] from it now. */
    fun play(track: TrackWithNames, list: List<TrackWithNames>) {
        queue.clear()
        queue += list
        playAt(list.indexOf(track))
    }

    fun addToQueue(tracks: List<TrackWithNames>) {
        queue += tracks
    }

    private fun playAt(i: Int) {
        release()
        index = i
        val track = queue.getOrNull(i) ?: return
        mediaPlayer = MediaPlayer().apply {
            setDataSource(context, Uri.parse(track.uri))
            setOnCompletionListener { playAt(index + 1) }
            prepare()
            start()
        }
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
