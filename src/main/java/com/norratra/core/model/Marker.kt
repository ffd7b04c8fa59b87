package com.norratra.core.model

/**
 * 녹음의 특정 시점([timestampMs])에 붙이는 사용자 마커. [label]은 선택 사항이다.
 */
data class Marker(
    val id: String,
    val recordingId: String,
    val timestampMs: Long,
    val label: String? = null,
    val createdAt: Long,
)
