package com.heytap.colorfulengine.wallpaper;

/**
 * Colorful engine params
 * @hide
 */
public interface EngineParams {

    /**
     * Resource formats supported by colorful engine package.
     */
    enum ResourceFormat {
        /**
         * XML format.
         */
        XML,
        /**
         * JSON format.
         */
        JSON,
    }
}
