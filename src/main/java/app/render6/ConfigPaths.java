/*
 * Builds a storage key from a configured prefix, an id and a version, then reads or writes a
 * string under that key through SafeKeyStore. Both readConfig and writeConfig use the id's first
 * version from VersionData, so a write and a later read of the same id address the same entry.
 */
package app.render6;

import android.content.Context;

import app.keystore.SafeKeyStore;
import app.util2.SpUtils;

import app.config.GameConfig;

import com.wx.desktop.renderdesignconfig.model.VersionData;

import java.io.IOException;

public class ConfigPaths {
    /**
     * No separator sits between prefix and id. With prefix P, id 3 and version 2, the key is P3_2.
     */
    public static String buildConfigPath(int id, int version) {
        return GameConfig.INSTANCE.getConfigPrefix() + id + "_" + version;
    }

    public static String readConfig(Context context, int id) throws IOException {
        return SafeKeyStore.loadKey2(context, buildConfigPath(id, VersionData.getFirstVersion(id)));
    }

    public static void writeConfig(Context context, int id, String content) {
        SpUtils.init(context);
        SafeKeyStore.saveKey2(context, buildConfigPath(id, VersionData.getFirstVersion(id)), content);
    }
}
