/*
 * Tracks whether any network with the internet capability is up and reports changes to a listener.
 * Construction registers a connectivity callback at once. Each availability or loss event
 * recomputes the overall state across all networks and passes it on, while isConnected computes
 * the same answer on demand. shutdown unregisters that callback, after which no more changes are
 * reported.
 */
package app.http

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal class NetworkMonitor(
    private val connectivityManager: ConnectivityManager,
    private val listener: NetworkStatus.Listener,
) : NetworkStatus {

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            this@NetworkMonitor.onNetworkChanged(network, true)
        }

        override fun onLost(network: Network) {
            this@NetworkMonitor.onNetworkChanged(network, false)
        }
    }

    init {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun isConnected(): Boolean {
        return connectivityManager.allNetworks.any(::hasInternetCapability)
    }

    override fun shutdown() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private fun hasInternetCapability(network: Network): Boolean {
        // A network unknown to the manager yields null capabilities, which the == true check turns
        // into false.
        return connectivityManager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Example: Wi-Fi is lost while mobile data stays up, so the lost network counts as false, the
     * other passes its capability check, and the listener gets true.
     */
    private fun onNetworkChanged(network: Network, available: Boolean) {
        // The changed network's capabilities may not be updated yet, so its new state is taken from the callback.
        val isConnected = connectivityManager.allNetworks.any { networkId ->
            if (networkId == network) available else hasInternetCapability(networkId)
        }

        listener.onConnectivityChange(isConnected)
    }
}
