/*
 * Shows the About screen, with a back button and a list of three fixed title and text entries. The
 * binding is built by hand from activity_about, the back button is hooked up, and the list gets an
 * AboutAdapter whose holders are built the same way from item_about.
 */
package com.midadex.bytes.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.midadex.bytes.R
import databinding.AboutBinding
import databinding.ItemAboutBinding
import listener.BackClickListener

class AboutActivity : BaseActivity<AboutBinding>(
) {

    /**
     * missingId is moved to the next id just before each lookup, so the exception names the first
     * view absent from the layout. For example, with back found but recycler_view absent, the
     * message names recycler_view.
     */
    override fun createBinding():AboutBinding {
        val root = layoutInflater.inflate(R.layout.activity_about, null, false)
        var missingId = R.id.back
        val back = root.findViewById<ImageView>(R.id.back)
        if (back != null) {
            missingId = R.id.recycler_view
            val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
            if (recyclerView != null) {
                return AboutBinding(root as ConstraintLayout, back, recyclerView)
            }
        }
        val resourceName = root.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun init() {
        binding.back.setOnClickListener(BackClickListener(this@AboutActivity))

        binding.recyclerView.adapter = AboutAdapter()
    }


    class AboutAdapter() : RecyclerView.Adapter<AboutItemHolder>() {
        /**
         * titles and texts are parallel lists: each position pairs the entry at the same index in
         * both.
         */
        private val titles = listOf(R.string.about_title1, R.string.about_title2, R.string.about_title3)
        private val texts = listOf(R.string.about_text1, R.string.about_text2, R.string.about_text3)
        /**
         * This count is fixed at 3 to match both lists, so adding or removing an entry means
         * changing it as well, or binding indexes outside the lists.
         */
        override fun getItemCount(): Int {
            return 3
        }

        override fun onBindViewHolder(holder: AboutItemHolder, position: Int) {
            holder.binding.text.text = holder.itemView.context.getString(texts[position])
            holder.binding.title.text = holder.itemView.context.getString(titles[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AboutItemHolder {
            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_about, parent, false)

            // This uses the same first-missing-view check as createBinding, testing icon, text and
            // title in that order.
            var missingId = R.id.icon
            val icon = root.findViewById<ImageView>(R.id.icon)
            if (icon != null) {
                missingId = R.id.text
                val text = root.findViewById<TextView>(R.id.text)
                if (text != null) {
                    missingId = R.id.title
                    val title = root.findViewById<TextView>(R.id.title)
                    if (title != null) {
                        return AboutItemHolder(ItemAboutBinding(root as ConstraintLayout, icon, text, title))
                    }
                }
            }
            val message = "Missing required view with ID: " + root.resources.getResourceName(missingId)
            throw NullPointerException(message)
        }
    }

    class AboutItemHolder(val binding: ItemAboutBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            // The whole row of each item gets a BackClickListener built from the holder itself.
            binding.root.setOnClickListener(BackClickListener(this))
        }
    }
}
