// Stand-in for the COE engine SDK's CoeOptions (the maker's renderer, not served): colour space and render thread name.
package coe;

public class CoeOptions {
    public final int colorSpace;
    public final String threadName;

    public CoeOptions(int colorSpace, String threadName) {
        this.colorSpace = colorSpace;
        this.threadName = threadName;
    }
}
