// Stand-in for the COE engine SDK's Uniform (the maker's renderer, not served): a shader uniform that a
// binder fills; its callers only pass it on.
package com.oplus.vfxsdk.common;

public class Uniform {
}
