// Stand-in for the phone's Wi-Fi P2P channel, beside GlassesWifiP2p: the channel Robolectric's
// WifiP2pManager hands out has no link to a Wi-Fi service, so closing it (when the app leaves the
// glasses' P2P group) has nothing to release. Register it with @Config(shadows = ...).
package stubs.device

import android.net.wifi.p2p.WifiP2pManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WifiP2pManager.Channel::class)
class GlassesWifiP2pChannel {
    @Implementation
    protected fun close() = Unit
}
