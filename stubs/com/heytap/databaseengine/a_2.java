// Stand-in for the health data SDK (com.heytap.databaseengine), which no registry serves: this device has no health service.
package com.heytap.databaseengine;

import android.content.Context;

import com.heytap.databaseengine.apiv3.DataReadRequest;
import com.heytap.databaseengine.apiv3.data.DataSet;

import java.util.List;

/** Entry of the health SDK: init, then the data reader. */
public class a_2 {
    /** Error code given when the health service is not on the device. */
    public static final int ERROR_SERVICE_NOT_FOUND = 1001;
    private static final a_2 INSTANCE = new a_2();
    private final Reader reader = new Reader();

    public static void c(Context context) {
    }

    public static a_2 b() {
        return INSTANCE;
    }

    public Reader a() {
        return reader;
    }

    public static class Reader {
        public void a(DataReadRequest request, com.heytap.databaseengine.apiv2.a_2<List<DataSet>> callback) {
            callback.b(ERROR_SERVICE_NOT_FOUND);
        }
    }
}
