// Stand-in for the support RenderScript's ScriptIntrinsicBlur, not served here: blurs in plain Java (three box-blur passes per axis, close to a Gaussian).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        if (input == null || input.width != output.width || input.height != output.height) {
            throw new RSIllegalArgumentException("Input and output allocations must have the same size.");
        }
        int w = output.width, h = output.height;
        int[] a = input.pixels.clone(), b = new int[a.length];
        // three box passes of radius ~ sigma approximate the Gaussian (sigma ~ radius / 2) of the real intrinsic
        int r = Math.max(1, Math.round(radius / 2f));
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(a, b, w, h, r, 1, w);   // rows
            boxBlur(b, a, h, w, r, w, 1);   // columns
        }
        System.arraycopy(a, 0, output.pixels, 0, a.length);
    }

    /** Blurs each line of {@code len} pixels (step {@code step}); lines start {@code lineStep} apart. Edges are clamped. */
    private static void boxBlur(int[] src, int[] dst, int len, int lines, int r, int step, int lineStep) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + Math.min(Math.max(i, 0), len - 1) * step];
                sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div);
                int out = src[base + Math.max(i - r, 0) * step];
                int in = src[base + Math.min(i + r + 1, len - 1) * step];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
