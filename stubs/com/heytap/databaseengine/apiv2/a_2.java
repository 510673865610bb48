// Stand-in for the health data SDK (com.heytap.databaseengine), which no registry serves: this device has no health service.
package com.heytap.databaseengine.apiv2;

/** Result callback of a health SDK read: a() on success, b() with an error code. */
public interface a_2<T> {
    void a(T result);

    void b(int errorCode);
}
