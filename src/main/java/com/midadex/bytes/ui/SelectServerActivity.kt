/*
 * Lists servers from VpDataTool and refreshes them on request. If the VPN is connected, a refresh
 * first asks for confirmation and disconnects. Otherwise it disables the refresh control, shows
 * the spinner and fetches data on an IO coroutine. Results arrive through the LiveData observed in
 * init, and finishRefresh restores the controls.
 */
package com.midadex.bytes.ui

import android.annotation.SuppressLint
import android.view.View
import com.midadex.bytes.R
import com.midadex.bytes.app.NetApplication
import com.midadex.bytes.data.VpDataTool
import databinding.SelectServerActivityBinding
import base.BaseActivity
import app.ui.main.ServerClickListener
import app.ui.main.ServerRefreshListener
import app.ui.servers.ServerAdapter
import dialog.ContextSuspendImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay

class SelectServerActivity : BaseActivity<SelectServerActivityBinding>() {

    /**
     * Set in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: ServerAdapter

    companion object {
        const val defaultIndex = 0
    }

    override fun createBinding() = SelectServerActivityBinding.inflate(layoutInflater)

    fun refreshServers() {
        val vpnHelper = NetApplication.instance.vpnHelper
        if (vpnHelper.isConnected()) {
            // Ask before disconnecting, then refresh again
            object : ContextSuspendImpl(this) {
                /**
                 * Runs after the user confirms. It waits 100 ms before re-checking the connection,
                 * and it calls back on Main because refreshServers changes views.
                 */
                override suspend fun confirm() {
                    vpnHelper.disconnect()
                    delay(100)
                    withContext(Dispatchers.Main) {
                        refreshServers()
                    }
                }

                /**
                 * Cancelling restores the controls without requesting data.
                 */
                override fun onCancel() {
                    finishRefresh()
                }

            }.show()
        } else {
            binding.refresh.isEnabled = false
            binding.refreshLayout.isRefreshing = true
            // This scope is not tied to the activity, so the request keeps running after the
            // screen closes.
            CoroutineScope(Dispatchers.IO).launch {
                VpDataTool.requestData()
            }
        }
    }

    fun finishRefresh() {
        binding.refresh.isEnabled = true
        binding.refreshLayout.isRefreshing = false
    }

    @SuppressLint("SetTextI18n")
    override fun init() {
        with(binding) {

            val list = VpDataTool.getNetList()
            adapter = ServerAdapter(list)

            // An empty cached list starts a refresh at once.
            if (list.isEmpty()) {
                refreshServers()
            }

            recyclerView.adapter = adapter

            refresh.setOnClickListener(ServerClickListener(this@SelectServerActivity, 0))

            refreshLayout.setOnRefreshListener(
                ServerRefreshListener(this@SelectServerActivity, 0)
            )

            item.indicator.visibility = View.GONE
            back.setOnClickListener(ServerClickListener(this@SelectServerActivity, 1))
            item.root.setBackgroundResource(R.drawable.item_select)
            // Indexes 1 and 2 select what each ServerRefreshListener does for request-state and
            // net-item updates.
            VpDataTool.getRequestState().observe(this@SelectServerActivity, ServerRefreshListener(this@SelectServerActivity, 1))
            VpDataTool.getNetItem().observe(this@SelectServerActivity, ServerRefreshListener(this@SelectServerActivity, 2))
        }
    }
}
