/*
 * A singleton that loads two raw sounds into one SoundPool and plays or stops them by number.
 * initLoad must run first; until then, and after destroy, the pool is null and play and stop calls
 * do nothing. The pool allows one stream on the music stream type. playByNumber keeps the stream
 * ID it gets so stopCurrentPlay can stop that sound.
 */
package com.velriren.flutter_passage_app.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.util.Log
import com.velriren.flutter_passage_app.R

object SoundPoolUtil {
    /**
     * Null until initLoad and again after destroy; each other method skips its work while it is
     * null.
     */
    private var soundPool : SoundPool? = null

    /**
     * Sound IDs from load; while one stays -1, playByNumber plays nothing for it.
     */
    private var mCallingID = -1
    private var mOverCall = -1


    /**
     * Stream ID from the latest play call; -1 when no stream is held.
     */
    private var mCurrentPlay = -1//当前播放声音

    /**
     * 初始化
     */
    fun initLoad(context: Context) {
        // The pool and sounds are built only on the first call; later calls reuse them.
        if (soundPool == null) {
            // KITKAT_WATCH-era and older devices take the constructor, with the same one stream
            // and stream type.
            soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With one stream, starting a second sound cuts off the one playing.
                SoundPool.Builder().setMaxStreams(1).setAudioAttributes(AudioAttributes.Builder().apply {
                    this.setLegacyStreamType(AudioManager.STREAM_MUSIC)
                }.build()).build()
            } else {
                SoundPool(1, AudioManager.STREAM_MUSIC, 100)
            }

            /**
             * 加载资源声音文件
             * 优先级用于选择应播放的声音
             * 几个声音同时播放，只有优先级高的才播放
             */
            mCallingID = soundPool!!.load(context,R.raw.calling,1)
            mOverCall = soundPool!!.load(context,R.raw.over_call,1)

        }
    }

    /**
     * 根据类型播放声音
     */
    fun playByNumber(number : Int) {
        // Stays -1 for numbers other than 1 and 2, which are only logged.
        var id:Int = -1
        soundPool?.apply {
            when(number) {
                1 -> {
                    id = mCallingID
                    if(id != -1) {
                        // Full left and right volume, priority 0, no loop and normal rate: the
                        // sound plays once.
                        mCurrentPlay = play(id, 1f, 1f, 0, 0, 1f)
                    }
                }
                2 -> {
                    id = mOverCall
                    if(id != -1) {
                        mCurrentPlay = play(id, 1f, 1f, 0, 0, 1f)
                    }
                }
            }
            Log.d("playByNumber","ready play id = $id,mCallingID = $mCallingID,mOverCall = $mOverCall")
        }

    }

    /**
     * 停止当前播放声音
     */
    fun stopCurrentPlay(number: Int) {
        soundPool?.apply {
            // Only the latest stream is stopped; resetting to -1 makes a repeat call a no-op.
            if(mCurrentPlay != -1) {
                Log.d("playByNumber","ready stop")
                stop(mCurrentPlay)
                mCurrentPlay = -1
            }
        }
    }


    /**
     * 释放soundPool
     */
    fun destroy() {
        soundPool?.apply {
            release()
        }
        // A released pool plays nothing: the next initLoad builds a new one.
        soundPool = null
    }
}
