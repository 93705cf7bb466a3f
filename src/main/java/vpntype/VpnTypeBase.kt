/*
 * A named VPN type whose toString yields the name and whose TYPE returns this same instance.
 */
package vpntype

open class VpnTypeBase(val name: String) {
    val TYPE: VpnTypeBase get() = this

    override fun toString() = name
}
