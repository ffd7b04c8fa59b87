package com.norratra.core.model

/**
 * Held in Segment.upload and reported through SegmentUploader.states as pairs.
 */
enum class UploadState { Pending, Uploading, Done, Failed }
