/*
 * Process-wide singleton that loops one raw sound resource at a time on a single MediaPlayer.
 * setContext must run first; until then playByRawPath releases any old player but plays nothing.
 * Each play call first stops and releases the previous player, so a new sound replaces the old
 * one.
 */
package com.velriren.flutter_passage_app.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

class AudioPlayerUtil {
    private var mPlayer: MediaPlayer? = null
    private var mContext: Context? = null

    companion object {
        fun getInstance() = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder = AudioPlayerUtil()
    }

    fun setContext(context: Context) {
        mContext = context
    }

    @Synchronized
    fun playByRawPath(rawPath: Int) {
        stopAndRelease()
        mContext?.let {
            // MediaPlayer.create returns null when the resource cannot be prepared, and the safe
            // calls then make the remaining steps no-ops.
            mPlayer = MediaPlayer.create(it, rawPath)
            mPlayer?.isLooping = true
            try {
                mPlayer?.start()
                mPlayer?.setOnErrorListener { _, error, _ ->
                    Log.d("playByRawPath", "error = $error")
                    // Returning true marks the error as handled, so the completion listener is not
                    // called.
                    true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun stopAndRelease() {
        val player = mPlayer
        if (player != null) {
            if (player.isPlaying) {
                player.stop()
            }
            player.reset()
            player.release()
        }
        mPlayer = null
    }
}
