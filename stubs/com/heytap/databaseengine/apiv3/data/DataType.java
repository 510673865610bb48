// Stand-in for the health data SDK (com.heytap.databaseengine), which no registry serves: this device has no health service.
package com.heytap.databaseengine.apiv3.data;

import java.util.Arrays;
import java.util.List;

/** A kind of health data and the fields (elements) of its points. */
public class DataType {
    public static final DataType TYPE_DAILY_ACTIVITY_COUNT = new DataType("step");
    public static final DataType TYPE_HEART_RATE_COUNT = new DataType("average", "max", "min");
    private final List<Element> elements;

    private DataType(String... names) {
        Element[] array = new Element[names.length];
        for (int i = 0; i < names.length; i++) {
            array[i] = new Element(names[i]);
        }
        elements = Arrays.asList(array);
    }

    public List<Element> getElements() {
        return elements;
    }
}
