/*
 * Offers one button per story query of NovSdk.service(), each reading its input box, checking it,
 * sending the request and writing the reply into the shared tvInfo text view. A successful reply
 * is rendered through JsonFormat.format and a failure as "code, msg", so tvInfo shows whichever
 * answer arrived last. Input checks stop at the first problem with a long Toast and return from
 * the click lambda before any request is made. If NovSdk.service() yields null, the ?. call skips
 * the request and nothing is shown.
 */
package com.elreto.klduanju.story

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.R
import com.elreto.klduanju.utils.JsonFormat
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.nov.api.INovCallback
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.model.NovCategory
import com.bytedance.sdk.nov.api.model.NovStory

class StoryApiActivity : AppCompatActivity() {

  companion object {
    private const val TAG = "StoryApiActivity"
  }

  /**
   * The lazy lookup runs on first access, which only happens inside click handlers, so it always
   * follows the setContentView call in onCreate.
   */
  private val tvInfo by lazy { findViewById<TextView>(R.id.tv_story_api_info) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.story_activity_api)
    // The ?. on each findViewById lets a layout without that button skip its listener instead of
    // throwing.
    findViewById<View>(R.id.btn_story_api_category)?.setOnClickListener {
      // Clearing first means an old result does not stay visible while a new request is pending or
      // after an input check rejects the click.
      tvInfo.text = ""
      NovSdk.service()?.requestCategoryList(object : INovCallback<List<NovCategory>> {
        // onError and onSuccess replace tvInfo's text outright, so when clicks overlap, whichever
        // callback runs last decides what is shown.
        override fun onError(error: DJXError) {
          tvInfo.text = "${error.code}, ${error.msg}"
        }

        override fun onSuccess(data: List<NovCategory>, others: DJXOthers?) {
          tvInfo.text = JsonFormat.format(data)
        }
      })
    }
    findViewById<View>(R.id.btn_story_api_search)?.setOnClickListener {
      tvInfo.text = ""
      val keyword =
        findViewById<EditText>(R.id.et_story_api_search_input).text.toString()
      // Only empty text stops here; whitespace such as " " is not empty and is sent as the keyword
      // exactly as typed.
      if (keyword.isEmpty()) {
        Toast.makeText(it.context, "搜索关键词为空", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      NovSdk.service()?.searchStory(keyword, true, 1, 20, object : INovCallback<List<NovStory>> {
        override fun onError(error: DJXError) {
          tvInfo.text = "${error.code}, ${error.msg}"
        }

        override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
          tvInfo.text = JsonFormat.format(data)
        }
      })
    }
    findViewById<View>(R.id.btn_story_api_query_cate)?.setOnClickListener {
      tvInfo.text = ""
      val catId =
        findViewById<EditText>(R.id.et_story_api_query_cate).text.toString()
      if (catId.isEmpty()) {
        Toast.makeText(it.context, "类目id为空", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      // toIntOrNull also rejects values outside the Int range, so "3000000000" or "12a" give null
      // and the invalid-id Toast below.
      val cateId = catId.toIntOrNull()
      if (cateId == null) {
        Toast.makeText(it.context, "类目id无效", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      NovSdk.service()
        ?.requestStoryByCategory(cateId, 1, 1, 20, object : INovCallback<List<NovStory>> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
    findViewById<View>(R.id.btn_story_api_query_ids)?.setOnClickListener {
      tvInfo.text = ""
      val ids =
        findViewById<EditText>(R.id.et_story_api_query_ids).text.toString()
      if (ids.isEmpty()) {
        Toast.makeText(it.context, "短故事id为空", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      // Comma-separated story ids
      val list = ids.split(",").mapNotNull { it ->
        it.trim().toIntOrNull()
      }
      // Parts that are blank or not numbers are dropped, so "1, 2,x,3" becomes [1, 2, 3], while
      // "a,b" or "," leaves an empty list and reuses the empty-id Toast.
      if (list.isEmpty()) {
        Toast.makeText(it.context, "短故事id为空", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      NovSdk.service()
        ?.requestStoryByIds(list, 1, 20, object : INovCallback<List<NovStory>> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
    // Unlike the other buttons this one does not clear tvInfo, so the previous output stays until
    // this callback replaces it.
    findViewById<View>(R.id.btn_story_api_feed)?.setOnClickListener {
      NovSdk.service()
        ?.requestStoryFeed(1, 20, 1, object : INovCallback<List<NovStory>> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
    // getStoryHistory here and getStoryFavorite below take no input, so these handlers go straight
    // from clearing tvInfo to the request.
    findViewById<View>(R.id.btn_story_api_history)?.setOnClickListener {
      tvInfo.text = ""
      NovSdk.service()
        ?.getStoryHistory(1, 20, object : INovCallback<List<NovStory>> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
    findViewById<View>(R.id.btn_story_api_fav_list)?.setOnClickListener {
      tvInfo.text = ""
      NovSdk.service()
        ?.getStoryFavorite(1, 20, object : INovCallback<List<NovStory>> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
    // Same parse as the category query: empty text and non-Int text each get their own Toast
    // before storyFavorite is called with the number.
    findViewById<View>(R.id.btn_story_api_fav_yes)?.setOnClickListener {
      tvInfo.text = ""
      val id =
        findViewById<EditText>(R.id.et_story_api_fav_yes).text.toString()
      if (id.isEmpty()) {
        Toast.makeText(it.context, "短故事id为空", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      val storyId = id.toIntOrNull()
      if (storyId == null) {
        Toast.makeText(it.context, "短故事id无效", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      NovSdk.service()
        ?.storyFavorite(storyId, object : INovCallback<Boolean> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: Boolean, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
    // Mirrors the favorite handler above but reads et_story_api_fav_no and calls
    // storyFavoriteCancel.
    findViewById<View>(R.id.btn_story_api_fav_no)?.setOnClickListener {
      tvInfo.text = ""
      val id =
        findViewById<EditText>(R.id.et_story_api_fav_no).text.toString()
      if (id.isEmpty()) {
        Toast.makeText(it.context, "短故事id为空", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      val storyId = id.toIntOrNull()
      if (storyId == null) {
        Toast.makeText(it.context, "短故事id无效", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      NovSdk.service()
        ?.storyFavoriteCancel(storyId, object : INovCallback<Boolean> {
          override fun onError(error: DJXError) {
            tvInfo.text = "${error.code}, ${error.msg}"
          }

          override fun onSuccess(data: Boolean, others: DJXOthers?) {
            tvInfo.text = JsonFormat.format(data)
          }
        })
    }
  }
}
