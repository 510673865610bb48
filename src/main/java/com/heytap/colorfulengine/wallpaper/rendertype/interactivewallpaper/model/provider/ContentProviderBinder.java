/*
 * Reads one provider element from an XML pull parser. The element's attributes give the query:
 * uri, columns, where, args, order, count name and where expression. Each nested Variable element
 * maps a variable name to a column and a type. When the matching end tag arrives, everything goes
 * to ContentProviderModelManager.registerContentProvider in one call. Each variable is created in
 * the VariableModel with value 0 as soon as it is parsed, before that registration.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider;

import android.text.TextUtils;

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ContentProviderBinder {
    public final static String TAG = "ContentProviderBinder";
    private final ContentProviderModelManager mEngineDelegate;
    private final VariableModel mVariableModel;
    protected String mName;
    private String mUri;
    protected String[] mColumns;
    private String mWhere;
    private String mWhereExp;
    protected String[] mArgs;
    protected String mOrder;
    protected String mCountName;

    public ContentProviderBinder(ContentProviderModelManager engine, VariableModel variableModel) {
        mEngineDelegate = engine;
        mVariableModel = variableModel;
    }

    /**
     * Only Variable start tags are handled, and the name is matched case-insensitively. The three
     * lists grow together, so index i refers to the same variable in each; a missing attribute
     * adds null.
     */
    private void parserStartTag(XmlPullParser parser, ArrayList<String> variables, ArrayList<String> variableColumns, ArrayList<String> columnTypes) {
        if ("Variable".equalsIgnoreCase(parser.getName())) {
            String variable = parser.getAttributeValue(null, "name");
            variables.add(variable);
            String variableColumn = parser.getAttributeValue(null, "column");
            variableColumns.add(variableColumn);
            String columnType = parser.getAttributeValue(null, "type");
            columnTypes.add(columnType);
            // Creates the variable at 0 so it exists before any provider data arrives.
            mVariableModel.setOrCreateVariableValue(variable, 0f);
        }
    }

    /**
     * 解析xml节点
     *
     * @param parser     解析的树
     * @param currentTag 当前解析的节点
     * @return true：解析成功
     */
    public boolean parseElement(XmlPullParser parser, String currentTag) {
        try {
            ArrayList<String> variables = new ArrayList<>();
            ArrayList<String> variableColumns = new ArrayList<>();
            ArrayList<String> columnTypes = new ArrayList<>();
            // Attributes are read from the current event, so the parser must sit on the provider's
            // start tag when this is called.
            mName = parser.getAttributeValue(null, "name");
            mUri = parser.getAttributeValue(null, "uri");
            String columnsStr = parser.getAttributeValue(null, "columns");
            // columns and args are split on commas without trimming, so "a, b" gives "a" and " b".
            // If the attribute is absent, the field keeps its earlier value.
            if (columnsStr != null) {
                mColumns = columnsStr.split(",");
            }
            mWhere = parser.getAttributeValue(null, "where");
            String argsStr = parser.getAttributeValue(null, "args");
            if (argsStr != null) {
                mArgs = argsStr.split(",");
            }
            mOrder = parser.getAttributeValue(null, "order");
            String countName = parser.getAttributeValue(null, "countName");
            // An empty countName is ignored, leaving mCountName unchanged.
            if (!TextUtils.isEmpty(countName)) {
                mCountName = countName;
            }
            mWhereExp = parser.getAttributeValue(null, "whereExp");
            // Consumes events until an end tag named currentTag. An inner element whose name
            // equals currentTag ends the loop early at its own end tag.
            while (true) {
                int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    // Reaching the end of the document without the closing tag registers nothing
                    // and returns false.
                    return false;
                } else if (type == XmlPullParser.START_TAG) {
                    parserStartTag(parser, variables, variableColumns, columnTypes);
                } else if (type == XmlPullParser.END_TAG) {
                    // A null currentTag never matches, so the loop runs to the end of the document
                    // and returns false.
                    if (currentTag != null && currentTag.equalsIgnoreCase(parser.getName())) {
                        // The lists become arrays here. The manager skips registration if the uri
                        // is empty or no model matches it.
                        mEngineDelegate.registerContentProvider(mUri, mColumns, mWhere, mWhereExp, mArgs,
                                mOrder, mCountName, variables.toArray(new String[variables.size()]),
                                variableColumns.toArray(new String[variableColumns.size()]),
                                columnTypes.toArray(new String[columnTypes.size()]));
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            // Any error in parsing or in registration is printed and reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
