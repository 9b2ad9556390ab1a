/*
 * Shows three buttons that open the drama, story and video screens, plus a hidden SDK version
 * readout on one text view. The readout is written only by the FourClickListener callback attached
 * in initVersions. initVersions runs at view creation and again on every DJXStartEvent, replacing
 * the click listener each time. The text is cleared at setup, on resume and on pause, so the
 * versions show only until the screen is left.
 */
package com.elreto.klduanju.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.drama.DramaActivity
import com.elreto.klduanju.story.StoryHomeActivity
import com.elreto.klduanju.utils.FourClickListener
import com.elreto.klduanju.video.view.VideoActivity
import com.bytedance.applog.AppLog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.openadsdk.TTAdSdk

class MoreFragment : Fragment() {
    /**
     * Cached after the first read, which happens in initVersions during onViewCreated, after the
     * fragment's view has been set.
     */
    private val tvVersions by lazy {
        view?.findViewById<TextView>(R.id.tv_more_versions)
    }

    /**
     * Any DJXStartEvent re-runs initVersions, whether or not the start succeeded.
     */
    private val listener = IBusListener { event ->
        if (event is DJXStartEvent) {
            initVersions()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_main_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Bus.getInstance().addListener(listener)
        initVersions()
        view.findViewById<View>(R.id.btn_more_drama).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(Intent(context, DramaActivity::class.java))
            }
        }
        view.findViewById<View>(R.id.btn_more_story).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(Intent(context, StoryHomeActivity::class.java))
            }
        }
        view.findViewById<View>(R.id.btn_more_video).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(Intent(context, VideoActivity::class.java))
            }
        }
    }

    private fun initVersions() {
        tvVersions?.setOnClickListener(object : FourClickListener() {
            override fun onTimesClick(clickView: View) {
                // Clearing first means that triggering the listener again replaces the lines
                // rather than adding to them.
                tvVersions?.text = ""
                tvVersions?.append("applog: " + AppLog.getSdkVersion())
                tvVersions?.append("\n")
                tvVersions?.append("djxsdk: " + DJXSdk.getVersion())
                tvVersions?.append("\n")
                // The ad SDK lines are skipped when getAdManager returns null.
                TTAdSdk.getAdManager()?.let { adManager ->
                    tvVersions?.append("穿山甲: " + adManager.sdkVersion)
                    tvVersions?.append("\n")
                    tvVersions?.append("穿山甲Plugin: " + adManager.pluginVersion)
                    tvVersions?.append("\n")
                }

                tvVersions?.append("环境: " + isAndroidX())
                tvVersions?.append("\n")
            }
        })

        // Starts empty, so the versions appear only after the listener's callback fires.
        tvVersions?.text = ""
    }

    /**
     * Reports the package the RecyclerView class resolved to at runtime; for example,
     * "androidx.recyclerview.widget.RecyclerView" yields "androidx".
     */
    private fun isAndroidX(): String {
        val name = RecyclerView::class.java.name
        return if (name.contains("androidx")) {
            "androidx"
        } else {
            "support"
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared so the version readout from an earlier visit is not shown again.
        tvVersions?.text = ""
    }

    override fun onPause() {
        super.onPause()
        tvVersions?.text = ""
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(listener)
    }
}
