/*
 * Describes one provider query and where its results go; columns, columnTypes and targetNames are
 * parallel arrays read together by index.
 */
package app.provider2;

import java.util.concurrent.ConcurrentHashMap;

public class ProviderTask {
    public String[] columnTypes;
    public String[] columns;
    public String flagName;
    public ConcurrentHashMap<String, String> results;
    public String selection;
    public String selectionKey;
    public String[] targetNames;
    public engine.EngineApi target;
    public String uri;
}
