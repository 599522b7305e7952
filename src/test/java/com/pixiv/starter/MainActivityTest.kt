/*
 * Robolectric tests run MainActivity through its full setup lifecycle, then call the chrome
 * client's callbacks directly and check the effects on views, loaded URLs and started activities.
 * JUnit builds a new class instance per test, so every test gets a fresh activity and WebView. The
 * chrome client is read back from the WebView shadow, so a different client type fails the cast
 * before any test runs.
 */
package com.pixiv.starter

import android.app.Activity.*
import android.content.Intent
import android.net.Uri
import android.os.*
import android.view.View
import android.webkit.ValueCallback
import com.webgame.starter1666173311819.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import web.chrome.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.mViewBinding.webView
    private val chrome = shadowOf(web).webChromeClient as DialogWebChromeClient

    @Test
    fun start() {
        assertEquals(activity.getString(R.string.url), shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient is WebViewClientImpl)
        val loading = activity.mViewBinding.loading
        // At 99 the spinner must still show; only 100 hides it.
        chrome.onProgressChanged(web, 99)
        assertTrue(loading.isShown)
        chrome.onProgressChanged(web, 100)
        assertFalse(loading.isShown)
    }

    @Test
    fun newWindow() {
        val transport = web.WebViewTransport()
        // The new WebView is passed back through the message's transport; returning true claims
        // the request.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val view = transport.webView!!
        assertTrue(view.isShown)
        // A link followed inside the popup is expected to load in that same popup.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "http://b/")
        assertEquals("http://b/", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun fullScreen() {
        val video = View(activity)
        chrome.onShowCustomView(video, null)
        // The custom view replaces the WebView on screen and orientation 0, landscape, is
        // requested.
        assertTrue(video.isShown && !web.isShown && activity.requestedOrientation == 0)
        chrome.onHideCustomView()
        // Hiding detaches the custom view and shows the WebView again.
        assertTrue(web.isShown && video.parent == null)
    }

    @Test
    fun fileUpload() {
        val answers = ArrayList<Array<Uri>?>()
        val image = Uri.parse("content://media/1")
        // The same Uri comes back both times, but only the OK pass yields it; the cancel must give
        // null because onActivityResult checks resultCode.
        for (code in listOf(RESULT_OK, RESULT_CANCELED)) {
            chrome.onShowFileChooser(web, ValueCallback { answers.add(it) }, null)
            val request = shadowOf(activity).nextStartedActivityForResult
            // Must equal the code MainActivity.onActivityResult checks, or the callback is never
            // answered.
            assertEquals(11451, request.requestCode)
            shadowOf(activity).receiveResult(request.intent, code, Intent().setData(image))
        }
        assertArrayEquals(arrayOf(image), answers[0])
        assertNull(answers[1])
    }
}
