package com.elreto.klduanju.utils

import android.util.Log

/**
 * Every tag is prefixed with "ElretoLog_", so the overloads without a tag log under
 * "ElretoLog_". A null message is logged as an empty string.
 */
object ElretoLog {
  private const val TAG = "ElretoLog"

  @JvmStatic
  fun e() {}

  fun v(msg: String?) { v("", msg) }

  fun v(tag: String, msg: String?) {
    Log.v("${TAG}_$tag", msg ?: "")
  }

  fun d(msg: String?) { d("", msg) }

  fun d(tag: String, msg: String?) {
    Log.d("${TAG}_$tag", msg ?: "")
  }

  fun i(msg: String?) { i("", msg) }

  fun i(tag: String, msg: String?) {
    Log.i("${TAG}_$tag", msg ?: "")
  }

  fun e(msg: String?, throwable: Throwable? = null) { e("", msg, throwable) }

  fun e(tag: String, msg: String?, throwable: Throwable? = null) {
    Log.e("${TAG}_$tag", msg ?: "", throwable)
  }

  fun w(msg: String?) { w("", msg) }

  fun w(tag: String, msg: String?) {
    Log.w("${TAG}_$tag", msg ?: "")
  }
}
