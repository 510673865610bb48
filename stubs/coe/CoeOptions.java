// Stand-in for the COE engine SDK's CoeOptions (the maker's renderer, not served): the options an engine is made with.
package coe;

public class CoeOptions {
    public final int colorSpace;
    public final String name;
    public final int colorStandard;
    public final int decodeMode;

    public CoeOptions(int colorSpace, String name) {
        this(colorSpace, name, 0, 0);
    }

    public CoeOptions(int colorSpace, String name, int colorStandard, int decodeMode) {
        this.colorSpace = colorSpace;
        this.name = name;
        this.colorStandard = colorStandard;
        this.decodeMode = decodeMode;
    }
}
