// Stands in for a network's own name lookup (Network.getAllByName), which the app uses on mobile data. Robolectric's
// Network has none: its real code calls a resolver method that the JVM lacks. This shadow keeps Robolectric's
// ShadowNetwork (bound sockets still counted) and resolves the name on this machine, which reads stubs/server/hosts
// like every other lookup here. A network that the system does not list has no resolver, so its lookup fails.
package stubs.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.net.InetAddress
import java.net.UnknownHostException
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.allNetworks.none { it.netId == netId }) throw UnknownHostException("$host: network $netId is not up")
        return InetAddress.getAllByName(host)
    }
}
