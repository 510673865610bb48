// Stand-in for the health data SDK (com.heytap.databaseengine), which no registry serves: this device has no health service.
package com.heytap.databaseengine.apiv3.data;

import java.util.List;

/** One measurement: its type and one value per element of the type. */
public class DataPoint {
    private final DataType dataType;
    private final List<Value> values;

    public DataPoint(DataType dataType, List<Value> values) {
        this.dataType = dataType;
        this.values = values;
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<Value> getValues() {
        return values;
    }
}
