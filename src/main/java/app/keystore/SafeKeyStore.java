/*
 * Stores and retrieves one string value per identity. It prefers an encrypted file under the app's
 * files/encrypted directory, built with the Jetpack Security EncryptedFile and a master key held
 * in the Android Keystore. When that file is missing, cannot be built or fails to read or write,
 * the value goes through SpUtils instead, character-shifted by encrypt and restored by decrypt
 * with the fixed key PWN. saveKey2 and loadKey2 derive the same file name from the identity, so a
 * value saved under an identity is looked up under that identity. Each fallback is reported
 * through reportError.
 */
package app.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import com.wx.desktop.common.TechnologyTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.util.Map;

import app.util2.SpUtils;
import app.util2.LogUtils;
import app.util2.TrackConfigHelper;

import androidx.security.crypto.MasterKeys;
import androidx.security.crypto.EncryptedFile;

/**
 * Stores keys in an encrypted file backed by the Android Keystore,
 * falling back to shared preferences when the encrypted file cannot be used.
 */
public class SafeKeyStore {
    /**
     * Tag attached to every log line written by this class.
     */
    private static final String SAFE_TAG = "pendantwallpaper_SafeKeyStore";
    /**
     * Key string that encrypt and decrypt both use on values held in shared preferences; the two
     * must use the same key for a round trip.
     */
    private static final String PWN = "876dsf";

    /**
     * Reverses {@link #encrypt} by subtracting the key chars.
     */
    static String decrypt(String secretData, String key) {
        // Undoes encrypt by subtracting the key character at position i mod keyLen. The char cast
        // wraps modulo 65536, so the result always matches what encrypt was given; for example 153
        // minus key char 56 gives back 97 ('a').
        char[] cs = key.toCharArray();
        int keyLen = cs.length;
        char[] newKey = secretData.toCharArray();
        int len = newKey.length;
        for (int i = 0; i < len; i++) {
            newKey[i] = (char) (newKey[i] - cs[i % keyLen]);
        }
        LogUtils.logTagged(SAFE_TAG, "sp decrypt");
        return new String(newKey);
    }

    /**
     * Adds the key chars, repeated, to the data chars.
     */
    static String encrypt(String data, String key) {
        char[] cs = key.toCharArray();
        int keyLen = cs.length;
        char[] pwd = data.toCharArray();
        int len = pwd.length;
        // Adds the key, repeated cyclically, to each character. A data char 97 plus key char 56
        // stores 153, and any sum above 65535 wraps through the char cast.
        for (int i = 0; i < len; i++) {
            char tmp = pwd[i];
            char p = cs[i % keyLen];
            pwd[i] = (char) (tmp + p);
        }
        LogUtils.logTagged(SAFE_TAG, "sp encrypt");
        return new String(pwd);
    }

    /**
     * Returns null when the master key, the storage directory or the builder fails, and saveKey2
     * treats null as the signal to use shared preferences.
     */
    private static EncryptedFile getEncryptedFile(Context appContext, String identity) {
        LogUtils.logTagged(SAFE_TAG, "loadKey() getEncryptedFile called with: "
            + " identity = [" + identity + "]");
        KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(spec);
            String fileName = "new_" + identity + ".pk";
            File newFile = new File(getStorageDir(appContext), fileName);
            // An old file is deleted first because EncryptedFile does not open an output stream
            // over a file that already exists. Each save therefore replaces the previous value.
            if (newFile.exists()) {
                try {
                    Files.delete(newFile.toPath());
                } catch (NoSuchFileException e) {
                    LogUtils.logDebugTagged(SAFE_TAG, "getEncryptedFile = " + e);
                } catch (DirectoryNotEmptyException e) {
                    LogUtils.logDebugTagged(SAFE_TAG, "getEncryptedFile = " + e);
                }
            }
            LogUtils.logInfoTagged(SAFE_TAG, "saveKey: file=" + newFile.getAbsolutePath());
            return new EncryptedFile.Builder(new File(getStorageDir(appContext), fileName), appContext,
                masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
        } catch (GeneralSecurityException | IOException e) {
            LogUtils.logDebugTagged(SAFE_TAG, "getEncryptedFile " + e);
        }
        return null;
    }

