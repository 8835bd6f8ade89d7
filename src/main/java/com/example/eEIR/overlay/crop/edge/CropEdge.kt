/*
 * Holds the crop frame as four global mutable coordinates; width and height are signed differences
 * between them.
 */
package com.example.eEIR.overlay.crop.edge

/* the crop frame's edges, in overlay pixels */
enum class CropEdge {
    LEFT, TOP, RIGHT, BOTTOM;

    var coordinate = 0f

    fun value() = coordinate

    companion object {
        fun cropWidth() = RIGHT.coordinate - LEFT.coordinate
        fun cropHeight() = BOTTOM.coordinate - TOP.coordinate
    }
}
