// Stand-in for JPush's Android client: no registry reached here serves it and its servers can't be reached.
// It keeps what it is told, for tests, and logs each call.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
    var debug = false
    var initialized = false
    var resumed = false
    var tags: Set<String>? = null

    fun setDebugMode(debug: Boolean) {
        this.debug = debug
        Log.d("JPush", "setDebugMode $debug")
    }

    fun init(context: Context) {
        initialized = true
        Log.d("JPush", "init")
    }

    fun resumePush(context: Context) {
        resumed = true
        Log.d("JPush", "resumePush")
    }

    fun setTags(context: Context, sequence: Int, tags: Set<String>) {
        this.tags = tags
        Log.d("JPush", "setTags $sequence $tags")
    }
}
