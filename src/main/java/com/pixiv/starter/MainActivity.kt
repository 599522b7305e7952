/*
 * Hosts one WebView that loads the URL from string resources, with a hidden container and a
 * centered progress spinner stacked above it in one FrameLayout. The WebView is handed to both
 * clients, and the chrome client also gets the activity, which exposes finishLoading to hide the
 * spinner. filePathCallback holds a pending file-chooser callback until onActivityResult answers
 * it once and clears it.
 */
package com.pixiv.starter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.webgame.starter1666173311819.R
import web.chrome.DialogWebChromeClient
import web.chrome.WebViewClientImpl

/**
 * Views are built in code; children added later are drawn on top, so container covers the WebView
 * and the spinner covers both.
 */
class ActivityMainBinding(context: Context) {
    val webView = WebView(context)
    /**
     * Starts GONE, so at launch only the WebView and the spinner are on screen.
     */
    val container = FrameLayout(context).apply { visibility = View.GONE }
    val loading = ProgressBar(context)
    val root = FrameLayout(context).apply {
        addView(webView)
        addView(container)
        // -2 is WRAP_CONTENT in both directions, so the spinner keeps its natural size in the
        // middle.
        addView(loading, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
    }
}

class MainActivity : Activity() {
    lateinit var mViewBinding: ActivityMainBinding
    /**
     * Non-null only while a chooser waits for its result.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewBinding = ActivityMainBinding(this)
        setContentView(mViewBinding.root)
        with(mViewBinding.webView) {
            settings.javaScriptEnabled = true
            // With multiple windows on, the page's new-window requests reach the chrome client's
            // onCreateWindow.
            settings.setSupportMultipleWindows(true)
            // Inside with, this is the WebView, so the MainActivity reference must be spelled
            // this@MainActivity.
            setWebViewClient(WebViewClientImpl(this))
            setWebChromeClient(DialogWebChromeClient(this, this@MainActivity))
            loadUrl(getString(R.string.url))
        }
    }

    fun finishLoading() {
        mViewBinding.loading.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 11451) {
            // OK with a data Uri gives arrayOf(uri); a cancel or a missing Uri gives null, which
            // is still delivered so the page learns nothing was picked.
            filePathCallback?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
            // Cleared so a later result with the same code cannot answer the same callback twice.
            filePathCallback = null
        }
    }
}
