/*
 * Shows the detail page for one drama passed in as JSON arguments: cover, title, favorite count,
 * description, a type chip, update state, an episode number list and a grid of nine
 * recommendations. onViewCreated decodes the arguments before initView, because initView reads
 * currDrama throughout. Episode statuses and recommendations arrive through asynchronous DJX
 * service callbacks that refill the adapters. Favor toggles call the service, then post a
 * DramaFavorEvent on Bus. The fragment's own bus listener mirrors events for the same drama into
 * the favor text and icon once isInited is set. Episode and recommendation clicks either hand
 * playback to a hosting DramaCustomDetailActivity and pop this page, or start that activity
 * through playDrama.
 */
package com.elreto.klduanju.drama.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DramaFavorEvent
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.drama.adapter.DramaItemListAdapter
import com.elreto.klduanju.drama.adapter.DramaNumberListAdapter
import com.elreto.klduanju.search.SearchResultActivity
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.views.GridSpaceDecoration
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.business.view.DJXRoundImageView
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXEpisodeStatus
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.google.gson.Gson
import com.hjq.shape.view.ShapeTextView
import com.nex3z.flowlayout.FlowLayout
import com.squareup.picasso.Picasso

class DramaInfoDetailFragment : Fragment() {
    companion object {
        private const val TAG = "DramaInfoDetailFragment"

        const val DRAMA_OBJECT_JSON = "drama_object_json"
        const val DRAMA_ID = "drama_id"

        const val DRAMA_INDEX = "drama_index"

        const val DRAMA_DURATION = "drama_duration"

        /**
         * Serializes the drama with Gson and stores it along with its id, the entry episode index
         * and the play duration under the companion keys. onViewCreated reads them back with those
         * same keys, taking currDramaId from the decoded drama rather than from DRAMA_ID.
         */
        fun newInstance(drama: DJXDrama, currIndex: Int, duration: Long): Fragment {
            val fragment = DramaInfoDetailFragment()
            val args = Bundle()
            val json = Gson().toJson(drama)
            args.putString(DRAMA_OBJECT_JSON, json)
            args.putLong(DRAMA_ID, drama.id)
            args.putInt(DRAMA_INDEX, currIndex)
            args.putLong(DRAMA_DURATION, duration)
            fragment.arguments = args
            return fragment
        }
    }

    private var currDramaId: Long = 0
    /**
     * Play duration from the arguments. The watch button passes it to playDrama, same-drama
     * recommendation clicks pass it to the host, and currDuration exposes it.
     */
    private var duration: Long = 0

    /**
     * Entry episode index from the arguments, or 1 when there are none. Episode clicks outside the
     * host activity compare against it.
     */
    var currIndex: Int = 1
        private set

    /**
     * Assigned only in onViewCreated. If the arguments are null it stays uninitialized, and
     * initView's first read throws UninitializedPropertyAccessException. Clicks and bus events
     * change its index and isFavor later.
     */
    lateinit var currDrama: DJXDrama
        private set

    // 详情界面返回按钮
    private lateinit var dramaDetailBackBtn: ImageView

    private lateinit var titleBarFrameLayout: FrameLayout

    private lateinit var dramaTitleTextView: TextView

    private lateinit var favorTextView: TextView
    private lateinit var favorImageView: ImageView

    private lateinit var dramaNumListView: RecyclerView

    private lateinit var dramaNumListAdapter: DramaNumberListAdapter

    /**
     * True means a single horizontal row; false means a five-column grid. The expand button flips
     * it.
     */
    private var isHorizontalLayout = true

    // 追剧推荐列表
    private lateinit var dramaItemListView: RecyclerView

    private lateinit var dramaItemListAdapter: DramaItemListAdapter

