/*
 * Builds a menu screen where six views each get a TabClickListener with a distinct index from 0 to
 * 5, and appends the installed app's versionName to the version label.
 */
package com.midadex.bytes.ui

import android.annotation.SuppressLint
import com.midadex.bytes.R
import base.BaseActivity
import databinding.TabActivityBinding
import app.ui.main.TabClickListener

class TabActivity : BaseActivity<TabActivityBinding>() {
    override fun createBinding(): TabActivityBinding {
        return TabActivityBinding.bind(layoutInflater.inflate(R.layout.activity_tab, null, false))
    }

    @SuppressLint("SetTextI18n")
    override fun init() {
        binding.back.setOnClickListener(TabClickListener(this, 0))
        binding.about.setOnClickListener(TabClickListener(this, 1))
        binding.share.setOnClickListener(TabClickListener(this, 2))
        binding.contact.setOnClickListener(TabClickListener(this, 3))
        binding.privacy.setOnClickListener(TabClickListener(this, 4))
        binding.term.setOnClickListener(TabClickListener(this, 5))

        // The layout's existing text acts as a prefix, so a label "Version " with versionName
        // "1.2" reads "Version 1.2".
        binding.version.text = "${binding.version.text}${packageManager.getPackageInfo(packageName, 0).versionName}"
    }

}
