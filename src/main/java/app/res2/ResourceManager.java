/*
 * Serves a widget's bitmaps, fonts, media files and localized strings by wrapping a ResourceLoader
 * and caching what it produces. Bitmaps are decoded with the densities set through the two setters
 * and kept either in one shared cache or in a per-model cache that must first be created with
 * createChildCache. Fonts and media are copied from loader streams into folders under the script
 * host's cache directory and are served from those copies. Typefaces are cached by name together
 * with the copied file's modification time, so a rewritten font file produces a fresh Typeface.
 */
package app.res2;

import statistics.TrackItem;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.MemoryFile;
import android.os.SystemClock;
import android.text.TextUtils;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.WeLog;

import app.datastore.RenderContext;

import statistics.StatisticsUtils;

import widget.fullscreen.StringVariable;
import widget.fullscreen.Variables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@TargetApi(19)
public class ResourceManager {
    private static final String TAG = "ResourceManager";

    /**
     * Fallback folder for fonts the loader cannot supply; the requested name is resolved relative
     * to it.
     */
    static final String SYSTEM_FONTS_DIR = "/system/fonts" + File.separator;

    private final ResourceLoader loader;
    private RenderContext host;

    /**
     * Both font maps are keyed by the requested font name; the timestamp is the copied file's
     * lastModified value when its Typeface was built.
     */
    private Map<String, Typeface> fontCache = new ConcurrentHashMap<>();
    private Map<String, Long> fontTimestamps = new ConcurrentHashMap<>(); // 字体文件修改时间缓存

    /**
     * Shared bitmaps for callers without a model id; every read and write locks on this map
     * itself.
     */
    protected final HashMap<String, BitmapInfo> bitmapCache = new HashMap<>();
    /**
     * Used as the decode options' inDensity and inTargetDensity, and stamped onto decoded and
     * created bitmaps; both stay 0 until their setters run.
     */
    private int resourceDensity, targetDensity;
    /**
     * Per-model bitmap maps keyed by model id; each inner map is locked on itself when used, and
     * it exists only after createChildCache.
     */
    protected final HashMap<String, HashMap<String, BitmapInfo>> childBitmapCaches =
            new HashMap<>();

    /**
     * Decoded bitmap plus its padding rect; lastAccessTime is refreshed with elapsedRealtime on
     * every cache hit and on decode.
     */
    public static class BitmapInfo {
        public Bitmap bitmap;
        public final Rect padding;
        public long lastAccessTime;

        public BitmapInfo(Bitmap bitmap, Rect padding) {
            this.bitmap = bitmap;
            this.padding = padding;
        }
    }

    private ResourceManager(ResourceLoader loader, RenderContext context) {
        this.loader = loader;
        this.host = context;
    }

    // 工厂方法创建实例
    public static ResourceManager create(RenderContext context, String libsPath, String cardId, TrackItem trackItem) {
        ResourceLoader loader = new ResourceLoader(libsPath, cardId, trackItem);
        // The loader takes the locale from the host context's current configuration before the
        // manager is built.
        loader.setLocale(context.context.getResources().getConfiguration().locale);
        return new ResourceManager(loader, context);
    }

