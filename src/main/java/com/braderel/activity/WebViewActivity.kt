/*
 * Shows a web page whose title and URL arrive as intent extras, loading it only when
 * NetworkConnectivity reports a connection and otherwise showing an empty-state layout with a
 * no-internet message. onCreate reads the extras, wires the back and retry buttons, makes the
 * first load attempt, then sets up the snackbar click handler. The retry button repeats the same
 * connectivity check and load path. loadUrlInWebView enables JavaScript and attaches a chrome
 * client that shows the progress bar only during the middle of loading. On destroy the network
 * receiver is unregistered, and an error from that step is tolerated.
 */
package com.braderel.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.braderel.R
import com.braderel.base.BaseActivity
import com.braderel.utility.NetworkConnectivity

import kotlinx.android.synthetic.main.activity_webview.*

class WebViewActivity : BaseActivity() {
    companion object {
        private val TAG = WebViewActivity::class.java.simpleName
    }

    var activityTitle = ""
    var urlPath = ""
    private var mStatusCode = -1
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {}
    }

    private var isSnackBarVisible = false
    private var mNetworkReceiver: BroadcastReceiver? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadUrlInWebView(data: String) {
        val webSettings = webViewPrivacy.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webViewPrivacy.loadUrl(urlPath)
        webViewPrivacy.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)
                // The bar shows only while progress is strictly between 5 and 85: for example 50
                // shows it, while 3 or 100 hide it, so it stays hidden at the very start and once
                // loading is nearly done.
                if (progress > 5 && progress < 85) {
                    progressBarPrivacy.visibility = View.VISIBLE
                } else {
                    progressBarPrivacy.visibility = View.GONE
                }
            }
        })
    }

    private fun registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    // Records whether the device is offline, then wires the snackbar click; any exception here is
    // printed and swallowed so onCreate can still finish.
    private fun setupSnackBar() {
        try {
            isSnackBarVisible =
                    !NetworkConnectivity.isConnected()
            layout_snack_check_internet_web.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) { // Preventing multiple clicks, using threshold of 1 second
                    // A click within 1000 ms of the last recorded one is ignored: for example, a
                    // click at 5000 ms after one at 4400 ms gives 600, which is below 1000, so it
                    // is dropped.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    isSnackBarVisible = false
                    // The Handler is created inside onClick on the main thread, so the broadcast
                    // is posted to the main looper one second after the accepted click.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            sendBroadcast(Intent())
                        }
                    }, 1000)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        setContentView(R.layout.activity_webview)
        // The !! throws if the activity was started without extras, while a missing key yields an
        // empty string.
        activityTitle = intent.extras!!.getString("activityTitle", "")
        urlPath = intent.extras!!.getString("urlPath", "")
        textView_webView_title.text = activityTitle
        imgBackPri.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        button_retry_webView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (NetworkConnectivity.isConnected()) {
                    loadUrlInWebView("")
                    layout_empty_webView.setVisibility(View.GONE)
                    progressBarPrivacy.setVisibility(View.GONE)
                } else {
                    showHideEmptyView(true, getString(R.string.no_internet))
                }
            }
        })
        // Both overlays start hidden, so the connectivity check below alone decides whether the
        // empty view appears.
        layout_empty_webView.setVisibility(View.GONE)
        progressBarPrivacy.setVisibility(View.GONE)
        if (NetworkConnectivity.isConnected()) {
            loadUrlInWebView("")
            layout_empty_webView.setVisibility(View.GONE)
            progressBarPrivacy.setVisibility(View.GONE)
        } else {
            showHideEmptyView(true, getString(R.string.no_internet))
        }
        setupSnackBar()
    }

    // The message text is only replaced when showing; hiding leaves the previous text in place.
    private fun showHideEmptyView(isShow: Boolean, message: String) {
        if (isShow) {
            layout_empty_webView.setVisibility(View.VISIBLE)
            textView_content_webView.text = message
        } else {
            layout_empty_webView.setVisibility(View.GONE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // catching it lets onDestroy still reach super.onDestroy.
    private fun unregisterNetworkChanges() {
        try {
            unregisterReceiver(mNetworkReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        unregisterNetworkChanges()
        super.onDestroy()
    }
}
