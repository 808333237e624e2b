/*
 * Extension getters that return 1 when the player has no video format.
 */
package app.core

import com.google.android.exoplayer2.ExoPlayer

fun ExoPlayer.getVideoHeight(): Int =
    this.videoFormat?.height ?: 1

fun ExoPlayer.getVideoWidth(): Int =
    this.videoFormat?.width ?: 1
