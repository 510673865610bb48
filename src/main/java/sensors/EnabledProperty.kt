package sensors

import kotlin.properties.ObservableProperty

/** [SensorHub.isEnabled] 的可观察委托。 */
class EnabledProperty(value: Boolean, private val hub: SensorHub) : ObservableProperty<Boolean>(value)