    /**
     * Lets the scroll listener change the title bar once, when the view leaves the top, instead of
     * on every scroll event.
     */
    private var isScrolledToTop = true
    /**
     * Set only after initView, so bus events that arrive before the lateinit views exist are
     * dropped instead of touching them.
     */
    private var isInited = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.drama_info_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // Gson builds a new DJXDrama from the JSON, so later edits to currDrama.index or
            // isFavor do not reach the object given to newInstance.
            val drama = Gson().fromJson(it.getString(DRAMA_OBJECT_JSON), DJXDrama::class.java)
            currDrama = drama
            currDramaId = drama.id
            currIndex = it.getInt(DRAMA_INDEX)
            duration = it.getLong(DRAMA_DURATION)
        }
        // Registered before initView; isInited holds events back until the views exist. The
        // listener is removed in onDestroy.
        Bus.getInstance().addListener(listener)

        initView(view)
        isInited = true
    }

    private fun init() {

    }

    private fun initView(view: View) {
        // Detail返回按钮
        dramaDetailBackBtn = view.findViewById<ImageView>(R.id.drama_detail_back).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                activity?.onBackPressed()
            }
        }
        // 短剧标题
        dramaTitleTextView = view.findViewById<TextView>(R.id.drama_detail_title_text).apply {
            visibility = View.VISIBLE
        }

        // When hosted by DramaCustomDetailActivity, popping the back stack closes this detail
        // page. Otherwise a new DramaCustomDetailActivity starts at the drama's current index with
        // the stored duration.
        view.findViewById<View>(R.id.drama_detail_go_watch).setOnClickListener {
            var activity = activity
            if (activity is DramaCustomDetailActivity) {
                activity?.supportFragmentManager?.popBackStack()
            } else {
                val context = requireContext()
                playDrama(context, currDrama.index, duration)
            }
        }

        titleBarFrameLayout = view.findViewById(R.id.drama_detail_titlebar_framelayout)

        // 滚动时切换标题栏
        val scrollView = view.findViewById<NestedScrollView>(R.id.drama_detail_scroll_view)
        // Example: scrolling from 0 to 40 shows the drama title on a grey bar at alpha 128 of 255.
        // A further scroll to 80 changes nothing because isScrolledToTop is already false.
        // Returning to 0 restores the default text and a transparent bar.
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            // 获取ScrollView的当前滚动位置
            val scrollY = scrollView.scrollY
            // 判断当前滚动位置是否为0
            if (scrollY == 0) {
                isScrolledToTop = true
                dramaTitleTextView.text = "剧集详情"
                titleBarFrameLayout.setBackgroundColor(Color.TRANSPARENT)
            } else if (scrollY > 0 && isScrolledToTop) {
                isScrolledToTop = false
                dramaTitleTextView.text = currDrama.title
                val backgroundColor = Color.argb(128, 94, 94, 94)
                titleBarFrameLayout.background = ColorDrawable(backgroundColor)
            }
        }

        favorTextView = view.findViewById(R.id.drama_detail_favor_text)
        favorImageView = view.findViewById(R.id.drama_detail_favor_state_icon)
        val goFavor = view.findViewById<View>(R.id.drama_detail_go_favor)
        // The initial favor text and icon come from the isFavor flag of the decoded drama.
        if (currDrama.isFavor) {
            favorTextView.text = goFavor.resources.getString(R.string.djx_drama_is_favor_text)
            favorImageView.setImageResource(R.drawable.djx_favor_selected)
        } else {
            favorTextView.text = goFavor.resources.getString(R.string.djx_drama_favor_text)
            favorImageView.setImageResource(R.drawable.djx_favor_unselected)
        }
        // Branches on the current isFavor: a favored drama sends false, any other sends true.
        // Text, icon and isFavor change only in onSuccess. A failed call keeps the old state and
        // shows a toast with the error code and message.
        goFavor.setOnClickListener {
            if (currDrama.isFavor) {
                DJXSdk.service().favorDrama(
                    currDrama.id,
                    false,
                    object : IDJXService.IDJXCallback<Any> {
                        override fun onSuccess(data: Any?, others: DJXOthers?) {
                            // Other Bus listeners learn the new state through this event.
                            Bus.getInstance().sendEvent(DramaFavorEvent(currDrama.id, false))    // 发event通知自动更新
                            favorTextView.text = goFavor.resources.getString(R.string.djx_drama_favor_text)
                            favorImageView.setImageResource(R.drawable.djx_favor_unselected)
                            currDrama.isFavor = false
                        }

                        override fun onError(error: DJXError) {
                            Toast.makeText(
                                goFavor.context,
                                "取消收藏失败 code=${error.code}, msg=${error.msg}",
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                    })
            } else {
                DJXSdk.service().favorDrama(
                    currDrama.id,
                    true,
                    object : IDJXService.IDJXCallback<Any> {
                        override fun onSuccess(data: Any?, others: DJXOthers?) {
                            Bus.getInstance().sendEvent(DramaFavorEvent(currDrama.id, true))    // 发event通知自动更新
                            favorTextView.text = goFavor.resources.getString(R.string.djx_drama_is_favor_text)
                            favorImageView.setImageResource(R.drawable.djx_favor_selected)
                            currDrama.isFavor = true
                        }

                        override fun onError(error: DJXError) {
                            Toast.makeText(
                                goFavor.context,
                                "收藏短剧失败 code=${error.code}, msg=${error.msg}",
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                    })
            }
        }

        // 剧集封面 封面宽高3:4
        val imageView = view.findViewById<DJXRoundImageView>(R.id.drama_detail_cover)
        // Converts 135x180 dp (3:4) to pixels for the screen density. At density 2.0 that gives
        // 270x360 px, which centerCrop fills.
        val width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135F, requireContext().resources.displayMetrics)
                .toInt()
        val height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180F, requireContext().resources.displayMetrics)
                .toInt()
        // Exceptions while building the request, for example Uri.parse given a null cover URL, are
        // only logged.
        try {
            Picasso.get().load(Uri.parse(currDrama.coverImage))
                .resize(width, height)
                .centerCrop()
                .into(imageView)
        } catch (ex: Exception) {
            ElretoLog.d(TAG, ex.message)
        }

        // 剧集名字
        val nameTitle = view.findViewById<TextView>(R.id.drama_name_title)
        nameTitle.text = currDrama.title

        // 剧集收藏数量
        val favorNum = view.findViewById<TextView>(R.id.drama_favor_num)
        // Formats the drama's favorite count into the drama_detail_favor_desc string.
        favorNum.text =
            favorNum.context.getString(R.string.drama_detail_favor_desc, currDrama.favoriteCount)


        // 剧集介绍
        val introduce = view.findViewById<TextView>(R.id.drama_detail_introduce)
        introduce.text = currDrama.desc

        // 短剧标签
        val label = view.findViewById<FlowLayout>(R.id.drama_label)
        // Builds a single chip from the drama's type string. Padding, corner radius and stroke
        // width are raw pixels, not dp, and stroke and fill share one dark grey.
        val labelView = TextView(requireContext())
        labelView.text = currDrama.type
        labelView.setTextColor(Color.WHITE)
        labelView.setPadding(12, 8, 12, 8)
        labelView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = 15F
        drawable.setStroke(2, Color.DKGRAY)
        drawable.setColor(Color.DKGRAY)
        labelView.background = drawable
        // Tapping the chip opens SearchResultActivity with the chip text under key_word.
        labelView.setOnClickListener {
            val intent = Intent(label.context, SearchResultActivity::class.java)
            intent.putExtra("key_word", labelView.text)
            label.context.startActivity(intent)
        }
        label.addView(labelView)

        // 更新状态
        val status = view.findViewById<TextView>(R.id.drama_detail_update_state)
        // Status 0 maps to the finished text and any other value to the unfinished text. Both are
        // formatted with the total episode count.
        val statusDesc = if (currDrama.status == 0) "已完结" else "未完结"
        status.text =
            status.context.getString(R.string.drama_detail_update_state, statusDesc, currDrama.total)

        // 剧集列表
        dramaNumListView = view.findViewById(R.id.drama_detail_number_list)
        // With DramaCustomDetailActivity as host, the host plays the tapped index with this
        // fragment's duration, the index is stored and the page is popped. Otherwise playDrama
        // starts the player with duration 0. playDrama already sets currDrama.index, and the check
        // after it repeats that only when the index differs from the entry index.
        val listener = object : DramaNumberListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, index: Int) {
                val b = activity is DramaCustomDetailActivity
                if (b) {
                    val fragment = activity as DramaCustomDetailActivity
                    fragment.playDrama(TAG, index, currDuration)
                    currDrama.index = index
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    val context = requireContext()
                    playDrama(context, index, 0)
                    if (currIndex != index) currDrama.index = index
                }
            }
        }

        // Starts as one horizontal row, matching the initial isHorizontalLayout of true.
        dramaNumListView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        dramaNumListAdapter = DramaNumberListAdapter(
            requireContext(), currDrama.id, currDrama.index, listener
        )
        dramaNumListView.adapter = dramaNumListAdapter

        // Statuses use AppUtil's default free set for the drama's total, as the player does.
        getEpisodesStatusList(currDrama.id, AppUtil.getDefaultDramaFreeSet(requireContext(), currDrama.total))

        // 展开短剧列表按钮
        val expandDramaListBtn =
            view.findViewById<ShapeTextView>(R.id.drama_number_list_change_btn)
        expandDramaListBtn.setOnClickListener {
            // All decorations are removed first so repeated toggles do not stack spacing; only the
            // grid state adds one GridSpaceDecoration back. Each toggle builds a new, empty
            // adapter, so the statuses are requested again to fill it.
            while (dramaNumListView.itemDecorationCount > 0) {
                dramaNumListView.removeItemDecorationAt(0)
            }
            val layoutManager: RecyclerView.LayoutManager
            if (isHorizontalLayout) {
                // Five columns: 23 episodes fill four rows of five and a fifth row of three.
                layoutManager = GridLayoutManager(requireContext(), 5)
                setupListAdapter(layoutManager, currDrama.id, currDrama.index, listener)
                dramaNumListView.addItemDecoration(GridSpaceDecoration(15))
                getEpisodesStatusList(
                    currDrama.id,
                    AppUtil.getDefaultDramaFreeSet(requireContext(), currDrama.total)
                )
                expandDramaListBtn.text = "收起"
                isHorizontalLayout = false
            } else {
                layoutManager =
                    LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                setupListAdapter(layoutManager, currDrama.id, currDrama.index, listener)
                getEpisodesStatusList(
                    currDrama.id,
                    AppUtil.getDefaultDramaFreeSet(requireContext(), currDrama.total)
                )
                expandDramaListBtn.text = "展开"
                isHorizontalLayout = true
            }
        }

        // 追剧推荐列表
        dramaItemListView = view.findViewById(R.id.drama_detail_recommend_list)
        // Acts only when the host is DramaCustomDetailActivity; in any other host the click does
        // nothing. A different drama goes to the host through switchDrama, and this fragment is
        // hidden, not removed. The same drama plays the tapped index with this fragment's duration
        // and pops the page.
        val itemClickListener = object : DramaItemListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, index: Int, drama: DJXDrama) {
                // 详情页间切换
                val activity = activity
                if (activity is DramaCustomDetailActivity) {
                    if (drama.id != currDrama.id) {
                        activity.switchDrama(
                            TAG,
                            drama,
                            DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
                        )
                        // 隐藏当前详情fragment
                        activity.supportFragmentManager.beginTransaction().hide(this@DramaInfoDetailFragment).commit()
                    } else {
                        if (this@DramaInfoDetailFragment.activity is DramaCustomDetailActivity) {
                            activity.playDrama(TAG, index, duration)
                            currDrama.index = index
                            this@DramaInfoDetailFragment.activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                    currDrama.index = index
                }
            }
        }

        dramaItemListView.layoutManager = GridLayoutManager(requireContext(), 3)
        dramaItemListAdapter = DramaItemListAdapter(requireContext())
        dramaItemListAdapter.titleTextColor = Color.parseColor("#F5F5F5")
        dramaItemListAdapter.infoTextColor = Color.parseColor("#D6D6D6")
        dramaItemListAdapter.itemClickListener = itemClickListener
        dramaItemListView.adapter = dramaItemListAdapter
        dramaItemListView.addItemDecoration(GridSpaceDecoration(10))
        // Requests page 1, and the change button requests page 1 again. What changes on screen
        // depends only on what the service returns for that repeated request.
        getRecommendDramaList(1)
        view.findViewById<TextView>(R.id.drama_detail_recommend_change)
            .setOnClickListener {
                getRecommendDramaList(1)
            }
    }

    /**
     * Read by the episode click listener when it hands the duration to the host activity.
     */
    val currDuration: Long
        get() = duration

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onViewCreated and uses the same field instance, so the
        // registration made there is the one removed.
        Bus.getInstance().removeListener(listener)
    }

    /**
     * Requests pageNum with a page size of nine, which fills three rows of the three-column grid.
     * On success the adapter is cleared and then filled, so the list is replaced rather than
     * appended. The error toast is shown only while a context is attached.
     */
    private fun getRecommendDramaList(pageNum: Int) {
        DJXSdk.service()
            .requestAllDramaByRecommend(pageNum, 9, object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onError(error: DJXError) {
                    context?.let {
                        Toast.makeText(it, "获取猜你喜欢短剧列表失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                    ElretoLog.d(TAG, "request failed, code = $error")
                }

                override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                    ElretoLog.d(TAG, "request success, drama size = ${dataList?.size}")
                    dramaItemListAdapter.clear()
                    dramaItemListAdapter.addData(dataList)
                }
            })
    }

    /**
     * Fetches per-episode status for the drama and free set. onSuccess reads the
     * dramaNumListAdapter field when the callback runs. So after a layout toggle, whichever
     * adapter is current at that moment gets the data.
     */
    private fun getEpisodesStatusList(dramaId: Long, freeSet: Int) {
        DJXSdk.service().getEpisodesStatus(dramaId, freeSet,
            object : IDJXService.IDJXCallback<List<DJXEpisodeStatus>> {
                override fun onSuccess(data: List<DJXEpisodeStatus>?, others: DJXOthers?) {
                    ElretoLog.i(TAG, "DJXEpisodeStatuses: $data")
                    dramaNumListAdapter.clear()
                    dramaNumListAdapter.addData(data)
                }

                override fun onError(error: DJXError) {
                    ElretoLog.e(TAG, "请求解锁进度失败")
                    // context is null once the fragment is detached, and then the toast is
                    // skipped.
                    val ctx = context ?: return
                    Toast.makeText(
                        ctx,
                        "请求剧集信息失败,Error = $error",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Hands the drama to DramaCustomDetailActivity through its static outerDrama and enterFrom
     * fields, not the intent, so both are set before startActivity. currDrama.index is set to the
     * entry episode first. A negative duration leaves key_drama_play_duration out, while 0 or more
     * is sent. The insert positions come from AppUtil, based on the total episode count.
     */
    private fun playDrama(context: Context, enterIndex: Int, duration: Long) {
        val intent = Intent(context, DramaCustomDetailActivity::class.java)
        currDrama.index = enterIndex
        DramaCustomDetailActivity.outerDrama = currDrama
        DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED
        intent.putExtra("key_drama_hide_reward_dialog", true)
        intent.putExtra("key_drama_enable_continues_unlock", false)
        intent.putExtra("key_drama_enable_infinity", true)
        intent.putExtra("key_drama_insert_draw_ad", true)
        if (duration >= 0) {
            intent.putExtra("key_drama_play_duration", duration)
        }
        intent.putExtra("from_gid", currDrama.groupId)
        intent.putExtra(
            "key_drama_insert_draw_ad_config",
            AppUtil.getInsertPositions(currDrama.total)
        )
        context.startActivity(intent)
    }

    /**
     * Kept as a field so onDestroy can remove this same instance. It ignores events other than
     * DramaFavorEvent, and any event before isInited is set.
     */
    private val listener = IBusListener {
        if (it is DramaFavorEvent) {
            if (isInited) {
                onDramaFavorEvent(it)
            }
        }
    }

    /**
     * Applies only to the drama on screen and stores the new state in currDrama. Exceptions are
     * logged, for example from reading resources after the fragment has detached, which throws.
     */
    private fun onDramaFavorEvent(it: DramaFavorEvent) {
        try {
            if (currDrama.id == it.dramaId) {
                currDrama.isFavor = it.favorStatus
                if (it.favorStatus) {
                    favorTextView.text =
                        resources.getString(R.string.djx_drama_is_favor_text)

                    favorImageView.setImageResource(R.drawable.djx_favor_selected)
                } else {
                    favorTextView.text = resources.getString(R.string.djx_drama_favor_text)
                    favorImageView.setImageResource(R.drawable.djx_favor_unselected)
                }
            }
        } catch (ex: Exception) {
            ElretoLog.d("DramaInfoDetailFragment", ex.message)
        }
    }

    /**
     * Swaps in a new adapter for the given drama and selected index and attaches the given layout
     * manager. The new adapter has no statuses until getEpisodesStatusList returns.
     */
    private fun setupListAdapter(
        layoutManager: RecyclerView.LayoutManager,
        dramaId: Long,
        index: Int,
        clickListener: DramaNumberListAdapter.OnItemClickListener
    ) {
        dramaNumListAdapter = DramaNumberListAdapter(
            requireContext(), dramaId, index, clickListener
        )
        dramaNumListView.layoutManager = layoutManager
        dramaNumListView.adapter = dramaNumListAdapter
    }
}
