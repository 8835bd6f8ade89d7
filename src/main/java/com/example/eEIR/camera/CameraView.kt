/*
 * Shows a live preview from the legacy android.hardware.Camera on this surface. start either asks
 * the host for CAMERA with code 200, or opens the camera and attaches it to the surface. When the
 * surface already exists start attaches it directly; otherwise surfaceCreated does so later. stop
 * releases and clears the camera so that a later start can reopen it. Flash and picture calls do
 * nothing while no camera is open.
 */
package com.example.eEIR.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.example.eEIR.callback.PreviewHost

/* the camera preview; without the CAMERA permission it asks its host for it */
class CameraView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    private var camera: Camera? = null

    init { holder.addCallback(this) }

    fun start() {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            // The context must implement PreviewHost or this cast throws. The camera stays null
            // until start runs again after the grant.
            return (context as PreviewHost).requestPermissions(arrayOf(Manifest.permission.CAMERA), 200)
        camera = Camera.open()
        // surfaceCreated will not fire again for a surface that already exists, so the preview is
        // attached here instead.
        if (holder.surface?.isValid == true) surfaceCreated(holder)
    }

    fun stop() {
        camera?.release()
        camera = null
    }

    fun setFlashEnabled(enabled: Boolean) {
        val camera = camera ?: return
        // The whole parameter set is read, changed and written back. "torch" and "off" are the
        // values of the Camera.Parameters flash-mode constants.
        camera.parameters = camera.parameters.apply { flashMode = if (enabled) "torch" else "off" }
    }

    /* hands the callback the decoded picture and its JPEG bytes, then resumes the preview */
    fun takePicture(callback: (Bitmap, ByteArray?) -> Unit) = camera?.takePicture(null, null) { data, camera ->
        camera.startPreview()
        // startPreview comes first because the camera stops its preview once a picture is taken.
        callback(BitmapFactory.decodeByteArray(data, 0, data.size), data)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Nothing is released here; only stop releases the camera.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
