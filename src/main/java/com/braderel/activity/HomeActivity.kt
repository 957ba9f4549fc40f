/*
 * Shows a one-time welcome screen. Its go button opens MainActivity and stores in StoreUserData
 * that the welcome was seen, so on later launches onCreate reads that flag and goes straight to
 * MainActivity.
 */
package com.braderel.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.braderel.R
import com.braderel.utility.Consts
import com.braderel.utility.StoreUserData

class HomeActivity : AppCompatActivity() {

    private lateinit var txtcategory: TextView
    private lateinit var txtcopy: TextView
    private lateinit var txtupdate: TextView
    private lateinit var txtcatdesc: TextView
    private lateinit var txtcopydesc: TextView
    private lateinit var txtupdatedesc: TextView
    private lateinit var txtTitle: TextView
    private lateinit var btngo: ImageView
    /**
     * Created at the start of onCreate, before the flag read and the click listener use it.
     */
    internal var storeUserData: StoreUserData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        storeUserData = StoreUserData(this)
        val welcomeShown = storeUserData!!.getBoolean(Consts.WELCOME_SCREEN_SHOW)
        // finish() only marks the activity to close, so execution continues and the layout below
        // is still inflated.
        if (welcomeShown) {
            startActivity(Intent(this@HomeActivity, MainActivity::class.java))
            finish()
        }


        setContentView(R.layout.activity_home)

        // Assigning replaces any other system UI visibility flags, leaving only dark status bar
        // icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        btngo = findViewById<View>(R.id.btngo) as ImageView
        txtTitle = findViewById<View>(R.id.txttitle) as TextView
        txtcategory = findViewById<View>(R.id.txtcategory) as TextView
        txtcopy = findViewById<View>(R.id.txtcopy) as TextView
        txtupdate = findViewById<View>(R.id.txtupdate) as TextView
        txtcatdesc = findViewById<View>(R.id.txtcatdesc) as TextView
        txtcopydesc = findViewById<View>(R.id.txtcopydesc) as TextView
        txtupdatedesc = findViewById<View>(R.id.txtupdatedesc) as TextView

        btngo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@HomeActivity, MainActivity::class.java))
                finish()
                // Saved after navigation so the next launch of this activity takes the early
                // redirect in onCreate.
                storeUserData!!.setBoolean(Consts.WELCOME_SCREEN_SHOW, true)

            }
        })
    }
}