    /**
     * 提取资源文件到缓存目录
     */
    private File extractMediaFile(ScreenElementRoot scriptHost, String path) {
        // Media copies live in a ".media" folder under the host's cache directory; if it cannot be
        // created, nothing is extracted.
        File localPath = new File(scriptHost.getCacheDir(), "/.media");
        if (!localPath.exists() && !localPath.mkdirs()) return null;

        File destFile = new File(localPath, path);
        // Compares canonical paths, so a path such as "../x.mp3" that resolves outside .media is
        // refused.
        if (!isWithinDirectory(localPath, destFile)) {
            WeLog.error(TAG, "extractMediaFile invalid path: " + path);
            return null;
        }
        // One-element out-parameter that openStream fills with the source length.
        long[] size = new long[1];
        try (InputStream in = openStream(path, size)) {
            // A copy whose length equals size[0] counts as current and is returned without
            // rewriting; this runs before the null check, so it can succeed even when no stream
            // was opened.
            if (destFile.exists() && destFile.length() == size[0]) return destFile;
            if (in == null) return null;

            try (OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8196];
                int length;
                // Copies until read returns -1; a read of 0 just loops again.
                while ((length = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();
            }
        } catch (Exception e) {
            // Any failure is logged and reported with the destination path, and the caller gets
            // null.
            WeLog.errorWithThrowable(TAG, "extractMediaFile", e);
            StatisticsUtils.reportWidgetBehavior(loader.context, TAG, "media", destFile.getPath(), e.getMessage());
            return null;
        }
        return destFile;
    }

    private File extractTypeface(ScreenElementRoot scriptHost, String path) {
        File localPath = new File(scriptHost.getCacheDir(), "/.font");
        // If the font folder cannot be made, only a same-named file under /system/fonts can be
        // returned.
        if (!localPath.exists() && !localPath.mkdirs()) {
            WeLog.error(TAG, "extractTypeface mkdirs error");
            File systemFont = new File(SYSTEM_FONTS_DIR, path);
            return systemFont.exists() ? systemFont : null;
        }

        File destFile = new File(localPath, path);
        if (!isWithinDirectory(localPath, destFile)) {
            WeLog.error(TAG, "extractTypeface invalid path: " + path);
            return null;
        }
        long[] size = new long[1];

        try (InputStream in = openStream(path, size)) {
            if (destFile.exists() && destFile.length() == size[0]) {
                return destFile;
            } else if (in != null) {
                try (OutputStream out = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8196];
                    for (int length; (length = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                }
                return destFile;
            } else {
                // With no loader stream, "a.ttf" is looked up as /system/fonts/a.ttf instead.
                destFile = new File(SYSTEM_FONTS_DIR, path);
                return destFile.exists() ? destFile : null;
            }
        } catch (Exception e) {
            WeLog.errorWithThrowable(TAG, "extractTypeface", e);
            // Unlike media, the report carries the requested name, not the destination path.
            StatisticsUtils.reportWidgetBehavior(loader.context, TAG, "font", path, e.getMessage());
        }

        return null;
    }

    /**
     * 获取位图信息
     */
    private BitmapInfo getBitmapInfo(String path, boolean isCalledFromDenseResource, String modelName) {
        if (TextUtils.isEmpty(path)) {
            WeLog.warn(TAG, "getBitmapInfo: src is empty, targetDensity=" + targetDensity + ", mResourceDensity=" + resourceDensity);
            return null;
        }

        BitmapInfo info;
        synchronized (bitmapCache) {
            info = bitmapCache.get(path);
            if (info != null && !info.bitmap.isRecycled()) {
                info.lastAccessTime = SystemClock.elapsedRealtime();
                WeLog.debug(TAG, "getBitmapInfo: return cached bitmap, src=" + path + ", targetDensity=" + targetDensity + ", mResourceDensity=" + resourceDensity);
                return info;
            }
        }

        // The per-model cache is consulted only when a model name is given and that model's map
        // exists.
        if (modelName != null) {
            HashMap<String, BitmapInfo> cache = childBitmapCaches.get(modelName);
            if (cache != null) {
                synchronized (cache) {
                    info = cache.get(path);
                    if (info != null && !info.bitmap.isRecycled()) {
                        info.lastAccessTime = SystemClock.elapsedRealtime();
                        WeLog.debug(TAG, "getBitmapInfo: return ChildrenBitmaps, src=" + path + ", address=" + modelName + ", targetDensity=" + targetDensity + ", mResourceDensity=" + resourceDensity);
                        return info;
                    }
                }
            }
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Nine-patch files are decoded unscaled so their one-pixel border is not resampled.
        opts.inScaled = !(path.endsWith(".9.png"));
        opts.inTargetDensity = targetDensity;

        if (info == null || info.bitmap.isRecycled()) {
            // For scaled files, a resource density of 320 and a target of 480 enlarges the bitmap
            // by 1.5.
            opts.inDensity = resourceDensity;
            info = loader.decodeBitmap(path, opts, isCalledFromDenseResource);
        }

        if (info != null) {
            // Marking the bitmap with the target density keeps it from being scaled again when
            // drawn.
            info.bitmap.setDensity(targetDensity);
            info.lastAccessTime = SystemClock.elapsedRealtime();
            // Result goes to the shared cache without a model; with one, only into an existing
            // model map, otherwise it is returned uncached.
            if (modelName == null) {
                synchronized (bitmapCache) {
                    bitmapCache.put(path, info);
                }
            } else {
                HashMap<String, BitmapInfo> cache = childBitmapCaches.get(modelName);
                if (cache != null) {
                    synchronized (cache) {
                        cache.put(path, info);
                    }
                }
            }
            WeLog.debug(TAG, "getBitmapInfo: return resource loader bitmap. src=" + path + ", targetDensity=" + targetDensity + ", mResourceDensity=" + resourceDensity);
        } else {
            WeLog.error(TAG, "fail to load image: " + path);
        }

        return info;
    }

    /**
     * Passes the one-element size array through to the loader.
     */
    private InputStream openStream(String name, long[] fileSize) {
        return loader.openStream(name, fileSize);
    }

    private static boolean isWithinDirectory(File dir, File file) {
        try {
            // The trailing separator keeps "/cache/.media2/x" from matching the prefix
            // "/cache/.media"; if canonical resolution fails, the path is refused.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads only the first strings element; returns false when there is none.
     */
    private static boolean loadStringsFromDocument(Document document, Variables variables) {
        NodeList elements = document.getElementsByTagName("strings");
        if (elements.getLength() <= 0) return false;

        Element stringsElement = (Element) elements.item(0);
        // Matches string elements at any depth under that element, in document order.
        NodeList strings = stringsElement.getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element elem = (Element) strings.item(i);
            // Each entry becomes a StringVariable named by its name attribute and holding its
            // value attribute.
            new StringVariable(null, elem.getAttribute("name"), variables, true).setString(elem.getAttribute("value"));
        }
        return true;
    }

    /**
     * Empties only the shared cache; per-model caches and the bitmaps themselves are left as they
     * are.
     */
    public void clearBitmapCache() {
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    public Bitmap createBitmap(int width, int height) {
        // ARGB_8888 with the target density, matching decoded bitmaps.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(targetDensity);
        return bitmap;
    }

    public void release() {
        // Only the loader's cache is cleared; bitmap and font caches here are kept.
        loader.clearCache();
    }

    public void removeChildBitmaps(String modelId) {
        // Drops the model's whole map; later stores for that id are skipped until createChildCache
        // runs again.
        childBitmapCaches.remove(modelId);
    }

    public Bitmap getBitmap(String path, String modelId) {
        if (TextUtils.isEmpty(path)) return null;

        // Paths under the app's external files directory are decoded as dense resources.
        BitmapInfo bitmapInfo = getBitmapInfo(path, path.contains(host.context.getExternalFilesDir("").getPath()), modelId);
        return bitmapInfo == null ? null : bitmapInfo.bitmap;
    }

    public String getResourceText(String path) {
        return loader.getText(path);
    }

    public Element getRootElement() throws IOException, ParserConfigurationException, SAXException {
        return loader.getRootElement();
    }

    public String getResourceRoot() {
        return loader.getResourceRoot();
    }

    public Element getConfigElement() {
        return loader.getConfigElement();
    }

    /** Path of a media file of the widget, extracted to the widget's cache; null when missing. */
    public String resolvePath(ScreenElementRoot scriptHost, String path) {
        File file = extractMediaFile(scriptHost, path);
        return file == null ? null : file.getPath();
    }

    public Element getFullScreenElement() {
        return loader.getFullScreenElement();
    }

    public String getManifestMd5() {
        return loader.getManifestMd5();
    }

    public boolean loadLanguage(Variables variables) {
        // Strings come from "strings.xml" in the "values" resources, opened as a memory file.
        MemoryFile memoryFile = loader.openMemoryFile("strings.xml", "values");
        if (memoryFile == null) {
            WeLog.warn(TAG, "no available string resources to load.");
            return false;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity resolves to empty input, so the parser reads no outside files
            // or URLs.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(memoryFile.getInputStream());
            return loadStringsFromDocument(document, variables);
        } catch (Exception e) {
            WeLog.error(TAG, "loadLanguage error : " + e.getMessage());
            StatisticsUtils.reportWidgetBehavior(loader.context, TAG, "language", "strings.xml", e.getMessage());
            return false;
        } finally {
            // Closed on success and on any exception once the memory file was opened.
            memoryFile.close();
        }
    }

    public String getMediaPath(ScreenElementRoot root, String path) {
        File cachedFile = extractMediaFile(root, path);
        // Same extraction as resolvePath, but returns the absolute path.
        return (cachedFile == null) ? null : cachedFile.getAbsolutePath();
    }

    public Typeface getTypeface(ScreenElementRoot root, String name) {
        try {
            // Extraction comes first, so the font file is checked or recopied on every call, even
            // for cached names.
            File cachedFile = extractTypeface(root, name);
            if (cachedFile == null) return null;

            long current = cachedFile.lastModified();

            Typeface typeface = fontCache.get(name);
            if (typeface != null) {
                Long previous = fontTimestamps.get(name);
                // The cached Typeface is reused only when a timestamp was stored and equals the
                // file's current one.
                if (previous != null && current == previous) {
                    return typeface;
                }
            }

            // Any exception from extraction or creation is logged and reported, and null is
            // returned.
            typeface = Typeface.createFromFile(cachedFile);
            if (typeface != null) {
                fontCache.put(name, typeface);
                fontTimestamps.put(name, current);
                WeLog.debug(TAG, "getTypeFace save typeface to FontCache,name = " + name + " current = " + current);
            }
            return typeface;
        } catch (Exception e) {
            WeLog.error(TAG, name + ":getTypeFace failed " + e.getMessage());
            StatisticsUtils.reportWidgetBehavior(loader.context, TAG, "font", name, e.getMessage());
        }
        return null;
    }

    public void createChildCache(String modelId) {
        // Idempotent: an existing map for the id, with its bitmaps, is kept.
        if (!childBitmapCaches.containsKey(modelId)) {
            childBitmapCaches.put(modelId, new HashMap<>());
        }
    }

    public void setResourceDensity(int density) {
        // Affects only bitmaps decoded after this call; cached ones keep their scaling.
        resourceDensity = density;
    }

    public void setTargetDensity(int density) {
        targetDensity = density;
    }
}
