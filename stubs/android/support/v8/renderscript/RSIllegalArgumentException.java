// Stand-in for the support RenderScript's RSIllegalArgumentException, not served here (like the real one, not an IllegalArgumentException).
package android.support.v8.renderscript;

public class RSIllegalArgumentException extends RuntimeException {
    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
