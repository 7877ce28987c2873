/*
 * Immutable crop rectangle of integer position and size, compared by value.
 */
package com.privovik.vaultlens.util

data class CropRectPx(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
)
