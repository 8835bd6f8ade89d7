/* Stand-in for Firebase ML Vision, which no registry here serves: just what CRISMainActivity calls. */
package com.google.firebase.ml.vision

class FirebaseVision {

    /* the text recognizer */
    fun getOnDeviceTextRecognizer() = com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer()

    companion object {
        // Builds a new object per call, unlike Firebase, which returns one shared instance.
        fun getInstance() = FirebaseVision()
    }
}
