/*
 * Observes either server-config updates or VPN connection state, depending on the type given at
 * construction, and mirrors them onto MainActivity's binding and model. With type 0 it stores the
 * new NetItem, requests a "finish" ad load, may start a connection, and shows the server name and
 * flag. Any other type maps the VPN state to a status label, point images, result screens, the
 * connect switch and whether the server row is enabled.
 */
package app.ui.main

import android.content.Intent
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.midadex.bytes.R
import com.midadex.bytes.ads.AdsManger
import com.midadex.bytes.data.NetItem
import com.midadex.bytes.ui.FailedActivity
import com.midadex.bytes.ui.MainActivity
import com.midadex.bytes.ui.SuccessActivity
import com.midadex.vpncore.base.VPN
import flags.CountryFlags
import java.util.Locale

/**
 * VPN 状态监听器
 *
 * @param type 类型：0-网络项目，其他-VPN 状态
 */
class MainActivityObserver(
    val activity: MainActivity,
    val type: Int,
) : Observer<Any?> {
    /**
     * The value is cast without a check, so an observer built with type 0 must only receive
     * NetItem values, and any other type must only receive VPN.VPNState or null; otherwise the
     * cast throws ClassCastException.
     */
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                // 网络项目更新
                val item = value as NetItem
                activity.model.netItem = item
                // The list comes with the config, so the "finish" place can load from here on.
                AdsManger.load(activity, "finish")
                // touchConnect runs only when isRequestSort is false.
                if (!item.isRequestSort) {
                    activity.model.touchConnect(activity)
                }
                // Any exception while setting the name or flag is swallowed, so the row keeps
                // whatever it showed before.
                try {
                    activity.binding.serverName.text = item.listName
                    // Locale.ROOT keeps upper-casing independent of the device language. A loaded
                    // flag bitmap is stretched with FIT_XY, while the fallback drawable is
                    // centered with FIT_CENTER.
                    CountryFlags.loadFlag(item.country.uppercase(Locale.ROOT))?.let { flag ->
                        activity.binding.countryFlag.setImageBitmap(CountryFlags.prepareFlag(flag))
                        activity.binding.countryFlag.scaleType = ImageView.ScaleType.FIT_XY
                    } ?: run {
                        activity.binding.countryFlag.setImageResource(R.drawable.country)
                        activity.binding.countryFlag.scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                } catch (e: Exception) {
                }
            }
            else -> {
                // VPN 状态变化
                val state = value as VPN.VPNState?
                val text: String = when (state) {
                    VPN.VPNState.CONNECTED -> {
                        activity.setPointImages(true)
                        // When skipResultPage is true, neither the success screen nor the ad is
                        // shown. Otherwise SuccessActivity opens directly if the model says an ad
                        // was already shown, and the "finish" ad is shown if not.
                        if (!activity.skipResultPage) {
                            if (activity.model.adShown) {
                                activity.startActivity(
                                    Intent(
                                        activity,
                                        SuccessActivity::class.java,
                                    ),
                                )
                            } else {
                                AdsManger.showAd("finish", activity)
                            }
                        }
                        "Connected" // 已连接
                    }
                    VPN.VPNState.CONNECTING -> {
                        // 启动连接中的圆点动画
                        activity.startPoint()
                        "Connecting..." // 连接中
                    }
                    // FailedActivity opens on every CONNECT_FAIL update, not just the first.
                    VPN.VPNState.CONNECT_FAIL -> {
                        activity.startActivity(Intent(activity, FailedActivity::class.java))
                        activity.setPointImages(false)
                        "Connect" // 重新连接
                    }
                    else -> {
                        activity.setPointImages(false)
                        "Connect" // 重新连接
                    }
                }
                activity.binding.statusText.text = text

                // 同步开关和按钮状态
                val netState =
                    state == VPN.VPNState.CONNECTED || state == VPN.VPNState.CONNECTING
                // granted is set to true before isChecked changes, so code reacting to the switch
                // change already sees it set. Both happen only when the switch actually differs
                // from netState.
                if (netState != activity.binding.connectSwitch.isChecked) {
                    activity.granted = true
                    activity.binding.connectSwitch.isChecked = netState
                }
                // Server selection is disabled only while connecting.
                activity.binding.serverLayout.isEnabled = state != VPN.VPNState.CONNECTING
            }
        }
    }
}
