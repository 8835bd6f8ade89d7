/*
 * Robolectric tests that drive CRISMainActivity and ResultActivity through their buttons and check
 * started intents, results, camera state and the crop frame. PictureCamera replaces the device
 * camera, so a shutter press delivers a JPEG loaded from the classpath. shoot sets that picture,
 * presses the shutter, runs pending main-thread work, then reads the result screen's intent. State
 * is shared process-wide through CropEdge, ResultHolder and PictureCamera.picture, which tests set
 * before reading.
 */
package com.brarimex.cris_mobile

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.brarimex.maerskline.eEIR.R
import com.example.eEIR.ResultActivity
import com.example.eEIR.callback.ResultHolder
import com.example.eEIR.camera.CameraView
import com.example.eEIR.overlay.OverlayView
import com.example.eEIR.overlay.crop.edge.CropEdge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

/* the device camera, handing over the test's JPEG as its picture */
@Implements(Camera::class)
class PictureCamera : ShadowCamera() {
    @RealObject lateinit var camera: Camera

    /**
     * Calls only the jpeg callback, at once on the calling thread; shutter and raw are ignored.
     * The !! throws if no jpeg callback is given, but CameraView always passes one.
     */
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) =
        jpeg!!.onPictureTaken(picture, camera)

    /**
     * Shared by every shadowed camera; the empty default stands until shoot loads a file.
     */
    companion object { var picture = ByteArray(0) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureCamera::class])
class CRISMainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Granting before setup matters: setup runs create through resume, so the first
     * CameraView.start already sees the permission.
     */
    private fun open(granted: Boolean = true) = Robolectric.buildActivity(CRISMainActivity::class.java).also {
        if (granted) shadowOf(app).grantPermissions(CAMERA)
    }.setup()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.preview() = findViewById<FrameLayout>(R.id.camera_preview)
    /**
     * Reads CameraView's private camera field by reflection. Null means the camera was never
     * opened or was released by stop.
     */
    private fun Activity.camera() =
        CameraView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(preview().getChildAt(0)) as Camera?

    /* the shutter with the camera holding the picture; the result screen's intent, if one opened */
    private fun shoot(activity: Activity, picture: String = "container.jpg"): Intent? {
        PictureCamera.picture = javaClass.getResource("/$picture")!!.readBytes()
        activity.click(R.id.btn_takepicture)
        // Drains the main looper so that work posted after the shutter, including the recognizer's
        // Tasks.call, finishes before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        // This pops the recorded start, so null means the shutter started no activity for result.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /**
     * Serves both the scanner, which answers with code 12, and ResultActivity; RESULT_SCANNED is
     * always MSKU1234565 in these tests.
     */
    private fun assertResult(activity: Activity, code: Int, containerId: String) = with(shadowOf(activity)) {
        assertEquals(code, resultCode)
        assertEquals("MSKU1234565", resultIntent.getStringExtra("RESULT_SCANNED"))
        assertEquals(containerId, resultIntent.getStringExtra("RESULT_CONTAINER_ID"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensScanner() {
        val controller = open()
        val activity = controller.get()
        assertTrue(activity.preview().getChildAt(0) is CameraView)
        assertTrue(activity.preview().getChildAt(1) is OverlayView)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.ctrlActivityIndicator).visibility)
        assertNotNull(activity.camera())
        controller.pause()
        // pause reaches CameraView.stop, which releases and clears the camera.
        assertNull(activity.camera())
    }

    @Test
    fun cancelClosesScanner() {
        val activity = open().get()
        activity.click(R.id.btn_cancel)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForCameraPermissionAndOpensCameraOnceGranted() {
        val controller = open(granted = false)
        // Without the grant, start asks the host with code 200 and returns before Camera.open.
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(200, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        assertNull(controller.get().camera())
        shadowOf(app).grantPermissions(CAMERA)
        // Pausing and resuming calls start again, which now passes the check and opens the camera.
        assertNotNull(controller.pause().resume().get().camera())
    }

    @Test
    fun flashTogglesTorch() {
        val activity = open().get()
        // Each click flips the torch, first on and then off.
        activity.click(R.id.btn_flashOn)
        assertEquals("torch", activity.camera()!!.parameters.flashMode)
        activity.click(R.id.btn_flashOn)
        assertEquals("off", activity.camera()!!.parameters.flashMode)
    }

    @Test
    fun pictureOpensResultScreenWithItsText() {
        val activity = open().get()
        activity.click(R.id.btn_flashOn)
        val intent = shoot(activity)!!
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        assertEquals("MSKU1234565", intent.getStringExtra("DetectedText"))
        // Carries the flash state set by the click before the shot.
        assertTrue(intent.getBooleanExtra("flashValue", false))
        // Size of the cut-out that the default frame takes from container.jpg.
        assertEquals(540 to 89, ResultHolder.image!!.run { width to height })
    }

    @Test
    fun turnedPictureIsCutTurnedInAFrameNarrowerThanTheScreen() {
        val activity = open().get()
        // A 200-pixel-wide preview makes the overlay narrower than the screen, so the cut must
        // follow the overlay's size rather than the screen's.
        activity.preview().layoutParams.width = 200
        activity.preview().requestLayout()
        // Lets the relayout run so that onSizeChanged resets the frame for the new width.
        shadowOf(Looper.getMainLooper()).idle()
        shoot(activity, "container_90.jpg")!!
        assertEquals(300 to 600, ResultHolder.fullImage!!.run { width to height })
        // 270 is 0.9 × 300, the share of the width between the default edges at 5% and 95%.
        assertEquals(270 to 179, ResultHolder.image!!.run { width to height })
    }

    @Test
    fun dragMovesNearestEdgeAndItIsRestoredAtNextStart() {
        val activity = open().get()
        val left = CropEdge.LEFT.value()
        val right = CropEdge.RIGHT.value()
        val middle = (CropEdge.TOP.value() + CropEdge.BOTTOM.value()) / 2
        val overlay = activity.preview().getChildAt(1)
        // The DOWN lands 5 px right of LEFT at mid-height, so LEFT is nearest unless the frame is
        // under 10 px high or wide.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + 5, middle, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, left - 10, middle, 0))
        // DOWN first snapped LEFT to left+5, then the move set it to left-10; RIGHT is untouched.
        assertEquals(left - 10 to right, CropEdge.LEFT.value() to CropEdge.RIGHT.value())
        // Taking the shot is what saves the frame, under portrait keys.
        shoot(activity)
        val saved = app.getSharedPreferences("CROPSETTINGS", 0)
        assertEquals(left - 10, saved.getFloat("left_p", 0f))
        // Only the current orientation's marker key is written, so landscape stays on its
        // defaults.
        assertFalse(saved.contains("text_l"))
        // The new activity's OverlayView finds text_p equal to Restored and reloads the saved
        // edges.
        open()
        assertEquals(left - 10, CropEdge.LEFT.value())
    }

    @Test
    fun resultWithDataIsHandedBackToCaller() {
        val activity = open().get()
        val data = Intent().putExtra("RESULT_SCANNED", "MSKU1234565").putExtra("RESULT_CONTAINER_ID", "MSKU1234566")
        shadowOf(activity).receiveResult(shoot(activity), Activity.RESULT_OK, data)
        // The scanner must relay the RESULT_OK data it received, with code 12, and then finish.
        assertResult(activity, 12, "MSKU1234566")
    }

    @Test
    fun resultWithoutDataKeepsScannerOpenForAnotherPicture() {
        val controller = open()
        val activity = controller.get()
        val intent = shoot(activity)
        // While the first result screen is pending, a second shutter press opens none.
        assertNull(shoot(activity))
        // Cancel with no data, as retake gives.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        // After pause and resume the scanner stays open, and a new shot opens the result screen
        // again.
        controller.pause().resume()
        assertFalse(activity.isFinishing)
        assertNotNull(shoot(activity))
    }

    /**
     * Starts ResultActivity the way the scanner would, with only DetectedText set.
     */
    private fun result() =
        Robolectric.buildActivity(ResultActivity::class.java, Intent().putExtra("DetectedText", "MSKU1234565")).setup().get()

    @Test
    fun confirmReturnsDetectedAndCorrectedText() {
        val activity = result()
        // The user's edit becomes RESULT_CONTAINER_ID, while RESULT_SCANNED keeps the detection.
        activity.findViewById<EditText>(R.id.result_text).setText("MSKU1234566")
        activity.click(R.id.btn_confirm)
        assertResult(activity, Activity.RESULT_OK, "MSKU1234566")
    }

    @Test
    fun emptyFieldIsRefusedAndRetakeReturnsNothing() {
        val activity = result()
        activity.findViewById<EditText>(R.id.result_text).setText("")
        activity.click(R.id.btn_confirm)
        // An empty field is refused with a toast and the screen stays open.
        assertFalse(activity.isFinishing)
        assertNotNull(ShadowToast.getLatestToast())
        activity.click(R.id.btn_retake)
        assertTrue(activity.isFinishing)
        // Retake never calls setResult, so no intent is set and the caller gets RESULT_CANCELED.
        assertNull(shadowOf(activity).resultIntent)
    }
}
