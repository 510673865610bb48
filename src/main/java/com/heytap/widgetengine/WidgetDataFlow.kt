/*
 * Turns a flow of DataStore Preferences into a flow of WidgetData by wrapping each downstream
 * collector in a WidgetDataFlowCollector that converts every snapshot.
 */
package com.heytap.widgetengine

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WidgetDataFlow(
    private val flow: Flow<Preferences>,
    private val scope: CoroutineScope,
) : Flow<WidgetData> {
    override suspend fun collect(collector: FlowCollector<WidgetData>) {
        flow.collect(WidgetDataFlowCollector(collector, scope))
    }
}
