package com.privovik.vaultlens.util

// Formats a single byte as two lowercase hex digits.
internal val HexByteFormatter = { value: Byte -> "%02x".format(value) }
