/*
 * Adapts an untyped upstream flow: each collect wraps the downstream collector in
 * TransformedFlowCollector, producing string–flag pairs.
 */
package com.lorvevik.launch

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransformedFlow(private val upstream: Flow<Any>) : Flow<Pair<String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Boolean>>) {
        upstream.collect(TransformedFlowCollector(collector))
    }
}
