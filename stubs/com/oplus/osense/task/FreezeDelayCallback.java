// Stand-in for the maker's Osense SDK callback (com.oplus.osense.task.FreezeDelayCallback): told when a freeze delay is granted or cancelled.
package com.oplus.osense.task;

public class FreezeDelayCallback {
    public void delayInfo(int requestId, long delayTime, int resultCode) {
    }

    public void cancelInfo(int requestId, int resultCode) {
    }
}
