// Stand-in for the device maker's feature registry (com.oplus.content.OplusFeatureConfigManager, part of its
// ROM): this host declares none of the maker's features.
package com.oplus.content;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        return false;
    }
}
