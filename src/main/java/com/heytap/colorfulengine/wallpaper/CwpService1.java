/*
 * CwpService subclass fixing render type 1; everything else is inherited.
 */
package com.heytap.colorfulengine.wallpaper;

public class CwpService1 extends CwpService {

    @Override
    protected int getRenderType() {
        return 1;
    }
}
