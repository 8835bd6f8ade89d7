/* Stand-in for Firebase ML Vision, which no registry here serves: just what CRISMainActivity calls. */
package com.google.firebase.ml.vision.common

class FirebaseVisionImage(val bitmap: android.graphics.Bitmap) {
    companion object {
        fun fromBitmap(bitmap: android.graphics.Bitmap) = FirebaseVisionImage(bitmap)
    }
}
