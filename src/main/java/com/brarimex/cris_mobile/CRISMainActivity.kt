/*
 * Captures a camera photo, crops it to the frame chosen on the overlay, runs on-device text
 * recognition on the crop and hands the text and both images to ResultActivity, then forwards that
 * screen's answer back to whoever started this one. onCreate stacks the CameraView and OverlayView
 * in one container and wires the buttons. The shutter then drives the chain takePicture,
 * onPictureTaken, recognizeText, onTextRecognized, openResultScreen, and finally onActivityResult.
 * isResultScreenOpen stops a second result screen from opening until onResume clears it, and the
 * bitmaps travel through the static ResultHolder rather than the intent.
 */
package com.brarimex.cris_mobile

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.exifinterface.media.ExifInterface

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText

import com.example.eEIR.ResultActivity
import com.example.eEIR.callback.PreviewHost
import com.example.eEIR.callback.ResultHolder
import com.example.eEIR.camera.CameraView
import com.example.eEIR.overlay.OverlayView
import com.example.eEIR.overlay.crop.edge.CropEdge
import com.brarimex.maerskline.eEIR.R

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.Serializable

class CRISMainActivity : Activity(), Serializable, PreviewHost {

    /* this object was for accessing the camera view */
    private lateinit var cameraView: CameraView

    /* container for the camera preview and the overlay */
    private lateinit var previewContainer: FrameLayout

    /* UI overlay */
    private lateinit var overlayView: OverlayView

    /* shutter button */
    private lateinit var btnTakePicture: ImageButton

    /* flash button */
    private lateinit var btnFlash: ImageButton

    /* cancel button */
    private lateinit var btnCancel: ImageButton

    /* flashlight state */
    private var isFlashOn = false

    private val PERMISSION_REQUEST_CODE = 200

    /* result screen state */
    private var isResultScreenOpen = false


    /* progress indicator shown while the text is recognized */
    lateinit var pbloader: ProgressBar

    /**
     * Rotates and crops the captured picture, then runs text recognition on the cropped part.
     */
    fun onPictureTaken(screenshot: Bitmap,
                       imageData: ByteArray?)
    {
        // Left and top are read once and used both for the saved settings and the crop origin; the
        // crop size is read separately below from CropEdge.cropWidth and cropHeight.
        val left = CropEdge.LEFT .value()
        val top = CropEdge.TOP .value()
        val right = CropEdge.RIGHT .value()
        val bottom = CropEdge.BOTTOM .value()

        val sharedPref = getSharedPreferences("CROPSETTINGS", MODE_PRIVATE)
        val editor = sharedPref.edit()

        // Each orientation keeps its own last crop frame, under keys ending in "_p" for portrait
        // or "_l" for landscape, with a "Restored" marker string alongside.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            editor.putString("text_p", "Restored")
            editor.putFloat("left_p", left)
            editor.putFloat("top_p", top)
            editor.putFloat("right_p", right)
            editor.putFloat("bottom_p", bottom)

        }
        else
        {
            editor.putString("text_l", "Restored")
            editor.putFloat("left_l", left)
            editor.putFloat("top_l", top)
            editor.putFloat("right_l", right)
            editor.putFloat("bottom_l", bottom)
        }
        // apply writes in the background, so the crop and recognition below do not wait for
        // storage.
        editor.apply()




        try
        {
            // get image orientation
            val exif = ExifInterface(ByteArrayInputStream(imageData))
            // The rotation comes from the EXIF Orientation tag of the raw capture bytes and
            // defaults to ORIENTATION_NORMAL when the tag is absent.
            val rotation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)

            // rotate screenshot according to orientation
            var rotationInDegrees = 0
            // Any other value, including NORMAL and the mirrored orientations, leaves 0 degrees,
            // so the bitmap keeps its orientation; for example ROTATE_90 gives a 90-degree
            // rotation.
            when (rotation)
            {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationInDegrees = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationInDegrees = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationInDegrees = 270
            }
            val matrix = Matrix()
            matrix.setRotate(rotationInDegrees.toFloat())

            // A 90 or 270 rotation swaps the dimensions, so a 1920x1080 screenshot becomes
            // 1080x1920; this is why the crop below scales by rotatedBitmap's size rather than the
            // screenshot's.
            val rotatedBitmap = Bitmap.createBitmap(screenshot, 0, 0, screenshot.width, screenshot.height, matrix, true)

            // crop to specified size
            // Crop edges are in overlay coordinates, so each is scaled by bitmap size over view
            // size; e.g. a 1080-wide bitmap, a 540-wide overlay and a left edge of 100 give x =
            // 200. The cast truncates toward zero.
            val croppedBitmap = Bitmap.createBitmap(rotatedBitmap,
                (rotatedBitmap.width * left / overlayView!!.viewWidth).toInt(),
                (rotatedBitmap.height * top / overlayView!!.viewHeight).toInt(),
                (rotatedBitmap.width * CropEdge.cropWidth() / overlayView!!.viewWidth).toInt(),
                (rotatedBitmap.height * CropEdge.cropHeight() / overlayView!!.viewHeight).toInt())