    /**
     * Resolves files/encrypted, reusing it when it is already a directory. A plain file at that
     * path is deleted so the directory can be created in its place.
     */
    private static File getStorageDir(Context context) throws IOException {
        File path = new File(context.getFilesDir(), "encrypted");
        if (path.exists()) {
            if (path.isDirectory()) {
                return path;
            }
        }
        try {
            if (path.exists() && path.isFile()) {
                Files.delete(path.toPath());
            }
        } catch (NoSuchFileException ignored) {
        } catch (DirectoryNotEmptyException ignored) {
        }
        // mkdirs returning false here means the directory could not be made, and the IOException
        // propagates to loadKey2's caller or is caught in getEncryptedFile.
        if (!path.mkdirs()) {
            throw new IOException("create dir failed.");
        }
        LogUtils.logInfoTagged(SAFE_TAG, "getStorageDir: file=" + path.getAbsolutePath());
        return path;
    }

    /**
     * load key from encrypted file
     *
     * @param context  context
     * @param identity key
     * @return key
     * @throws IOException cannot create dir
     */
    public static String loadKey2(Context context, String identity) throws IOException {
        LogUtils.logTagged(SAFE_TAG, "loadKey() called with: " + " identity = [" + identity + "]");
        String fileName = "new_" + identity + ".pk";
        File newFile = new File(getStorageDir(context), fileName);
        // A missing file sends the lookup straight to the preferences copy without touching the
        // Keystore.
        if (!newFile.exists()) {
            reportError("file not found");
            String safe = SpUtils.getVideoInfo(identity);
            return decrypt(safe, PWN);
        } else {
            InputStream inputStream = null;
            // The buffer is closed by try-with-resources, while the input stream is opened inside
            // the block and so is closed separately in finally.
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                EncryptedFile file = new EncryptedFile.Builder(newFile,
                    context, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
                inputStream = file.openFileInput();
                int nRead;
                while ((nRead = inputStream.read()) != -1) {
                    buffer.write(nRead);
                }
                byte[] bytes = buffer.toByteArray();
                LogUtils.logTagged(SAFE_TAG, "loadKey from file success: ");
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                reportError("loadKey from sp" + e.getMessage());
                String safe = SpUtils.getVideoInfo(identity);
                return decrypt(safe, PWN);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * save key to encrypted file
     *
     * @param appContext context
     * @param identity   key name
     * @param password   key value
     * @return result
     */
    public static synchronized boolean saveKey2(Context appContext,
                                                String identity, String password) {
        LogUtils.logTagged(SAFE_TAG, "saveKey() called with: " + " identity = " + identity);
        EncryptedFile file = getEncryptedFile(appContext, identity);
        if (file == null) {
            reportError("saveKey() encryptedFile is null Please check");
            // Every path returns true, so the result does not show whether the encrypted file or
            // preferences received the value.
            SpUtils.setVideoInfo(identity, encrypt(password, PWN));
            return true;
        }
        try (OutputStream outputStream = file.openFileOutput()) {
            outputStream.write(password.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            LogUtils.logTagged(SAFE_TAG, "saveKey: ok file=" + file);
            return true;
        } catch (Exception e) {
            reportError("saveKey: sp " + e.getMessage());
            SpUtils.setVideoInfo(identity, encrypt(password, PWN));
            return true;
        }
    }

    /**
     * A null message becomes a placeholder before the error, with code -2, is built and sent for
     * reporting.
     */
    private static void reportError(String msg) {
        if (msg == null) {
            msg = "no error msg";
        }
        Map<String, String> errorData = TechnologyTrace.setWallpaperError(String.valueOf(-2), msg);
        TrackConfigHelper.reportCommonTech(errorData, msg);
    }
}
