package credentials

/** EAP credentials shared by the IKEv2 profiles; settings (system properties), not keys. */
object Ikev2Credentials {
    /**
     * Read once, on first use of the object; later property changes are not seen.
     */
    val USERNAME: String = System.getProperty("bytes.ikev2.username", "bytes")
    val PASSWORD: String = System.getProperty("bytes.ikev2.password", "bytes")
    val IDENTITY: String = System.getProperty("bytes.ikev2.identity", "bytes")
}
