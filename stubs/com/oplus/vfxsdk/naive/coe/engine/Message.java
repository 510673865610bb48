// Stand-in for the COE engine SDK's engine message (the maker's renderer, not served).
package com.oplus.vfxsdk.naive.coe.engine;

public class Message {
    public int what;
    public Object obj;
}
