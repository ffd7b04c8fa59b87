package com.norratra.app.recording

import java.io.File

/**
 * Zero-length files count as unusable, as do directories and missing paths.
 */
private fun File.isUsableFile(): Boolean = isFile && length() > 0L
