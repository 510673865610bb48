// Stand-in for the maker's TBL player log sink (com.oplus.tblplayer.logger.ILoggerAdapter).
package com.oplus.tblplayer.logger;

public interface ILoggerAdapter {
    boolean isLoggable(int level);

    int println(int level, String tag, String msg);
}
