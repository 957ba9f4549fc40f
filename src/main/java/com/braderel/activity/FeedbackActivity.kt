/*
 * Runs a feedback screen where the user types a message, picks feedback or suggestion with two
 * radio buttons, attaches up to three gallery images and sends it all by email. Tapping an image
 * card goes through a storage-permission check and then opens a gallery picker. The slot's request
 * code (101, 102 or 103) travels through both the permission request and the picker, so
 * onRequestPermissionsResult and onActivityResult can tell which slot the result belongs to.
 * onActivityResult stores each picked Uri and shows it with Glide. On submit, every stored Uri is
 * collected and handed to Utils.openEmailWithUri. onCreate must call setContentView and init
 * before anything else, because the view fields start null and are used with !!.
 */
package com.braderel.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.canClick
import com.bumptech.glide.Glide
import com.braderel.R
import com.braderel.base.BaseActivity
import com.braderel.utility.Utils

class FeedbackActivity : BaseActivity(), View.OnClickListener {

    private var cardSubmit: CardView? = null
    private var cardImg1: CardView? = null
    private var cardImg2: CardView? = null
    private var cardImg3: CardView? = null

    private var rbSuggestion: RadioButton? = null
    private var rbFeedBack: RadioButton? = null

    /**
     * True selects the feedback subject and false the issue subject; it changes only when one of
     * the radio buttons becomes checked.
     */
    private var isFeedback = true

    private var imgSS1: ImageView? = null
    private var imgSS2: ImageView? = null
    private var imgSS3: ImageView? = null

    /**
     * These values serve both as picker request codes and as permission request codes, so each
     * callback can map its result back to a slot.
     */
    private val IMAGE_SELECTION_1 = 101
    private val IMAGE_SELECTION_2 = 102
    private val IMAGE_SELECTION_3 = 103

    /**
     * Null means the slot is empty and is skipped on submit; a new pick for the same slot replaces
     * the stored Uri.
     */
    private var pathImage1: Uri? = null
    private var pathImage2: Uri? = null
    private var pathImage3: Uri? = null

