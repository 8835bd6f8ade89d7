/*
 * Lets CameraView ask its hosting activity for a runtime permission.
 */
package com.example.eEIR.callback

/* what CameraView calls on the activity that hosts it */
interface PreviewHost {
    fun requestPermissions(permissions: Array<String>, requestCode: Int)
}
