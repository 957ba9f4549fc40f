/*
 * Shows a privacy policy fetched from the server in a WebView and reports lost connectivity with a
 * snackbar. onCreate sets up the toolbar and a light status bar, then calls privacyPolicy(), whose
 * asynchronous callback loads the response's data.content into the WebView and hides the progress
 * bar. onInternetConnectivityChanged, invoked through DroidListener, updates the
 * isNetworkAvailable flag, dismisses the snackbar on reconnect or schedules showNetworkSnackBar on
 * loss, and broadcasts Consts.ACTION_CHECK_INTERNET either way. The snackbar is created once and
 * reused for every later disconnection.
 */
package com.braderel.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.braderel.R
import com.braderel.api.RetrofitHelper
import com.braderel.base.BaseActivity
import com.braderel.checkinternet.DroidListener
import com.braderel.utility.Consts
import com.braderel.utility.ServiceHelper
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PrivacyPolicyActivity : BaseActivity(),DroidListener {
    private lateinit var serviceHelper: ServiceHelper
    /**
     * Stays null until the first showNetworkSnackBar run creates it, which is why the connected
     * branch checks for null before dismissing.
     */
    var snackBar: Snackbar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarPrivacy))
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)

        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Must be assigned before privacyPolicy() runs, because that method reads serviceHelper to
        // build the request.
        serviceHelper = ServiceHelper()
        privacyPolicy()
    }

    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        // Only a real change of state is acted on, so a repeated report of the same state sends no
        // extra broadcast.
        if (isNetworkAvailable != isConnected) {
            isNetworkAvailable = isConnected
            if (isConnected) {
                if (snackBar!=null &&snackBar!!.isShown)
                snackBar!!.dismiss()
            } else {
                // The flag is checked again after 2000 ms, so a connection that returns within two
                // seconds never shows the snackbar. With the 1000 ms delay inside
                // showNetworkSnackBar, the bar appears about three seconds after the drop.
                Handler().postDelayed({
                    if (!isNetworkAvailable) {
                        showNetworkSnackBar()
                    }
                }, 2000)
            }
            val refreshIntent = Intent()
            refreshIntent.action = Consts.ACTION_CHECK_INTERNET
            sendBroadcast(refreshIntent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun privacyPolicy()
    {
        val fieldMap: HashMap<String, String> = RetrofitHelper().fieldMap
        val call: Call<ResponseBody>? = serviceHelper.getAPI?.getPrivacypolicy(fieldMap)

        // Both callbacks run after the request completes. The progress bar is hidden on every path
        // except a parsed response that lacks a data object with a content field, where it stays
        // visible.
        call!!.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>?) {
                try {
                    // A null or non-JSON body throws here and falls into the catch, which hides
                    // the progress bar and shows a toast.
                    var objectResponse = JSONObject(response?.body()?.string())
                    Log.e("response",objectResponse.toString())
                    if (objectResponse.has("data")) {
                        val data: JSONObject? = objectResponse.optJSONObject("data")
                        if (data != null && data.has("content")) {
                            val content: String = data.optString("content")
                            val webView: WebView? = findViewById(R.id.webView)
                            webView!!.loadData(content, "text/html", "UTF-8")
                            webView!!.getSettings().setJavaScriptEnabled(true)

                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    Toast.makeText(this@PrivacyPolicyActivity, "Please try again later", Toast.LENGTH_SHORT).show()
                }
            }
            // A transport failure only hides the progress bar and shows no message.
            override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            }
        })
    }

    fun showNetworkSnackBar() {
        // The try covers only the scheduling call. Code inside the delayed runnable runs later,
        // outside this block.
        try {
            Handler().postDelayed({
                // Posting to the layout runs the snackbar setup on that view's message queue once
                // the 1000 ms delay has passed.
                findViewById<ConstraintLayout>(R.id.mainPrivacy).post(Runnable {
                    // Built only once, so later calls skip setup and only show the existing bar if
                    // it is hidden.
                    if (snackBar == null) {
                        snackBar = Snackbar.make(findViewById<ConstraintLayout>(R.id.mainPrivacy), getString(R.string.no_internet), Snackbar.LENGTH_INDEFINITE)
                        snackBar!!.setActionTextColor(Color.YELLOW)
                        // The actual retry handling is attached to the action view in onShown.
                        snackBar!!.setAction(getString(R.string.label_retry), View.OnClickListener {
                        })
                        snackBar!!.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar?>() {
                            override fun onShown(transientBottomBar: Snackbar?) {
                                super.onShown(transientBottomBar)
                                val snackbarActionView = transientBottomBar!!.view.findViewById<View>(R.id.snackbar_action)
                                // Set each time the bar is shown. A click dismisses it, sends the
                                // connectivity-check broadcast and disables the button for 2000 ms
                                // so rapid taps cannot send repeated broadcasts.
                                snackbarActionView.setOnClickListener { view: View ->
                                    snackBar!!.dismiss()
                                    view.isEnabled = false
                                    val refreshIntent = Intent()
                                    refreshIntent.action = Consts.ACTION_CHECK_INTERNET
                                    sendBroadcast(refreshIntent)
                                    Handler().postDelayed({ view.isEnabled = true }, 2000)
                                }
                            }
                        })
                        val snackBarView = snackBar!!.view
                        val params = snackBarView.layoutParams as FrameLayout.LayoutParams
                        params.gravity = Gravity.BOTTOM
                        snackBar!!.view.layoutParams = params
                    }
                    // Guards against calling show() again on a bar that is already visible.
                    if (!snackBar!!.isShown) {
                        snackBar!!.show()
                    }
                })
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
