// Stand-in for android.support.v8.renderscript.Allocation (com.android.support:renderscript), which
// no registry serves. An allocation here is the bitmap it was created from; copyTo copies its pixels
// byte for byte into another bitmap of the same size and config, immutable ones included.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    public enum MipmapControl {
        MIPMAP_NONE
    }

    final Bitmap bitmap;

    private Allocation(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        return new Allocation(b);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        return new Allocation(b);
    }

    public void copyTo(Bitmap b) {
        if (b.getWidth() != bitmap.getWidth() || b.getHeight() != bitmap.getHeight()) {
            throw new IllegalArgumentException("bitmap size does not match the allocation");
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        b.copyPixelsFromBuffer(buffer);
    }

    // Nothing native is held here, so there is nothing to free.
    public void destroy() {
    }
}
