/*
 * Five status values for a transcription, from Recording through Done or Failed.
 */
package com.norratra.core.model

enum class TranscriptionStatus { Recording, PendingUpload, Transcribing, Done, Failed }
