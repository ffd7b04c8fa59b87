package com.norratra.core.model

/**
 * Held in Segment.upload and reported through SegmentUploader.getStates as pairs.
 */
enum class UploadState { Pending, Uploading, Done, Failed }
