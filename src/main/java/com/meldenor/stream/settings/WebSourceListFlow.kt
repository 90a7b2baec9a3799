package com.meldenor.stream.settings

import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Parses each emitted web-source JSON string into a list of web sources. */
internal class WebSourceListFlow(
    private val source: Flow<String>,
) : Flow<List<WebSource>> {
    override suspend fun collect(collector: FlowCollector<List<WebSource>>) {
        // Parses again on every upstream emission, even when the string is unchanged; repeats are
        // not filtered out here.
        source.collect { json ->
            collector.emit(WebSourceCodec.parse(json))
        }
    }
}
