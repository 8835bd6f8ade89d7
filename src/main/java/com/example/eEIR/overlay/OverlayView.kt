/*
 * Draws the crop rectangle over the camera preview and lets touches move its edges. The rectangle
 * lives in the shared CropEdge enum, so every reader of CropEdge sees this same frame.
 * onSizeChanged seeds it from saved preferences or from defaults, onTouchEvent moves one edge, and
 * onDraw paints it.
 */
package com.example.eEIR.overlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.example.eEIR.camera.CameraView
import com.example.eEIR.overlay.crop.edge.CropEdge
import com.example.eEIR.overlay.crop.edge.CropEdge.*
import kotlin.math.abs

/* the crop frame over the camera preview; a drag moves its nearest edge */
class OverlayView(context: Context, cameraView: CameraView) : View(context) {

    /**
     * Last size from onSizeChanged; both are zero before the first layout.
     */
    var viewWidth = 0
    var viewHeight = 0

    /**
     * Chosen on ACTION_DOWN; later events keep moving this edge even if another edge comes closer.
     */
    private var dragged: CropEdge? = null
    private val paint = Paint().apply { color = 0xFF00FF00.toInt(); style = Paint.Style.STROKE; strokeWidth = 4f }

    /* the edges saved for this orientation, else a default frame */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w
        viewHeight = h
        // Portrait and landscape frames are stored under separate keys, for example left_p and
        // left_l.
        val suffix = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "_p" else "_l"
        val saved = context.getSharedPreferences("CROPSETTINGS", Context.MODE_PRIVATE)
        // Saved edges are used only when this orientation's text key equals Restored. Otherwise
        // defaults apply: w=1000, h=2000 gives 50, 700, 950, 1300.
        val restored = saved.getString("text$suffix", null) == "Restored"
        val defaults = floatArrayOf(w * .05f, h * .35f, w * .95f, h * .65f)
        for (edge in CropEdge.values())
            // defaults is indexed by ordinal, so its order must match LEFT, TOP, RIGHT, BOTTOM.
            edge.coordinate = if (restored) saved.getFloat(edge.name.lowercase() + suffix, 0f) else defaults[edge.ordinal]
    }

    override fun onDraw(canvas: Canvas) = canvas.drawRect(LEFT.value(), TOP.value(), RIGHT.value(), BOTTOM.value(), paint)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        fun along(edge: CropEdge) = if (edge == LEFT || edge == RIGHT) event.x else event.y
        // Distance is measured on each edge's own axis, ignoring where along the edge the touch
        // falls. Frame 50,700,950,1300 with a touch at (60,1000) gives LEFT 10, TOP 300, RIGHT
        // 890, BOTTOM 300, so LEFT is chosen.
        if (event.action == MotionEvent.ACTION_DOWN) dragged = CropEdge.values().minBy { abs(it.value() - along(it)) }
        // Every event, UP included, sets the chosen edge to the touch coordinate.
        dragged?.let { it.coordinate = along(it) }
        invalidate()
        // Returning true claims the gesture, so MOVE events keep arriving.
        return true
    }
}
