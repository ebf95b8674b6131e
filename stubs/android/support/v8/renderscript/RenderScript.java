// Stand-in for the support RenderScript (android.support.v8.renderscript, a build-tools jar), not served here: a plain-Java context.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
