/*
 * Holds CwpService's fully qualified class name as a constant.
 */
package com.heytap.colorfulengine.wallpaper;

public class CwpServiceName {
    public static final String SERVICE_CLASS_NAME = CwpService.class.getName();
}
