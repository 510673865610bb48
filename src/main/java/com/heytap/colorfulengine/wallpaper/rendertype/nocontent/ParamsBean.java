/*
 * Holds the nocontent wallpaper script as two maps filled by parseXML: NoContent elements keyed by
 * id, each carrying a parsed colour, and Method entries keyed by name. The constructor hands
 * account, project name and type to the inherited init. This class supplies the loader's JSON and
 * XML parse hooks, but the JSON hook only logs that it is unsupported. CwpEngineImp reads both
 * maps directly, resolving a lifecycle key to a MethodBean and then its eleId to a NoContentBean.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.nocontent;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import com.heytap.colorfulengine.wallpaper.BaseResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import app.common.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParamsBean extends BaseResourceLoader {

    private static final String TAG = "nocontent.ParamsBean";

    //region element
    static class NoContentBean {
        String elementId = "";
        /**
         * ARGB colour as returned by Color.parseColor; it stays 0 until parsed.
         */
        int elementColor = 0;

        @Override
        public String toString() {
            return Tags.NO_CONTENT +
                    "{id='" + elementId + '\'' +
                    ", color='" + elementColor + '\'' +
                    '}';
        }
    }

    /**
     * Maps element id to NoContentBean; values are typed Object, so readers cast after get.
     */
    HashMap<String, Object> mElements = new HashMap<>();
    //endregion

    //region method
    public ParamsBean(String account, String projectName, String type) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, XmlPullParserException {
        super();
        init(account, projectName, type);
    }

    static class MethodBean {
        String methodName = "";
        String methodType = "";
        String methodAnimId = "";
        String methodEleId = "";
        String methodLoop = "once";

        @Override
        public String toString() {
            return Tags.METHOD + "{" +
                    "id='" + methodName + '\'' +
                    ", type='" + methodType + '\'' +
                    ", animId='" + methodAnimId + '\'' +
                    ", eleId='" + methodEleId + '\'' +
                    ", loop='" + methodLoop + '\'' +
                    '}';
        }
    }

    /**
     * Maps method name to MethodBean; CwpEngineImp.animator looks keys such as "102" up here.
     */
    HashMap<String, Object> mMethods = new HashMap<>();
    //endregion

    @Override
    protected void parseJSON(InputStream inputStream) {
        LogUtils.error(TAG, "not support json script for now");
    }

    @Override
    protected void parseXML(InputStream inputStream) throws IOException, XmlPullParserException {
        LogUtils.debug(TAG, "parseXML.");
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, "UTF-8");
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    tagName = "start xml";
                    LogUtils.verbose(TAG, tagName);
                    break;
                case XmlPullParser.START_TAG:
                    // Tags match by name at any depth; each NoContent or Method start tag yields
                    // one bean, and any other tag is skipped.
                    if (TextUtils.equals(Tags.NO_CONTENT, xmlPullParser.getName())) {
                        LogUtils.verbose(TAG, "parseXML. " + Tags.NO_CONTENT + " xml");
                        NoContentBean noContentBean = new NoContentBean();
                        // A missing id attribute gives null, which HashMap still accepts as a key.
                        noContentBean.elementId = xmlPullParser.getAttributeValue(null, Tags.NO_CONTENT_ID);
                        // parseColor accepts forms such as #RRGGBB, #AARRGGBB or a colour name,
                        // and throws IllegalArgumentException for an unknown value, which ends the
                        // parse.
                        noContentBean.elementColor = Color.parseColor(xmlPullParser.
                                getAttributeValue(null, Tags.NO_CONTENT_COLOR));
                        // A duplicate id replaces the earlier element, so the last one in the file
                        // wins.
                        mElements.put(noContentBean.elementId, noContentBean);
                    }
                    if (TextUtils.equals(Tags.METHOD, xmlPullParser.getName())) {
                        MethodBean methodBean = new MethodBean();
                        methodBean.methodName = xmlPullParser.getAttributeValue(null,
                                Tags.METHOD_NAME);
                        methodBean.methodType = xmlPullParser.getAttributeValue(null,
                                Tags.METHOD_TYPE);
                        methodBean.methodAnimId = xmlPullParser.getAttributeValue(null,
                                Tags.METHOD_ANIM_ID);
                        methodBean.methodEleId = xmlPullParser.getAttributeValue(null,
                                Tags.METHOD_ELE_ID);
                        methodBean.methodLoop = xmlPullParser.getAttributeValue(null,
                                Tags.METHOD_LOOP);
                        // getAttributeValue returns null for an absent attribute, which would
                        // overwrite the field default, so "once" is restored here.
                        if (null == methodBean.methodLoop) {
                            methodBean.methodLoop = "once";
                        }
                        // Methods follow the same rule: a repeated name keeps the last definition.
                        mMethods.put(methodBean.methodName, methodBean);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = "end xml";
                    LogUtils.verbose(TAG, "parseXML. " + tagName);
                    break;
                default:
                    break;
            }
            // next() also steps over text and other events, which the switch ignores; the loop
            // ends at END_DOCUMENT.
            eventType = xmlPullParser.next();
        }
    }

}
