/*
 * Maps the web-source host's start and stop requests onto StreamingService's audio duty. Start
 * switches the duty on with the notification's content text, and stop switches it off with no
 * text.
 */
package com.meldenor.stream.websource

import android.content.Context

import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig
import com.meldenor.stream.core.websourcehost.AudioWebSourceServiceController
import com.meldenor.stream.service.StreamingService

class StreamAudioServiceController : AudioWebSourceServiceController {
    /**
     * Returns whatever setAudioDuty reports. Apart from contentText, the notification config's
     * fields, such as the title and icons, are not used here.
     */
    override fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean {
        return StreamingService.setAudioDuty(
            context = context,
            active = true,
            text = config.contentText,
        )
    }

    override fun stop(context: Context) {
        StreamingService.setAudioDuty(
            context = context,
            active = false,
            text = null,
        )
    }
}
