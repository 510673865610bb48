// Stand-in for the health data SDK (com.heytap.databaseengine), which no registry serves: this device has no health service.
package com.heytap.databaseengine.apiv3;

import com.heytap.databaseengine.apiv3.data.DataType;

/** A read of one data type over a time range. */
public class DataReadRequest {
    public final DataType dataType;
    public final long startTime;
    public final long endTime;

    private DataReadRequest(DataType dataType, long startTime, long endTime) {
        this.dataType = dataType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static Builder b_2() {
        return new Builder();
    }

    public static class Builder {
        private DataType dataType;
        private long startTime;
        private long endTime;

        public Builder e(DataType type) {
            dataType = type;
            return this;
        }

        public Builder f(long start, long end) {
            startTime = start;
            endTime = end;
            return this;
        }

        public DataReadRequest d() {
            return new DataReadRequest(dataType, startTime, endTime);
        }
    }
}
