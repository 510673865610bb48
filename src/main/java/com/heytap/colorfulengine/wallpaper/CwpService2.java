/*
 * CwpService subclass fixing render type 2; everything else is inherited.
 */
package com.heytap.colorfulengine.wallpaper;

public class CwpService2 extends CwpService {

    @Override
    protected int getRenderType() {
        return 2;
    }
}
