// Stand-in for the health data SDK (com.heytap.databaseengine), which no registry serves: this device has no health service.
package com.heytap.databaseengine.apiv3.data;

import java.util.List;

/** The points a read returned. */
public class DataSet {
    private final List<DataPoint> dataPoints;

    public DataSet(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }
}
