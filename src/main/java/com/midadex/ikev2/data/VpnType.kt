/*
 * IKEv2 profile types; EAP authentication is the only one defined.
 */
package com.midadex.ikev2.data

enum class VpnType { IKEV2_EAP }
