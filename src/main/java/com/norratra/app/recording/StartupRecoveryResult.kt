/*
 * Groups recording ids by the outcome of one startup recovery pass.
 */
package com.norratra.app.recording

data class StartupRecoveryResult(
    val recoveredIds: List<String>,
    val skippedActiveIds: List<String>,
    val skippedExistingIds: List<String>,
    val skippedInvalidIds: List<String>,
)
