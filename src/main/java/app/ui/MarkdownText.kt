/*
 * Holds the patterns for paragraph breaks, runs of spaces, comment prefixes, list markers and rule
 * lines, a paragraph normalizer, and the list of third-party license entries. normalizeParagraphs
 * preprocesses the text, splits it at blank lines and passes every paragraph, in order, through
 * one ActionDispatcher of kind 0 whose two state objects carry information from one paragraph to the next.
 */
package app.ui

import eu.belnevik.circletoshare.R

/**
 * Third-party notices and the patterns used when turning recognized text into Markdown.
 */
object MarkdownText {
    /**
     * Matches a newline, any whitespace including further newlines, then another newline, so "a\n
     * \nb" splits into "a" and "b".
     */
    val paragraphBreak = Regex("\n\\s*\n")
    val repeatedSpaces = Regex(" {2,}")
    val commentPrefix = Regex("^(//|#)")
    /**
     * Accepts //, #, a "*", "•" or "-" bullet followed by a space, or an item label followed by a
     * space. A label is up to three digits, one lowercase letter, or one to four of i, v and x,
     * with an optional "(" before it and "." or ")" after it, as in "(iv) " or "12. ".
     */
    val listMarker = Regex("^(//|#|[*•-] |\\(?([0-9]{1,3}|[a-z]|[ivx]{1,4})[.)] )")
    /**
     * Needs the whole string to be three or more of -, =, _ or *, with nothing else.
     */
    val ruleLine = Regex("^[-=_*]{3,}$")

    fun normalizeParagraphs(text: String): String {
        // state shared by the formatter from one paragraph to the next
        val paragraphState = kotlin.jvm.internal.Ref.ObjectRef<Int?>()
        val paragraphFlag = kotlin.jvm.internal.Ref.BooleanRef()
        val paragraphs = text.trim('\n').let { src ->
            paragraphBreak.split(src)
        }
        // Paragraphs are rejoined with exactly one blank line, so any run of blank lines collapses
        // to one.
        return paragraphs.joinToString(
            "\n\n",
            transform = ActionDispatcher(paragraphState, 0, paragraphFlag) as (String) -> CharSequence
        )
    }

    /**
     * Each entry gives a component, its holders and its license type. The last argument is null
     * for the Apache and MPL entries and an integer for every other entry.
     */
    val licenses = listOf(
            LicenseEntry("AndroidX (Jetpack) libraries", "The Android Open Source Project", LicenseType.APACHE_2, null),
            LicenseEntry("Material Components for Android", "The Android Open Source Project", LicenseType.APACHE_2, null),
            LicenseEntry("Material Icons and Material Symbols", "Google LLC", LicenseType.APACHE_2, null),
            LicenseEntry("ZXing", "ZXing authors", LicenseType.APACHE_2, null),
            LicenseEntry("LiteRT (TensorFlow Lite)", "The TensorFlow Authors", LicenseType.APACHE_2, null),
            LicenseEntry("PaddleOCR PP-OCRv5 models (converted)", "PaddlePaddle Authors", LicenseType.APACHE_2, null),
            LicenseEntry("RapidOCR (the models' ONNX exports)", "RapidOCR Authors", LicenseType.APACHE_2, null),
            LicenseEntry("ruy (in LiteRT)", "Google LLC", LicenseType.APACHE_2, null),
            LicenseEntry("gemmlowp (in LiteRT)", "The gemmlowp Authors", LicenseType.APACHE_2, null),
            LicenseEntry("FlatBuffers (in LiteRT)", "Google Inc.", LicenseType.APACHE_2, null),
            LicenseEntry("Kotlin standard library", "JetBrains s.r.o. and Kotlin Programming Language contributors", LicenseType.APACHE_2, null),
            LicenseEntry("kotlinx.coroutines", "JetBrains s.r.o. and contributors", LicenseType.APACHE_2, null),
            LicenseEntry("Guava ListenableFuture", "The Guava Authors", LicenseType.APACHE_2, null),
            LicenseEntry("Error Prone annotations", "The Error Prone Authors", LicenseType.APACHE_2, null),
            LicenseEntry("JSpecify", "The JSpecify Authors", LicenseType.APACHE_2, null),
            LicenseEntry("JetBrains Java Annotations", "JetBrains s.r.o.", LicenseType.APACHE_2, null),

            LicenseEntry("XNNPACK (in LiteRT)", "Facebook, Inc. and its affiliates; Google LLC", LicenseType.BSD, R.raw.license_xnnpack),
            LicenseEntry("pthreadpool (in LiteRT)", "Google LLC; Facebook Inc.; Georgia Institute of Technology", LicenseType.BSD, R.raw.license_pthreadpool),
            LicenseEntry("cpuinfo (in LiteRT)", "Google LLC; Facebook Inc.; Georgia Institute of Technology; Marat Dukhan", LicenseType.BSD, R.raw.license_cpuinfo),
            LicenseEntry("Caffe (parts of LiteRT)", "The Regents of the University of California and contributors", LicenseType.BSD, R.raw.license_caffe),
            LicenseEntry("FP16 (in LiteRT)", "Facebook Inc.; Georgia Institute of Technology; Google LLC", LicenseType.MIT, R.raw.license_fp16),
            LicenseEntry("FXdiv (in LiteRT)", "Facebook Inc.; Marat Dukhan", LicenseType.MIT, R.raw.license_fxdiv),

            LicenseEntry("Eigen (in LiteRT)", "The Eigen authors", LicenseType.MPL_2, null),
            LicenseEntry("fft2d (in LiteRT)", "Takuya Ooura", LicenseType.OTHER, R.raw.license_fft2d)
    )
}
