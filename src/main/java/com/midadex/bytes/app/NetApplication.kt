/*
 * Sets up process-wide state on start: the static instance, MMKV storage with LocalData marked
 * ready, a Firebase app if none exists, the device country code and the VpnHelper.
 */
package com.midadex.bytes.app

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.midadex.bytes.util.LocalData
import com.midadex.vpncore.VpnHelper
import com.tencent.mmkv.MMKV
import java.util.Locale

class NetApplication : Application() {

    lateinit var vpnHelper: VpnHelper

    // The device's country: SIM, then network, then the locale. Never looked up over the network.
    @JvmField
    var countryCode: String? = null

    /**
     * Empty until onCreate has run, or when no source gave a country.
     */
    fun getCountryCode(): String = countryCode.orEmpty()

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading it before this line runs throws.
        instance = this
        MMKV.initialize(this)
        LocalData.initialized = true
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Placeholder ids, not a real Firebase project.
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:0000000000000000")
                .setProjectId("placeholder-project").setApiKey("placeholder-api-key").build())
        }
        // A null service leaves both telephony values null and the locale decides; for example, an
        // empty SIM value and a network value of "de" give "DE".
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        countryCode = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }?.uppercase(Locale.ROOT)
        vpnHelper = VpnHelper(this)
    }

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        lateinit var instance: NetApplication
    }
}
