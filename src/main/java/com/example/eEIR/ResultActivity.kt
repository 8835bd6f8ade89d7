/*
 * Shows the recognized text in an editable field, next to whatever bitmap ResultHolder.image
 * holds, and returns the detected text together with the user's edit. Retake finishes without
 * calling setResult, so the caller gets RESULT_CANCELED.
 */
package com.example.eEIR

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.brarimex.maerskline.eEIR.R
import com.example.eEIR.callback.ResultHolder

/* shows the detected text and the cut-out picture; confirm hands the container id back */
class ResultActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        // Kept unchanged so that the result carries both the detection and the correction.
        val scanned = intent.getStringExtra("DetectedText")
        val field = findViewById<EditText>(R.id.result_text)
        field.setText(scanned)
        findViewById<ImageView>(R.id.result_image).setImageBitmap(ResultHolder.image)
        findViewById<View>(R.id.btn_confirm).setOnClickListener {
            val containerId = field.text.toString()
            // Only a truly empty field is refused, since whitespace passes. The toast is shown and
            // the screen stays open.
            if (containerId.isEmpty())
                return@setOnClickListener Toast.makeText(this, "Enter the container id", Toast.LENGTH_LONG).show()
            setResult(RESULT_OK, Intent().putExtra("RESULT_SCANNED", scanned).putExtra("RESULT_CONTAINER_ID", containerId))
            finish()
        }
        findViewById<View>(R.id.btn_retake).setOnClickListener { finish() }
    }
}
