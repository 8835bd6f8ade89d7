/* Stand-in for Firebase ML Vision, which no registry here serves: reads the text with Debian's tesseract. */
package com.google.firebase.ml.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.io.IOException

class FirebaseVisionText(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val elements: List<Element>)
    class Element(val text: String)
}

class FirebaseVisionTextRecognizer {

    /* succeeds with the words tesseract reads, grouped into blocks and lines; fails when it can't run */
    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> = Tasks.call {
        // Runs the tesseract command on the main thread, where Firebase uses an on-device model in
        // the background; tesseract must be installed.
        val process = ProcessBuilder("tesseract", "stdin", "stdout", "tsv").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process.outputStream.use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val words = process.inputStream.bufferedReader().readLines().map { it.split('\t') }
            .filter { it[0] == "5" && it.last().isNotBlank() }
        if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
        FirebaseVisionText(words.groupBy { it[2] }.values.map { block ->
            FirebaseVisionText.TextBlock(block.groupBy { it[3] + "." + it[4] }.values.map { line ->
                FirebaseVisionText.Line(line.map { FirebaseVisionText.Element(it.last()) })
            })
        })
    }
}
