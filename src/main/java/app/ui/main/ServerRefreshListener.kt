/*
 * Serves the server screen as both its swipe-to-refresh listener and a LiveData observer, with the
 * role chosen by index. Index 1 calls finishRefresh and redraws the whole list from VpDataTool,
 * and index 2 fills the header row with the posted server.
 */
package app.ui.main

import android.annotation.SuppressLint
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.midadex.bytes.R
import com.midadex.bytes.data.NetItem
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.ui.SelectServerActivity
import flags.CountryFlags
import java.util.Locale

// index: 0 pull-to-refresh, 1 request state (refresh done, list reloaded), 2 current server (header row).
class ServerRefreshListener(val activity: SelectServerActivity, val index: Int) :
    SwipeRefreshLayout.OnRefreshListener, Observer<Any?> {

    override fun onRefresh() {
        activity.refreshServers()
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onChanged(value: Any?) {
        // Other indexes, 0 included, ignore LiveData changes.
        when (index) {
            1 -> {
                activity.finishRefresh()
                activity.adapter.list = VpDataTool.getNetList()
                activity.adapter.notifyDataSetChanged()
            }
            2 -> {
                // The cast throws on anything but a NetItem, so index 2 may only observe the
                // selected-server LiveData.
                val item = value as NetItem
                val header = activity.binding.item
                header.serverName.text = item.listName
                header.timeDelay.text = "Time delay :${item.timeDelay}ms"
                // Flags are looked up by upper-case country code, so "us" becomes "US"; when no
                // flag is found, the generic country drawable is used.
                val flag = CountryFlags.loadFlag(item.country.uppercase(Locale.ROOT))
                if (flag != null) header.countryFlag.setImageBitmap(CountryFlags.prepareFlag(flag))
                else header.countryFlag.setImageResource(R.drawable.country)
            }
        }
    }
}
