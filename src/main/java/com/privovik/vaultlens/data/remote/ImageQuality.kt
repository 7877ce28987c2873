package com.privovik.vaultlens.data.remote

/**
 * How much detail a scan asks for; it sets the reply's token cap.
 */
enum class ImageQuality { SMALL, MEDIUM, FULL }
