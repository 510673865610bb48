// Stand-in for the COE engine SDK's UpdateTarget (the maker's renderer, not served): what an animated
// value update is aimed at; its callers only pass it on.
package com.oplus.vfxsdk.common;

public interface UpdateTarget {
}
