/*
 * Holds a track's title, artist and album; duration defaults to zero.
 */
package com.mitetia.carlauncher.data

data class NowPlayingInfo(
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long = 0L
)
