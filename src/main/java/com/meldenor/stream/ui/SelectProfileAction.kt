/*
 * Passes each profile name, unchanged and unchecked here, to the held view model's selectProfile.
 */
package com.meldenor.stream.ui

internal class SelectProfileAction(
    private val receiver: PreviewViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.selectProfile(name)
    }
}
