// Stand-in for the support library's RenderScript context (android.support.v8.renderscript,
// com.android.support:renderscript), which no registry serves. The blur in this folder runs in
// plain Java, so the context holds nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
