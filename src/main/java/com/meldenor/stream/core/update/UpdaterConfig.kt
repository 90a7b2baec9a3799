/*
 * Bundles the update manifest URL, certificate SHA-256, current build identity and user-agent
 * product.
 */
package com.meldenor.stream.core.update

data class UpdaterConfig(
    val manifestUrl: String,
    val certSha256: String,
    val currentVersionCode: Int,
    val currentBuildEpoch: Long,
    val currentVersionName: String,
    val userAgentProduct: String,
)
