/*
 * Reads an XML script from a resource directory and turns three kinds of start tags into lookup
 * tables. InteractiveVideo tags become InteractiveVideo entries in mElements keyed by id, Method
 * tags go into mMethods keyed by name, and ActionAnim tags go into mAnimations keyed by id. The
 * constructor stores the directory first and then passes dir, fileName and fileFormat to the
 * inherited init, so mResDir is already set when video paths are built. JSON input is only logged
 * as unsupported and fills nothing.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo

import android.text.TextUtils
import android.util.Xml
import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.BaseResourceLoader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException

/**
 * Loads an interactive video script and collects its elements, methods and action animations.
 */
class ParamsBean @Throws(
    IOException::class,
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class,
    XmlPullParserException::class
) constructor(dir: String, fileName: String, fileFormat: String) : BaseResourceLoader() {
    enum class Action {
        rePlay, goonPlay
    }

    /**
     * One parsed InteractiveVideo tag; the initial values below are the defaults kept when an
     * optional attribute is absent or empty.
     */
    class InteractiveVideo {
        var mIsMusic: Boolean = false

        var mTurn = 0

        var mId: String = ""

        var mPath: String = ""
        /**
         * Stays "-1" unless the tag gives a non-empty endOfLock.
         */
        var mEndOfLock: String = "-1"
        /**
         * Stays true unless a non-empty looping attribute is present; any value other than a
         * case-insensitive "true" then turns it off.
         */
        var mLooping = true
        var orientationDiv: String = ""

        override fun toString(): String {
            // Prints only id, endOfLock and orientationDiv; the path, turn, music and looping
            // fields are left out.
            return "InteractiveVideo{" +
                    "id='" + mId + '\''.toString() +
                    ", endOfLock ='" + mEndOfLock + '\''.toString() +
                    ", orientationDiv ='" + orientationDiv + '\'' +
                    '}'
        }
    } // InteractiveVideo end

    class Method {
        var mName: String = ""
        var mType: String = ""
        var mAnimId: String = ""

        override fun toString(): String {
            return "Method{" +
                    "name='" + mName + '\''.toString() +
                    ", type='" + mType + '\''.toString() +
                    ", animId='" + mAnimId + '\''.toString() +
                    '}'
        }
    } // Method ends

    class ActionAnim {
        var mId: String = ""
        var mElementId: String = ""
        var mAction: String = ""

        override fun toString(): String {
            return "ActionAnim{" +
                    "id='" + mId + '\''.toString() +
                    ", elementId='" + mElementId + '\''.toString() +
                    ", action='" + mAction + '\''.toString() +
                    '}'
        }
    } // ActionAnim ends

    /**
     * Resource directory given to the constructor; parseXML puts it in front of every video path.
     */
    private var mResDir: String = ""

    var mElements: HashMap<String, Any> = HashMap()     // value的类型 [InteractiveVideo]
    var mAnimations: HashMap<String, ActionAnim> = HashMap()
    var mMethods: HashMap<String, Method> = HashMap()

    /**
     * Runs after the property initializers above, so the three maps already exist when init fills
     * them; mResDir is assigned before init for the same reason.
     */
    init {
        mResDir = dir
        init(dir, fileName, fileFormat)
    }

    override fun parseJSON(ins: InputStream) {
        LogUtils.error(TAG, "not support json script for now")
    }

    /**
     * Walks the pull-parser events once, up to END_DOCUMENT; only START_TAG events build objects,
     * and the other events just log. The tag-name checks are separate ifs, and an entry whose key
     * repeats replaces the earlier one in its map.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parseXML(inStream: InputStream) {
        val parser = Xml.newPullParser()
        parser.setInput(inStream, "UTF-8")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> LogUtils.verbose(TAG, "start xml")
                XmlPullParser.START_TAG -> {
                    if (TextUtils.equals("InteractiveVideo", parser.name)) {
                        LogUtils.verbose(TAG, "InteractiveVideo xml")

                        val elem = InteractiveVideo()

                        elem.mId = parser.getAttributeValue(null, "id")
                        // Joins the directory and the relative path; for example, dir "/res" and
                        // path "a.mp4" give "/res/a.mp4" with the '/' separator.
                        elem.mPath =
                            mResDir + File.separatorChar + parser.getAttributeValue(null, "path")

                        val endOfLock = parser.getAttributeValue(null, "endOfLock")
                        if (!TextUtils.isEmpty(endOfLock)) {
                            elem.mEndOfLock = endOfLock
                        }

                        // parseBoolean yields true only for a case-insensitive "true", so a
                        // missing isMusic gives false.
                        elem.mIsMusic =
                            java.lang.Boolean.parseBoolean(parser.getAttributeValue(null, "isMusic"))

                        // turn falls back to 0 when it is missing or empty and when it is not an
                        // integer; for example, "3" gives 3, while "x" is logged and gives 0.
                        val turn = parser.getAttributeValue(null, "turn")
                        if (!TextUtils.isEmpty(turn)) {
                            try {
                                elem.mTurn = Integer.parseInt(turn)
                            } catch (e: Exception) {
                                LogUtils.errorWithCause(
                                    TAG,
                                    "parseXML parse turn failed! turn=$turn.",
                                    e
                                )
                                elem.mTurn = 0
                            }

                        } else {
                            elem.mTurn = 0
                        }

                        // A missing orientationDiv is stored as an empty string so the field stays
                        // non-null.
                        var orientationDiv = parser.getAttributeValue(null, "orientationDiv")
                        if (orientationDiv == null) {
                            orientationDiv = ""
                        }
                        elem.orientationDiv = orientationDiv

                        val isLooping = parser.getAttributeValue(null, "looping")
                        if (!TextUtils.isEmpty(isLooping)) {
                            elem.mLooping = java.lang.Boolean.parseBoolean(isLooping)
                        }
                        mElements[elem.mId] = elem
                    }

                    if (TextUtils.equals("Method", parser.name)) {
                        LogUtils.verbose(TAG, "METHOD xml")

                        val method = Method()
                        method.mName = parser.getAttributeValue(null, "name")
                        method.mType = parser.getAttributeValue(null, "type")
                        method.mAnimId = parser.getAttributeValue(null, "animId")
                        mMethods[method.mName] = method
                        LogUtils.verbose(TAG, "METHOD xml end")
                    }

                    if (TextUtils.equals("ActionAnim", parser.name)) {
                        LogUtils.verbose(TAG, "ACTION_ANIM xml")

                        val action = ActionAnim()
                        action.mId = parser.getAttributeValue(null, "id")
                        action.mElementId = parser.getAttributeValue(null, "elementId")
                        action.mAction = parser.getAttributeValue(null, "action")
                        mAnimations[action.mId] = action
                        LogUtils.verbose(TAG, "ACTION_ANIM xml end")
                    }
                }
                XmlPullParser.END_TAG -> LogUtils.verbose(TAG, "end xml")
            }
            // The parser advances at the bottom of the loop, so the first event, read before the
            // loop, is also handled.
            eventType = parser.next()
        }
    }

    companion object {
        private const val TAG = "ParamsBean"
    }
}
