// Stand-in for the support RenderScript's Element, not served here: the pixel type of an Allocation (always RGBA 8888).
package android.support.v8.renderscript;

public class Element {
    Element() {
    }
}
