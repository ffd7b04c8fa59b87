package com.norratra.core.model

/** 녹음 엔진의 수명주기 상태. */
enum class RecordState { Idle, Recording, Paused, Stopping }
