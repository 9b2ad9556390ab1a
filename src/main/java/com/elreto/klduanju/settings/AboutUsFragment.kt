/*
 * Builds the About Us settings screen: it inflates the layout, wires the title bar and back arrow
 * to go back, fills in the current app version, and turns five info rows into links. Each link row
 * is made visible, and on tap it passes its web address and a localized title to goWebView, which
 * opens the page in the in-app web view screen.
 */
package com.elreto.klduanju.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.utils.AppUpdateHelper
import com.elreto.klduanju.views.WebViewActivity

class AboutUsFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.system_settings_about_us_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both the whole title area and the back arrow trigger the host activity's back handling;
        // the ?. call does nothing when the fragment has no activity.
        val titleLayout = view.findViewById<ConstraintLayout>(R.id.settings_about_us_title_layout)
        titleLayout.setOnClickListener{
            activity?.onBackPressed()
        }
        val backButton = view.findViewById<ImageView>(R.id.settings_about_us_back)
        backButton.setOnClickListener{
            activity?.onBackPressed()
        }
        val tvVersion = view.findViewById<TextView>(R.id.about_us_app_version)
        // The version line is a formatted string resource with the value from
        // AppUpdateHelper.getCurrentVersion() substituted into it.
        val appUpdateHelper = AppUpdateHelper(requireContext())
        tvVersion.text = getString(R.string.settings_about_us_app_version,
            appUpdateHelper.getCurrentVersion())
        val usAgreementLayout = view.findViewById<View>(R.id.about_us_privacy_detail)
        // Each info row is forced visible here, which overrides whatever visibility the layout
        // gives these rows.
        usAgreementLayout.visibility = View.VISIBLE
        usAgreementLayout.setOnClickListener{
            goWebView(requireContext(),
                "https://www.app-portal.example/portal.php?mod=view&aid=91",
                getString(R.string.about_us_privacy_agreement))
        }
        val usPolicyLayout = view.findViewById<View>(R.id.about_us_users_agreement)
        usPolicyLayout.visibility = View.VISIBLE
        usPolicyLayout.setOnClickListener{
            goWebView(requireContext(),
                "https://www.app-portal.example/portal.php?mod=view&aid=90",
                getString(R.string.about_us_user_protocols))
        }
        val uCollectPostionsLayout = view.findViewById<View>(R.id.about_us_collect_personal_info)
        uCollectPostionsLayout.visibility = View.VISIBLE
        uCollectPostionsLayout.setOnClickListener{
            goWebView(requireContext(),
                "https://www.app-portal.example/portal.php?mod=view&aid=93",
                getString(R.string.about_us_collect_person_info_list))
        }
        val uSharePositionsLayout = view.findViewById<View>(R.id.about_us_third_party_share)
        uSharePositionsLayout.visibility = View.VISIBLE
        uSharePositionsLayout.setOnClickListener{
            goWebView(requireContext(),
                "https://www.app-portal.example/portal.php?mod=view&aid=95",
                getString(R.string.about_us_share_person_info_list))
        }
        val inFillingsLayout = view.findViewById<View>(R.id.about_us_filling_info)
        inFillingsLayout.visibility = View.VISIBLE
        // Unlike the rows above, this row points at the public ICP filing lookup site rather than
        // the app's portal pages.
        inFillingsLayout.setOnClickListener{
            goWebView(
                requireContext(),
                "https://beian.miit.gov.cn",
                getString(R.string.about_us_app_beian_info)
            )
        }
    }

    /**
     * These lifecycle overrides only call through to the base class and add no behavior.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Passes the address, the title and a JavaScript flag of true as string-keyed extras; the call
     * sites use requireContext(), so a tap after the fragment detaches would throw.
     */
    private fun goWebView(context: Context, targetUrl: String, titleText: String) {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("target_url", targetUrl)
        intent.putExtra("javascript_enabled_status", true)
        intent.putExtra("target_title", titleText)
        context.startActivity(intent)
    }
}
