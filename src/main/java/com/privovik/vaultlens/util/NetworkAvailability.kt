/*
 * Wraps ConnectivityManager's default-network callback in a callbackFlow, so each collector
 * registers its own callback and unregisters it when collection ends. Capability changes map to
 * whether the INTERNET capability is present, and a lost network maps to false.
 * distinctUntilChanged then drops repeated values, such as a callback reporting the state that was
 * just sent.
 */
package com.privovik.vaultlens.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Whether the default network reaches the internet, starting with the current state and following
 * the system's default-network callbacks while collected.
 */
fun observeNetworkAvailable(context: Context): Flow<Boolean> = callbackFlow {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            trySend(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        }

        override fun onLost(network: Network) {
            trySend(false)
        }
    }
    // No active network, or no readable capabilities, counts as offline because the null-safe
    // chain ends in == true.
    val current = connectivityManager.activeNetwork
        ?.let(connectivityManager::getNetworkCapabilities)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    trySend(current)
    connectivityManager.registerDefaultNetworkCallback(callback)
    awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
}.distinctUntilChanged()
