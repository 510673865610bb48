/*
 * Loads a wallpaper parameter script from XML into three maps. NormalVideo elements become
 * NormalVideoInfo entries in mElements, keyed by id. Method elements become MethodInfo entries in
 * mMethods, keyed by name. ActionAnim elements become ActionAnimInfo entries in mAnimations, keyed
 * by id. The constructor stores the resource directory and then passes the directory, script name
 * and params name to the inherited init. parseXML walks the document once with a pull parser and
 * reads each entry's fields from the attribute names held in Tags. JSON input is only logged as
 * unsupported.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.normalvideo;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import app.common.LogUtils;

import com.heytap.colorfulengine.wallpaper.BaseResourceLoader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParamsBean extends BaseResourceLoader {

    private static final String TAG = "ParamsBean";

    /**
     * These maps are package-visible and only parseXML fills them. A repeated id or name replaces
     * the earlier entry, because put overwrites the existing value.
     */
    HashMap<String, Object> mElements = new HashMap<>();
    HashMap<String, Object> mAnimations = new HashMap<>();
    HashMap<String, Object> mMethods = new HashMap<>();
    /**
     * Directory prefix joined to every NormalVideo path attribute. It has to hold its value before
     * parseXML reads any NormalVideo tag.
     */
    private String mResDir;


    public ParamsBean(String resDir, String scriptName, String paramsName)
            throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, XmlPullParserException {
        super();
        mResDir = resDir;
        // mResDir is assigned first so that it is already in place if init leads into parseXML,
        // which reads it to build video paths.
        init(resDir, scriptName, paramsName);
    }

    /**
     * Holds one NormalVideo element. The defaults only last until parseXML assigns attribute
     * values, and an absent attribute assigns null over them. toString leaves out path.
     */
    static class NormalVideoInfo {
        String id = "";
        String path = "";
        String leftVolume = "1.0";
        String rightVolume = "1.0";

        NormalVideoInfo() {
        }

        @Override
        public String toString() {
            return "NormalVideo{"
                + "id='"
                + id
                + '\''
                + ", leftVolume='"
                + leftVolume
                + '\''
                + ", rightVolume='"
                + rightVolume
                + '\''
                + '}';
        }
    }

    /**
     * Holds one Method element. loop starts as LOOP_LOOP, and parseXML also falls back to that
     * value when the attribute is missing.
     */
    static class MethodInfo {
        String name = "";
        String type = "";
        String animId = "";
        String loop = Tags.LOOP_LOOP;

        MethodInfo() {
        }

        @Override
        public String toString() {
            return "Method{"
                + "name='"
                + name
                + '\''
                + ", type='"
                + type
                + '\''
                + ", animId='"
                + animId
                + '\''
                + ", loop='"
                + loop
                + '\''
                + '}';
        }
    }

    /**
     * Holds one ActionAnim element, linking an animation id to an elementId and an action string.
     * All three fields come straight from attributes.
     */
    static class ActionAnimInfo {
        String id = "";
        String elementId = "";
        String action = "";

        ActionAnimInfo() {
        }

        @Override
        public String toString() {
            return "ActionAnim{"
                + "id='"
                + id
                + '\''
                + ", elementId='"
                + elementId
                + '\''
                + ", action='"
                + action
                + '\''
                + '}';
        }
    }

    enum PlayMode {
        rePlay,
        goonPlay;

        PlayMode() {
        }
    }

    @Override
    protected void parseJSON(InputStream inputStream) {
        LogUtils.error(TAG, "not support json script for now");
    }

    @Override
    protected void parseXML(InputStream inputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        // The loop starts from the current event, which is START_DOCUMENT on fresh input, and
        // stops at END_DOCUMENT. Each case either sets msg and breaks to the shared verbose log
        // below, or continues and skips that log.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
            event = parser.next()) {
            String msg = "";
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    msg = "start xml";
                    break;
                case XmlPullParser.START_TAG:
                    // The three element checks are separate ifs on the same tag name. A
                    // NormalVideo or Method tag also reaches the ActionAnim check, fails it, and
                    // continues, so the shared log line is skipped for those tags.
                    if (TextUtils.equals(Tags.NORMAL_VIDEO, parser.getName())) {
                        LogUtils.verbose(TAG, "NormalVideo xml");
                        NormalVideoInfo videoInfo = new NormalVideoInfo();
                        videoInfo.id = parser.getAttributeValue(null, Tags.NORMAL_VIDEO_ID);
                        String path = parser.getAttributeValue(null, Tags.NORMAL_VIDEO_PATH);
                        // Example: mResDir "/data/wp" and path "a.mp4" give "/data/wp/a.mp4" on a
                        // platform whose separator is '/'.
                        videoInfo.path = mResDir + File.separatorChar + path;
                        videoInfo.leftVolume =
                            parser.getAttributeValue(null, Tags.NORMAL_VIDEO_LEFT_VOLUME);
                        videoInfo.rightVolume =
                            parser.getAttributeValue(null, Tags.NORMAL_VIDEO_RIGHT_VOLUME);
                        mElements.put(videoInfo.id, videoInfo);
                    }
                    if (TextUtils.equals(Tags.METHOD, parser.getName())) {
                        LogUtils.verbose(TAG, "METHOD xml");
                        MethodInfo method = new MethodInfo();
                        method.name = parser.getAttributeValue(null, Tags.METHOD_NAME);
                        method.type = parser.getAttributeValue(null, Tags.METHOD_TYPE);
                        method.animId = parser.getAttributeValue(null, Tags.METHOD_ANIM_ID);
                        method.loop = parser.getAttributeValue(null, Tags.METHOD_LOOP);
                        // Only loop gets a fallback value. name, type and animId stay null when
                        // their attributes are absent, and a null name becomes the map key.
                        if (method.loop == null) {
                            method.loop = Tags.LOOP_LOOP;
                        }
                        mMethods.put(method.name, method);
                        LogUtils.verbose(TAG, "METHOD xml end");
                    }
                    if (!TextUtils.equals(Tags.ACTION_ANIM, parser.getName())) {
                        continue;
                    }
                    LogUtils.verbose(TAG, "ACTION_ANIM xml");
                    ActionAnimInfo actionAnim = new ActionAnimInfo();
                    actionAnim.id = parser.getAttributeValue(null, Tags.ACTION_ANIM_ID);
                    actionAnim.elementId =
                        parser.getAttributeValue(null, Tags.ACTION_ANIM_ELEMENT_ID);
                    actionAnim.action = parser.getAttributeValue(null, Tags.ACTION_ANIM_ACTION);
                    mAnimations.put(actionAnim.id, actionAnim);
                    msg = "ACTION_ANIM xml end";
                    break;
                // This message is logged for every closing tag, not only at the end of the
                // document.
                case XmlPullParser.END_TAG:
                    msg = "end xml";
                    break;
                // Text, comments and all other event types are skipped without logging.
                default:
                    continue;
            }
            LogUtils.verbose(TAG, msg);
        }
    }
}
