/*
 * Collects package, device, locale and carrier identifiers once into a lazily built map, and
 * buildInfo hands out a copy stamped with the current time and a false state flag. The advertising
 * id is cached in adCode after a non-empty lookup. Whenever the snapshot holds an empty
 * advertising id or country code, buildInfo retries the lookup and writes the result back into the
 * shared map.
 */
package com.midadex.bytes.api

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.midadex.bytes.app.NetApplication
import java.util.Locale

@SuppressLint("HardwareIds")
object ApiInfo {
    private var adCode : String = ""

     //获取服务与应用信息
     val infoMap :HashMap<String, Any>  by lazy {
        val map = HashMap<String, Any>()
        val application = NetApplication.instance;
        map["pkgCode"] = application.packageName
        val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0) ;
        // On API 28 and later the long version code is cut to Int, which matches versionCode
        // unless the high bits are set.
        map["verCode"]  =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { packageInfo.longVersionCode.toInt() } else { packageInfo.versionCode }
        map["idCode"] = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        map["adCode"] = getAdCode()
        map["sdkCode"] = Build.VERSION.SDK_INT
        map["langCode"] = Locale.getDefault().language.orEmpty()
        map["countryCode"] = application.getCountryCode()
        val tm = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountry: String = tm.simCountryIso
        // Falls back to the SIM operator when the network operator is null or empty.
        var operator = tm.getNetworkOperator()
        if (operator == null || operator.length == 0) {
            operator = tm.getSimOperator()
        }
        map["netCode"] = operator;
        map["simCode"] = simCountry
        map;
    }

    fun buildInfo(): Map<String, Any> {
        val buildInfo = HashMap<String,Any>(infoMap)
        buildInfo["time"] = System.currentTimeMillis();
        buildInfo["state"] = false;
        // The check on the string form covers both a missing key and an empty value. If writing
        // back to infoMap throws, the exception is swallowed and only this copy holds the new
        // value.
        if(buildInfo["adCode"]?.toString().isNullOrEmpty()){
            val adCode = getAdCode();
            buildInfo["adCode"] = adCode;
            try {
                infoMap["adCode"] = adCode;
            }catch (e: Exception){}
        }
        if(buildInfo["countryCode"]?.toString().isNullOrEmpty()){
            buildInfo["countryCode"] = NetApplication.instance.getCountryCode();
            try {
                infoMap["countryCode"] = NetApplication.instance.getCountryCode();
            }catch (e: Exception){}
        }
        return buildInfo
    }

    fun getAdCode(): String{
        try {
            // A failed or empty lookup leaves adCode empty, so the next call tries again.
            // Exceptions are printed and the empty string is returned.
            if(adCode.isEmpty()){
                val ctx: Context = NetApplication.instance;
                adCode = AdvertisingIdClient.getAdvertisingIdInfo(ctx).id.orEmpty()
            }
        }catch ( e :Exception){
            e.printStackTrace()
        }
        return adCode;
    }


}
