package com.elreto.klduanju.drama.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.utils.DefaultAdListener
import com.elreto.klduanju.utils.DefaultDramaListener
import com.elreto.klduanju.utils.DefaultDramaUnlockListener
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams

/**
 * Hosts the SDK's drama-home widget (the 大家在追 list). A tapped drama plays in the widget's own
 * detail player, set up from the hide flags; the home widget has no hook for the app's custom
 * player or a custom overlay, so isCustomDetail and insertCustomView change nothing.
 */
class DramaHomeFragment : Fragment() {
    private var dpWidget: IDJXWidget? = null
    private var isInited = false

    private val listener = IBusListener { event ->
        if (event is DJXStartEvent && event.isSuccess) {
            init()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.drama_home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered first, so a start that ends between the two steps still reaches init().
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    /**
     * Runs once a view exists and the SDK has started; a null widget lets a later start event retry.
     */
    private fun init() {
        if (isInited || view == null) return
        val args = arguments ?: Bundle()
        val detailConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_COMMON, FREE_SET, DefaultDramaUnlockListener(LOCK_SET, null)
        )
            .listener(DefaultDramaListener(null))
            .adListener(DefaultAdListener(null))
        detailConfig.hideLikeButton(args.getBoolean(HIDE_LIKE, false))
        detailConfig.hideFavorButton(args.getBoolean(HIDE_FAVOR, false))
        detailConfig.hideBottomInfo(args.getBoolean(HIDE_INFO, false))
        val params = DJXWidgetDramaHomeParams.obtain(detailConfig)
        params.mShowChangeBtn = false
        dpWidget = DJXSdk.factory().createDramaHome(params)
        dpWidget?.let {
            childFragmentManager.beginTransaction()
                .replace(R.id.drama_home_fragment_container, it.fragment)
                .commitAllowingStateLoss()
            isInited = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(listener)
        dpWidget?.destroy()
    }

    companion object {
        private const val HIDE_LIKE = "hide_like"
        private const val HIDE_FAVOR = "hide_favor"
        private const val HIDE_INFO = "hide_info"
        private const val FREE_SET = 5
        private const val LOCK_SET = 2

        fun newInstance(
            isCustomDetail: Boolean,
            hideLike: Boolean,
            hideFavor: Boolean,
            hideInfo: Boolean,
            insertCustomView: Boolean
        ): Fragment {
            return DramaHomeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(HIDE_LIKE, hideLike)
                    putBoolean(HIDE_FAVOR, hideFavor)
                    putBoolean(HIDE_INFO, hideInfo)
                }
            }
        }
    }
}
