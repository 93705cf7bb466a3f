/*
 * One server endpoint to try, and the ordered endpoints for one VPN type.
 */
package connection

import vpntype.VpnTypeBase

class ConnectionConfig(val name: String, val server: String, val port: String, val udp: Boolean, val timeout: Int)

data class ConnectionPlan(val type: VpnTypeBase, val configs: List<ConnectionConfig>)
