/*
 * View bindings for the app's screens and rows; getRoot hands each root to callers such as
 * BaseActivity. The classes with companion factories either inflate their layout with no parent or
 * wrap a view inflated elsewhere, look each child up by id and pass the children to the
 * constructor. The server screen's binding also binds its embedded header row through
 * ServerItemBinding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.midadex.bytes.R

// Hand-written view bindings: one field per view. bind() fails on the first missing view, naming it.

class AboutBinding(private val rootView: ConstraintLayout, @JvmField val back: ImageView, @JvmField val recyclerView: RecyclerView) : ViewBinding {
    override fun getRoot() = rootView
}

/**
 * Row binding for an about-list entry: an icon, a title and a text.
 */
class ItemAboutBinding(private val rootView: ConstraintLayout, @JvmField val icon: ImageView, @JvmField val text: TextView, @JvmField val title: TextView) : ViewBinding {
    override fun getRoot() = rootView
}

/**
 * Failed screen binding: a back image and an icon.
 */
class FailedBinding(private val rootView: ConstraintLayout, @JvmField val back: ImageView, @JvmField val icon: ImageView) : ViewBinding {
    override fun getRoot() = rootView
}

/**
 * Main screen binding with fifteen child views, from the status text and connect switch to the
 * four point images and the country flag.
 */
class MainBinding(
    private val rootView: ConstraintLayout, @JvmField val statusText: TextView, @JvmField val guideBg: FrameLayout,
    @JvmField val guideIcon: ImageView, @JvmField val hand: ImageView, @JvmField val connectSwitch: Switch,
    @JvmField val serverName: TextView, @JvmField val next: ImageView, @JvmField val point1: ImageView,
    @JvmField val point2: ImageView, @JvmField val point3: ImageView, @JvmField val point4: ImageView,
    @JvmField val robot: ImageView, @JvmField val serverLayout: ImageView, @JvmField val countryFlag: ImageView,
    @JvmField val tab: ImageView,
) : ViewBinding {
    override fun getRoot() = rootView
}

/**
 * Splash screen binding around its Lottie animation view.
 */
class OpenActivityBinding(private val rootView: View, @JvmField val anim: LottieAnimationView) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * With a null parent, the root's own layout_ attributes are dropped; setContentView later
         * gives it match-parent params.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.activity_open, null, false).let { OpenActivityBinding(it, it.findViewById(R.id.anim)) }
    }
}

/**
 * Policy screen binding: a button, the content text and a close button.
 */
class PolicySelectActivityBinding(private val rootView: View, @JvmField val button: Button, @JvmField val content: TextView, @JvmField val close: Button) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.activity_policy_select, null, false).let {
            // Each id is looked up on the inflated root, so all three must exist in
            // activity_policy_select.
            PolicySelectActivityBinding(it, it.findViewById(R.id.button), it.findViewById(R.id.content), it.findViewById(R.id.close))
        }
    }
}

/**
 * Server screen binding; item is the header row for the current server, which
 * ServerRefreshListener fills.
 */
class SelectServerActivityBinding(
    private val rootView: View, @JvmField val refresh: Button, @JvmField val refreshLayout: SwipeRefreshLayout,
    @JvmField val recyclerView: RecyclerView, @JvmField val item: ServerItemBinding, @JvmField val back: ImageView,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.activity_select_server, null, false).let {
            // The header is bound from the view with id item, so that view must hold all five
            // server-row ids.
            SelectServerActivityBinding(it, it.findViewById(R.id.refresh), it.findViewById(R.id.refresh_layout),
                it.findViewById(R.id.recycler_view), ServerItemBinding.bind(it.findViewById(R.id.item)), it.findViewById(R.id.back))
        }
    }
}

/**
 * Server row binding, also used for the server screen header.
 */
class ServerItemBinding(
    private val rootView: View, @JvmField val selectedIcon: ImageView, @JvmField val timeDelay: TextView,
    @JvmField val serverName: TextView, @JvmField val countryFlag: ImageView, @JvmField val indicator: ImageView,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * bind wraps an already-inflated view instead of inflating a layout.
         */
        @JvmStatic
        fun bind(v: View) = ServerItemBinding(v, v.findViewById(R.id.selected_icon), v.findViewById(R.id.time_delay),
            v.findViewById(R.id.server_name), v.findViewById(R.id.country_flag), v.findViewById(R.id.indicator))
    }
}

/**
 * Success screen binding: a back image, a rating bar, a star view, a robot image, the IP and
 * server-name texts and a flag image.
 */
class SuccessActivityBinding(
    private val rootView: View, @JvmField val back: ImageView, @JvmField val starBar: RatingBar, @JvmField val star: View,
    @JvmField val robot: ImageView, @JvmField val ipText: TextView, @JvmField val listNameText: TextView, @JvmField val flagImage: ImageView,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(v: View) = SuccessActivityBinding(v, v.findViewById(R.id.back), v.findViewById(R.id.star_bar), v.findViewById(R.id.star),
            v.findViewById(R.id.robot), v.findViewById(R.id.ip_text), v.findViewById(R.id.list_name_text), v.findViewById(R.id.flag_image))
    }
}

/**
 * Menu screen binding: a back image, five menu entries and a version text.
 */
class TabActivityBinding(
    private val rootView: View, @JvmField val back: ImageView, @JvmField val about: TextView, @JvmField val share: TextView,
    @JvmField val contact: TextView, @JvmField val privacy: TextView, @JvmField val term: TextView, @JvmField val version: TextView,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * All seven children are looked up on v, so v must contain each of those ids.
         */
        @JvmStatic
        fun bind(v: View) = TabActivityBinding(v, v.findViewById(R.id.back), v.findViewById(R.id.about), v.findViewById(R.id.share),
            v.findViewById(R.id.contact), v.findViewById(R.id.privacy), v.findViewById(R.id.term), v.findViewById(R.id.version))
    }
}
