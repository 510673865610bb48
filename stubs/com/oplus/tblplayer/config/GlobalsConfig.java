// Stand-in for the maker's TBL player global settings (com.oplus.tblplayer.config.GlobalsConfig).
package com.oplus.tblplayer.config;

import android.content.Context;

import com.oplus.tblplayer.logger.ILoggerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class GlobalsConfig {
    public final boolean debug;
    public final boolean enableAssertions;
    public final List<ILoggerAdapter> loggerAdapters;

    private GlobalsConfig(boolean debug, boolean enableAssertions, List<ILoggerAdapter> loggerAdapters) {
        this.debug = debug;
        this.enableAssertions = enableAssertions;
        this.loggerAdapters = loggerAdapters;
    }

    public static final class Builder {
        private boolean debug;
        private boolean enableAssertions;
        private final List<ILoggerAdapter> loggerAdapters = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder addLoggerAdapter(ILoggerAdapter adapter) {
            loggerAdapters.add(adapter);
            return this;
        }

        public Builder setEnableAssertions(boolean enableAssertions) {
            this.enableAssertions = enableAssertions;
            return this;
        }

        public GlobalsConfig build() {
            return new GlobalsConfig(debug, enableAssertions, loggerAdapters);
        }
    }
}
