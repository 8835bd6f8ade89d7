/*
 * Process-wide bitmap slots, set before the result screen opens; they keep their last value.
 */
package com.example.eEIR.callback

import android.graphics.Bitmap

/* hands the pictures to the result screen, since Intent extras are limited in size */
object ResultHolder {
    var image: Bitmap? = null
    var fullImage: Bitmap? = null
}
