/*
 * Mutable IKEv2 profile settings, defaulting to EAP with empty credentials and port 0.
 */
package com.midadex.ikev2.data

class VpnProfile {
    var index = 0
    var flags = 0
    var type = VpnType.IKEV2_EAP
    var username = ""
    var password = ""
    var identity = ""
    var name = ""
    var server = ""
    var port = 0
}
