/*
 * Shows a result screen that wires the back button, observes VpDataTool.netItem with a
 * CctTransportTask, and picks the robot image from whether the VPN helper reports connected. A
 * stored flag decides whether the star bar is shown.
 */
package com.midadex.bytes.ui

import android.annotation.SuppressLint
import android.view.View
import com.midadex.bytes.R
import com.midadex.bytes.app.NetApplication
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.util.LocalData
import listener.BackClickListener
import base.BaseActivity
import databinding.SuccessActivityBinding
import app.ui.main.StarTouchListener
import app.transport.cct.CctTransportTask

class SuccessActivity : BaseActivity<SuccessActivityBinding>(true) {
    override fun createBinding(): SuccessActivityBinding {
        return SuccessActivityBinding.bind(layoutInflater.inflate(R.layout.activity_success, null, false))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun init() {
        binding.back.setOnClickListener(BackClickListener(this))
        VpDataTool.netItem.observe(this, CctTransportTask(this))
        var res = if (NetApplication.instance.vpnHelper.isConnected()) R.mipmap.i_robot_success else R.mipmap.i_robot_big
        // The "star" flag defaults to true when unset, which attaches the touch listener; a stored
        // false removes the star view from the layout instead.
        if (LocalData["star", true]) binding.starBar.setOnTouchListener(StarTouchListener(this)) else { binding.star.visibility = View.GONE }
        binding.robot.setImageResource(res)
    }

}
