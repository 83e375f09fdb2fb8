// Stand-in for android.support.v8.renderscript.Element (com.android.support:renderscript), which no
// registry serves. Only U8_4, the 8-bit RGBA element the blur works on.
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
