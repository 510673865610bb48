/*
 * Carries one registered provider query as public fields. Besides the query parts, it holds three
 * parallel arrays in which index i gives a variable name, its source column and its type. The
 * constructor stores each argument reference as given.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider;

public class ContentProviderInfo {
    public String mUri;
    public String[] mColumns;
    public String mWhere;
    public String mWhereExp;
    public String[] mArgs;
    public String mOrder;
    public String mCountName;
    public String[] mVariables;
    public String[] mVariableColumns;
    public String[] mColumnTypes;

    public ContentProviderInfo(String uri, String[] columns, String where, String whereExp,
                               String[] args, String order, String countName,
                               String[] variables, String[] variableColumns, String[] columnTypes) {
        mUri = uri;
        mColumns = columns;
        mWhere = where;
        mWhereExp = whereExp;
        mArgs = args;
        mOrder = order;
        mCountName = countName;
        mVariables = variables;
        mVariableColumns = variableColumns;
        mColumnTypes = columnTypes;
    }

    /**
     * The key is the full uri, so two infos with the same uri share a key.
     */
    public String getKey() {
        return mUri;
    }
}