            // find the text present in the cropped image
            recognizeText(croppedBitmap, rotatedBitmap)
        }
        catch (e: IOException)
        {
            // Only an IOException from reading the EXIF data lands here; the loader is hidden and
            // recognition is never started.
            e.printStackTrace()
            pbloader!!.visibility = View.INVISIBLE
            Toast.makeText(this@CRISMainActivity, "Error", Toast.LENGTH_LONG).show()
        }
    }



    /**
     * Runs text recognition on the cropped image.
     */
    private fun recognizeText(image: Bitmap, fullImage: Bitmap) {

        // The loader is hidden again by the failure listener, by openResultScreen, or by the
        // shutter's 5-second timer, whichever comes first.
        pbloader!!.visibility = View.VISIBLE
        val inputImage = FirebaseVisionImage.fromBitmap(image)
        val vision = FirebaseVision.getInstance()
        // processImage runs asynchronously; listeners added without an executor are called on the
        // main thread, so they can touch views directly.
        vision.getOnDeviceTextRecognizer()
            .processImage(inputImage)
            .addOnSuccessListener(object : OnSuccessListener<FirebaseVisionText> {
                override fun onSuccess(firebaseVisionText: FirebaseVisionText) {
                    onTextRecognized(firebaseVisionText,image, fullImage)
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                // A failed recognition only hides the loader and logs; no result screen opens and
                // the user gets no message.
                override fun onFailure(e: Exception) {
                    pbloader!!.visibility = View.INVISIBLE
                    e.printStackTrace()


                }
            })
    }

    private fun onTextRecognized(firebaseVisionText: FirebaseVisionText, image:Bitmap, fullImage: Bitmap) {

        var detectedContent = ""

        // Element texts are joined in block, line and element order with no separator, so elements
        // "ABCU" and "1234567" give "ABCU1234567"; with no text found an empty string still goes
        // to the result screen.
        val blocks = firebaseVisionText.textBlocks
        for (i in blocks.indices) {
            val lines = blocks[i].lines
            for (j in lines.indices) {
                val elements = lines[j].elements
                for (k in elements.indices) {
                    detectedContent += elements[k].text
                }
            }
        }

        openResultScreen(detectedContent, image, fullImage)
    }

    private fun openResultScreen(content: String, image: Bitmap, fullImage: Bitmap) {
        // A duplicate call while the result screen is open returns without launching anything; the
        // flag is cleared only in onResume.
        if (isResultScreenOpen)
            return

        isResultScreenOpen = true

        // send to result screen
        val resultIntent = Intent(this, ResultActivity::class.java)
        resultIntent.putExtra("DetectedText", content)
        resultIntent.putExtra("flashValue", isFlashOn)
        // ResultActivity is expected to read the cropped and full bitmaps from these static fields
        // rather than from intent extras.
        ResultHolder.image = image
        ResultHolder.fullImage = fullImage


        // Request code 13 is what onActivityResult matches to forward the answer.
        startActivityForResult(resultIntent, 13)

        pbloader!!.visibility = View.INVISIBLE
    }

    /***
     * button holder
     */
    fun setupButtons() {

        // flashlight button
        btnFlash =findViewById(R.id.btn_flashOn)
        // The toggled flag both switches the camera flash and is passed to the result screen as
        // "flashValue".
        btnFlash!!.setOnClickListener {
            isFlashOn = !isFlashOn
            cameraView!!.setFlashEnabled(isFlashOn)
        }
        btnTakePicture = findViewById(R.id.btn_takepicture)

        // take picture button

        btnTakePicture!!.setOnClickListener {
            // The timer hides the loader 5000 ms after the tap whether or not recognition has
            // finished, so the loader can disappear while work is still running.
            var handlerTimer = Handler()
            handlerTimer.postDelayed(object : Runnable{
                override fun run(){

                    pbloader!!.visibility = View.INVISIBLE

                }
            },5000)
            // onPictureTaken changes views, so the capture callback's result is posted onto the UI
            // thread.
            cameraView!!.takePicture { screenshot, imageData ->
                this@CRISMainActivity.runOnUiThread { onPictureTaken(screenshot, imageData) }
            }
        }

        btnCancel =findViewById(R.id.btn_cancel)
        btnCancel!!.setOnClickListener {
            this@CRISMainActivity.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 13 is handled; with null data this activity stays open and onResume
        // restarts the camera.
        if (requestCode == 13) {
            if (data != null) {

                Log.e("CRIS_SCAN1",data.getStringExtra("RESULT_SCANNED")+ "\n" + data.getStringExtra("RESULT_CONTAINER_ID"))
                var iIntent = Intent()
                iIntent.putExtra("RESULT_SCANNED", data.getStringExtra("RESULT_SCANNED"))
                iIntent.putExtra("RESULT_CONTAINER_ID", data.getStringExtra("RESULT_CONTAINER_ID"))
                // The caller receives both scanned values under result code 12, not RESULT_OK, and
                // this screen closes.
                setResult(12, iIntent);
                finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cris)

        // Firebase must be initialized before FirebaseVision is used in recognizeText.
        FirebaseApp.initializeApp(this)

        // register the camera view
        cameraView = CameraView(this)
        previewContainer = findViewById(R.id.camera_preview)
        // Index 0 puts the camera preview beneath the overlay added next, so the overlay draws on
        // top.
        previewContainer!!.addView(cameraView, 0)

        // create the overlay and add it to the preview container
        overlayView = OverlayView(this, cameraView!!)
        previewContainer!!.addView(overlayView)

        // setup buttons
        setupButtons()
        // loading

        pbloader = findViewById(R.id.ctrlActivityIndicator)
        pbloader!!.visibility = View.INVISIBLE
    }

    override fun onResume() {
        // Clearing the flag on return from the result screen lets the next capture open it again.
        isResultScreenOpen = false
        super.onResume()
        cameraView!!.start()
    }

    override fun onPause() {
        // The camera is stopped before the activity pauses and restarted in onResume.
        cameraView!!.stop()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                val cameraPermission = grantResults[0]
            }
        }
    }

}
