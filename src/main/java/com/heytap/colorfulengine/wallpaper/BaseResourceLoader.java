/*
 * Base for resource loaders that open a script file from a resource directory and hand its stream
 * to a subclass parser. Subclasses call init with the directory, file name and format; init builds
 * the path, opens it, dispatches XML to parseXML and reports any other format as a warning
 * statistic. An empty format is reported and then aborts with ColorfulException. getTag builds the
 * short label used in every report.
 */
package com.heytap.colorfulengine.wallpaper;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import app.common.FileUtils;
import app.common.StatisticsUtils;
import app.common.StreamUtils;
import report.CrashType;
import report.ErrorLevel;
import report.StatisticEvent;

import com.heytap.colorfulengine.ColorfulException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseResourceLoader implements EngineParams {

    /**
     * Builds "<last package segment>.<simple class name>", e.g. package
     * com.heytap.colorfulengine.wallpaper and class Foo give "wallpaper.Foo"; falls back to the
     * canonical name when there is no package or no dot.
     */
    private String getTag() {
        String packageName;
        Package aPackage = getClass().getPackage();
        if (aPackage != null && (packageName = aPackage.getName()) != null) {
            int index = packageName.lastIndexOf('.');
            if (index >= 0) {
                return packageName.substring(index + 1) + "." + getClass().getSimpleName();
            }
        }
        return getClass().getCanonicalName();
    }

    protected void init(String resDir, String resFile, String fileFormat)
            throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        if (!TextUtils.isEmpty(fileFormat)) {
            // Path is resDir joined with resFile by the platform separator, e.g. "/res" + "/" +
            // "main.xml".
            String scriptPath = resDir + File.separatorChar + resFile;
            InputStream is = FileUtils.openInputStream(scriptPath);
            if (is == null) {
                StatisticsUtils.reportResourceNotFound(getTag(), scriptPath, "script_not_found");
            }
            try {
                // fileFormat is uppercased before comparing, so "xml" and "XML" take the same
                // branch.
                if (TextUtils.equals(ResourceFormat.XML.toString(), fileFormat.toUpperCase())) {
                    parseXML(is);
                } else {
                    // Unsupported formats only produce a warning statistic; init returns normally
                    // without parsing.
                    StatisticEvent event = new StatisticEvent(CrashType.RESOURCE, ErrorLevel.WARNING);
                    event.setSubType("resource_unknown_format");
                    event.setDesc("resource format is unsupported at '" + getTag() + "'! fileFormat: " + fileFormat);
                    StatisticsUtils.reportThemeError(event);
                }
            } finally {
                // Runs whether parsing succeeds or throws, so the opened stream is always
                // released.
                StreamUtils.closeQuietly(is);
            }
        } else {
            StatisticEvent event = new StatisticEvent(CrashType.RESOURCE, ErrorLevel.WARNING);
            event.setSubType("resource_unknown_format");
            event.setDesc("resource format is empty at '" + getTag() + "'!");
            StatisticsUtils.reportThemeError(event);
            // Unlike an unknown format, an empty one is both reported and thrown to the caller.
            throw new ColorfulException("AParamsBean fileFormat is empty");
        }
    }


    protected abstract void parseXML(InputStream is) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException;

    protected abstract void parseJSON(InputStream is);
}
