/*
 * Shows page-requested windows in a cancelable dialog that holds a fresh WebView, and swaps
 * full-screen custom views into the activity's container while forcing landscape. It also routes
 * file chooser requests to the system image picker and tells the activity when loading reaches
 * 100. The file callback is parked on the activity until a picker result arrives.
 * WebViewClientImpl keeps link navigation inside the dialog's WebView.
 */
package web.chrome

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pixiv.starter.MainActivity
import com.webgame.starter1666173311819.R

/**
 * Holds the main page WebView and its activity, so callbacks can toggle its visibility and reach
 * the activity's container and loading state.
 */
class DialogWebChromeClient(val webView: WebView, val activity: MainActivity) :
    WebChromeClient() {
    // Pages that ask for a new window are shown in a dialog with their own WebView.
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val rootView = activity.layoutInflater
            .inflate(R.layout.dialog_fragment_web, null, false)
        // Fails fast with the resource name if the dialog layout lacks the expected WebView id.
        val newWebView = rootView.findViewById<WebView>(R.id.web_view)
            ?: throw NullPointerException(
                "Missing required view with ID: " + rootView.resources.getResourceName(R.id.web_view)
            )
        val settings = newWebView.settings
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.setNeedInitialFocus(false)
        settings.allowFileAccess = true
        settings.builtInZoomControls = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.allowUniversalAccessFromFileURLs = false
        // The dialog's WebView does not ask for more windows, so it never opens windows nested
        // inside the dialog.
        settings.setSupportMultipleWindows(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        newWebView.setWebViewClient(WebViewClientImpl(newWebView))
        // A plain WebChromeClient here gives the dialog no custom view, file chooser or progress
        // handling.
        newWebView.setWebChromeClient(WebChromeClient())
        (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
        // The true passed to Dialog makes it cancelable, so back dismisses it; the null listener
        // means nothing is notified then.
        val dialog = WebDialog(rootView.context, null)
        dialog.setContentView(rootView)
        dialog.show()
        // This must follow the transport assignment: sending the message hands the new window to
        // newWebView, and returning true tells WebView the window was created.
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Reverses onShowCustomView: it restores sensor orientation, shows the page again and empties
     * the container.
     */
    override fun onHideCustomView() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        webView.visibility = android.view.View.VISIBLE
        activity.mViewBinding.container.visibility = android.view.View.GONE
        // Clearing the container drops the old custom view, so the next full-screen view is added
        // to an empty container.
        activity.mViewBinding.container.removeAllViews()
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        webView.visibility = android.view.View.GONE
        activity.mViewBinding.container.visibility = android.view.View.VISIBLE
        activity.mViewBinding.container.addView(view)
    }

    override fun onShowFileChooser(
        webView: WebView,
        fileCallback: ValueCallback<Array<Uri>>,
        request: FileChooserParams?
    ): Boolean {
        // Storing the callback lets the activity deliver the picked image when the result comes
        // back under request code 11451.
        activity.filePathCallback = fileCallback
        val imageIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(imageIntent, 11451)
        return true
    }

    override fun onProgressChanged(webView: WebView?, progress: Int) {
        if (progress == 100) {
            activity.finishLoading()
        }
    }
}

class WebDialog(context: Context, cancelListener: DialogInterface.OnCancelListener?) :
    Dialog(context, true, cancelListener)

class WebViewClientImpl(private val webView: WebView) : WebViewClient() {
    /**
     * Loads every link into the captured WebView, which is the dialog's own, and returns true so
     * WebView skips its default handling.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        webView.loadUrl(url)
        return true
    }
}
