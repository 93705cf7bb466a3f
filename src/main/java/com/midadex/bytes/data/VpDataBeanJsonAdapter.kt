/*
 * Converts VpDataBean to and from a JSON object with the keys certCode, certHttps, netList1 and
 * netList2, handing each value to an adapter obtained from the Moshi instance. fromJson reads keys
 * in any order and skips unknown ones. It also keeps a bitmask of which properties that have a
 * default were present. When all of them were present it calls the constructor directly; otherwise
 * it passes the mask to a defaults-aware constructor found by reflection and cached in
 * constructorRef. toJson writes all four keys in a fixed order.
 */
package com.midadex.bytes.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class VpDataBeanJsonAdapter(moshi: Moshi) : JsonAdapter<VpDataBean>() {

    @Volatile
    private var constructorRef: Constructor<VpDataBean>? = null

    /**
     * The position of each name here is the index selectName returns, so this order must match the
     * branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("certCode", "certHttps", "netList1", "netList2")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.java,
        emptySet(),
        "certCode"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "certHttps"
    )

    private val listOfNetItemAdapter: JsonAdapter<List<NetItem>> =
        moshi.adapter<List<NetItem>>(
            Types.newParameterizedType(MutableList::class.java, NetItem::class.java),
            emptySet(),
            "netList1"
        )

    /**
     * This has the same element type as the adapter above but is typed nullable, so a JSON null is
     * accepted for netList2, while a null for netList1 throws.
     */
    private val nullableListOfNetItemAdapter: JsonAdapter<List<NetItem>?> =
        moshi.adapter<List<NetItem>?>(
            Types.newParameterizedType(MutableList::class.java, NetItem::class.java),
            emptySet(),
            "netList2"
        )

    override fun fromJson(reader: JsonReader): VpDataBean {
        // certCode starts at 0 rather than null because the reflective constructor takes a
        // primitive int; that value is not used while its mask bit is still set.
        var certCode: Int? = 0
        var certHttps: String? = null
        var netList1: List<NetItem>? = null
        var netList2: List<NetItem>? = null
        // A cleared bit marks a property with a default value that was read from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    certCode = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("certCode", "certCode", reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    certHttps = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "certHttps", "certHttps",
                            reader
                        )
                    mask0 = mask0 and 2.inv()
                }

                // netList1 clears no bit because it has no default. If it is absent it stays null,
                // and construction throws missingProperty.
                2 -> netList1 = listOfNetItemAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "netList1", "netList1",
                        reader
                    )

                3 -> {
                    netList2 = nullableListOfNetItemAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 has every bit set, and clearing bits 1, 2 and 8 gives -1 - 1 - 2 - 8 = -12, so only
        // this value means all three defaulted properties were read. Bit 4 would belong to
        // netList1, which is never cleared.
        if (mask0 == -12) {
            // Every property with a default value was present.
            return VpDataBean(
                certCode = certCode as Int,
                certHttps = certHttps as String,
                netList1 = netList1 ?: throw Util.missingProperty("netList1", "netList1", reader),
                netList2 = netList2
            )
        }
        // The extra parameters are the int mask and the marker. A missing certHttps, for example,
        // leaves mask at -1 & ~1 & ~8 = -10, and the still-set bit 2 makes this constructor use
        // the declared default for certHttps.
        val localConstructor: Constructor<VpDataBean> = this.constructorRef
            ?: VpDataBean::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                List::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            certCode,
            certHttps,
            netList1 ?: throw Util.missingProperty("netList1", "netList1", reader),
            netList2,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: VpDataBean?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("certCode")
        intAdapter.toJson(writer, value.certCode)
        writer.name("certHttps")
        stringAdapter.toJson(writer, value.certHttps)
        writer.name("netList1")
        listOfNetItemAdapter.toJson(writer, value.netList1)
        writer.name("netList2")
        nullableListOfNetItemAdapter.toJson(writer, value.netList2)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(VpDataBean)"
}
