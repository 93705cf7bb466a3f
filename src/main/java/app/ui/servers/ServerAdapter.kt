/*
 * Shows NetItem servers in a RecyclerView row by row, with delay, name and country flag. Tapping a
 * row opens ServerConfirm while the VPN is connected, or calls selectServer directly otherwise.
 * selectServer looks the server up again by listName, stores the match and closes the hosting
 * activity.
 */
package app.ui.servers

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import callback.OnItemClickListener
import com.midadex.bytes.R
import com.midadex.bytes.app.NetApplication
import com.midadex.bytes.data.NetItem
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.ui.adapter.ServerConfirm
import com.midadex.bytes.util.FireBaseEventUtils
import databinding.ServerItemBinding
import flags.CountryFlags
import java.util.Locale

class ServerAdapter(var list: List<NetItem>) :
    RecyclerView.Adapter<ServerAdapter.ViewHolder>() {
    /**
     * The context is read once from the row view. The selection icon is reset to the not-selected
     * image only when the holder is created, not on each bind.
     */
    class ViewHolder(val binding: ServerItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val context: Context

        init {
            context = binding.root.context
            binding.selectedIcon.setImageResource(R.mipmap.i_not_selected_round)
        }
    }

    var listener: OnItemClickListener? = null

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        val item = list[position]
        // For example, a timeDelay of 120 is shown as "Time delay :120ms".
        holder.binding.timeDelay.text = "Time delay :${item.timeDelay}ms"
        holder.binding.serverName.text = item.listName
        holder.binding.countryFlag.let {
            CountryFlags.loadFlag(item.country.uppercase(Locale.ROOT))?.let { flag ->
                it.setImageBitmap(CountryFlags.prepareFlag(flag))
                it.scaleType = ImageView.ScaleType.FIT_XY
            } ?: run {
                it.setImageResource(R.drawable.country)
                it.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        // The click handler is reattached on every bind so a recycled row acts on its current
        // item.
        // While connected the choice goes through ServerConfirm, which disconnects first.
        holder.binding.root.setOnClickListener {
            val vpnHelper = NetApplication.instance.vpnHelper
            if (vpnHelper.isConnected()) ServerConfirm(vpnHelper, this, item, holder, holder.context).show() else selectServer(item, holder)
        }
    }

    /// 选择服务器
    fun selectServer(
        item: NetItem,
        holder: ViewHolder,
    ) {
        // If getNet finds nothing for this listName, nothing is stored and the screen stays open.
        // The event below is logged either way.
        VpDataTool.getNet(item.listName, false)?.let {
            VpDataTool.setNet(it)
            (holder.context as Activity).finish()
        }
        FireBaseEventUtils.logEvent("Byte_cutover_server")
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val binding =
            ServerItemBinding.bind(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_select_server, parent, false),
            )
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = list.size
}
