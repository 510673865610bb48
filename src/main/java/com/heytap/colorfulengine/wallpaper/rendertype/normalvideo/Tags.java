/*
 * Holds the element and attribute names that ParamsBean.parseXML matches, plus the two loop mode
 * values. The private constructor keeps the class from being instantiated.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.normalvideo;

public class Tags {

    static final String NORMAL_VIDEO = "NormalVideo";
    static final String NORMAL_VIDEO_ID = "id";
    static final String NORMAL_VIDEO_PATH = "path";
    static final String NORMAL_VIDEO_LEFT_VOLUME = "leftVolume";
    static final String NORMAL_VIDEO_RIGHT_VOLUME = "rightVolume";

    static final String METHOD = "Method";
    static final String METHOD_NAME = "name";
    static final String METHOD_TYPE = "type";
    static final String METHOD_ANIM_ID = "animId";
    static final String METHOD_LOOP = "loop";

    static final String ACTION_ANIM = "ActionAnim";
    /**
     * Shares the string "id" with NORMAL_VIDEO_ID. This is harmless because attribute names are
     * read per element.
     */
    static final String ACTION_ANIM_ID = "id";
    static final String ACTION_ANIM_ELEMENT_ID = "elementId";
    static final String ACTION_ANIM_ACTION = "action";

    /**
     * Same string as the METHOD_LOOP attribute name, but used as an attribute value: the default
     * loop mode that ParamsBean assigns.
     */
    static final String LOOP_LOOP = "loop";
    static final String LOOP_ONCE = "once";

    private Tags() {
    }
}