    private fun checkIfPermissionAllowed(action: Int) {
        if (ContextCompat.checkSelfPermission(
                this@FeedbackActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            selectImageFromGallery(action)
        } else {
            checkPermission(action)
        }
    }

    private fun checkPermission(requestCode: Int) {
        // Below API 23, permissions are granted at install time, so the picker opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            selectImageFromGallery(requestCode)
            return
        }
        val writePermission = ContextCompat.checkSelfPermission(
            this@FeedbackActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows when the user has denied the permission before without
            // choosing not to be asked again; otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this@FeedbackActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                val builder = AlertDialog.Builder(this@FeedbackActivity)
                builder.setTitle(getString(R.string.need_permission))
                builder.setMessage(getString(R.string.require_permission))
                // The dialog is closed first, then the request is made with the same slot code, so
                // the grant reaches onRequestPermissionsResult for that slot.
                builder.setPositiveButton(getString(R.string.label_grant)) { di, i ->
                    di.cancel()
                    ActivityCompat.requestPermissions(
                        this@FeedbackActivity,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), requestCode
                    )
                }
                // Cancelling opens no picker, so no image is attached.
                builder.setNegativeButton(
                    getString(R.string.label_cancel),
                    CancelDialogListener
                )
                builder.show()
            } else {
                ActivityCompat.requestPermissions(
                    this@FeedbackActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode
                )
            }
        } else {
            selectImageFromGallery(requestCode)
        }
    }

    private fun init() {
        rbFeedBack = findViewById(R.id.rbFeedBack)
        rbSuggestion = findViewById(R.id.rbSuggestion)

        cardSubmit = findViewById(R.id.cardSubmit)
        // This id comes from a different R class; the matching branch in onClick uses the same
        // qualified id, so the two must stay in step.
        cardImg1 = findViewById(gradient.wallpapers.maker.color.gradient.backgrounds.R.id.cardImg1)
        cardImg2 = findViewById(R.id.cardImg2)
        cardImg3 = findViewById(R.id.cardImg3)

        imgSS1 = findViewById(R.id.imgSS1)
        imgSS2 = findViewById(R.id.imgSS2)
        imgSS3 = findViewById(R.id.imgSS3)
    }

    private fun selectImageFromGallery(requestCode: Int) {
        // ACTION_PICK on external images is tried first; if launching it throws, ACTION_VIEW on
        // internal images is tried; if that also throws, a snackbar is shown instead, and this
        // needs cardSubmit to be set already.
        try {
            val intent = Intent()
            intent.data = Uri.parse("content://media/external/images/media")
            intent.action = Intent.ACTION_PICK
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            try {
                startActivityForResult(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media")
                    ), requestCode
                )
            } catch (e: Exception) {
                Utils.showSnackBar(cardSubmit!!, getString(R.string.no_gallery_app))
            }
        }
    }

    private fun setColorsToRadioButtons(color: String, v: RadioButton) {
        // Both states get the same parsed color, so the tint is identical in either state; a
        // malformed color string makes Color.parseColor throw IllegalArgumentException.
        val colorStateList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.textColorSecondary), intArrayOf(android.R.attr.colorAccent)),
            intArrayOf(Color.parseColor(color), Color.parseColor(color))
        )
        v.buttonTintList = colorStateList
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result with no data leaves every slot as it was.
        if (data != null && resultCode == Activity.RESULT_OK) {
            try {
                val selectedImage: Uri? = data.data
                if (selectedImage != null) {
                    if (requestCode == IMAGE_SELECTION_1) {
                        pathImage1 = selectedImage
                        Glide.with(this@FeedbackActivity)
                            .load(pathImage1)
                            .into(imgSS1!!)
                    } else if (requestCode == IMAGE_SELECTION_2) {
                        pathImage2 = selectedImage
                        Glide.with(this@FeedbackActivity)
                            .load(pathImage2)
                            .into(imgSS2!!)
                    } else if (requestCode == IMAGE_SELECTION_3) {
                        pathImage3 = selectedImage
                        Glide.with(this@FeedbackActivity)
                            .load(pathImage3)
                            .into(imgSS3!!)
                    } else {
                        // Any request code other than the three slot codes is treated as slot 1.
                        pathImage1 = selectedImage
                        Glide.with(this@FeedbackActivity)
                            .load(pathImage1)
                            .into(imgSS1!!)
                    }
                }
            } catch (e: Exception) {
                // Failures while loading the image are only printed; the Uri may already be stored
                // by then.
                e.printStackTrace()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cardSubmit -> {
                // When canClick returns false, the tap does nothing.
                if (Utils.canClick()) {
                    val message = findViewById<EditText>(R.id.edtMessage).text.toString()
                    // Whitespace-only text counts as empty; for example "   " shows the snackbar
                    // and sends nothing.
                    if (message.trim().isEmpty()) {
                        Utils.showSnackBar(cardSubmit!!, getString(R.string.edit_box_empty))
                    } else {
                        // Attachments keep slot order and leave out empty slots; for example, with
                        // only slots 2 and 3 filled, the list is [pathImage2, pathImage3].
                        val attachmentList = arrayListOf<Uri>()
                        if (pathImage1 != null) {
                            attachmentList.add(pathImage1!!)
                        }
                        if (pathImage2 != null) {
                            attachmentList.add(pathImage2!!)
                        }
                        if (pathImage3 != null) {
                            attachmentList.add(pathImage3!!)
                        }
                        // The !! throws if no address is stored under this key.
                        val email = storeUserData.getString("FEEDBACK_EMAIL")!!
                        val subject =
                            if (isFeedback) getString(R.string.feedback) else getString(R.string.feedback_issue)
                        Utils.openEmailWithUri(
                            this@FeedbackActivity,
                            email,
                            subject,
                            findViewById<EditText>(R.id.edtMessage).text.toString().trim(),
                            attachmentList
                        )
                    }
                }
            }
            gradient.wallpapers.maker.color.gradient.backgrounds.R.id.cardImg1 -> {
                checkIfPermissionAllowed(IMAGE_SELECTION_1)
            }
            R.id.cardImg2 -> {
                checkIfPermissionAllowed(IMAGE_SELECTION_2)
            }
            R.id.cardImg3 -> {
                checkIfPermissionAllowed(IMAGE_SELECTION_3)
            }
        }
    }

    /**
     * setContentView and init must come before the !! uses below, or the fields are still null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        init()
        val myToolbar = findViewById<Toolbar>(R.id.toolbarFeedback)
        myToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // The starting tints show feedback as selected, matching isFeedback starting as true.
        setColorsToRadioButtons("#353535", rbFeedBack!!)
        setColorsToRadioButtons("#979797", rbSuggestion!!)
        // Each listener recolors only its own button and updates isFeedback only when that button
        // becomes checked.
        rbFeedBack!!.setOnCheckedChangeListener { rb, isChecked ->

            if (isChecked) {
                isFeedback = true
                rbFeedBack!!.setTextColor(Color.parseColor("#353535"))
                setColorsToRadioButtons("#353535", rbFeedBack!!)
            } else {
                rbFeedBack!!.setTextColor(Color.parseColor("#979797"))
                setColorsToRadioButtons("#979797", rbFeedBack!!)
            }
        }
        rbSuggestion!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                isFeedback = false
                rbSuggestion!!.setTextColor(Color.parseColor("#353535"))
                setColorsToRadioButtons("#353535", rbSuggestion!!)
            } else {
                rbSuggestion!!.setTextColor(Color.parseColor("#979797"))
                setColorsToRadioButtons("#979797", rbSuggestion!!)
            }
        }
        cardSubmit!!.setOnClickListener(this)
        cardImg1!!.setOnClickListener(this)
        cardImg2!!.setOnClickListener(this)
        cardImg3!!.setOnClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item triggers back navigation, and the call still falls through to the
            // superclass result.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission state is re-read directly instead of from grantResults; if it is denied,
        // nothing happens, and if granted, the picker opens for the slot whose code was used in
        // the request.
        val writePermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            selectImageFromGallery(requestCode)
        }
    }
}
