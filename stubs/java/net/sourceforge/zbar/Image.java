/*
 * Stand-in for net.sourceforge.zbar.Image (ZBar's Java binding): the served ZBar AAR decodes in
 * native code, which cannot load on the JVM. Holds a "Y800" (8-bit luminance) frame and the
 * crop rectangle that ImageScanner reads.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Image(int width, int height, String format) {
        // Any other format throws here; ZBar's Image accepts other fourcc formats too.
        if (!"Y800".equals(format)) {
            throw new UnsupportedOperationException("Only Y800 images are supported: " + format);
        }
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    /** Luminance bytes, row by row; extra bytes after width * height (NV21 chroma) are ignored. */
    public void setData(byte[] data) {
        this.data = data;
    }

    /** Limits scanning to this rectangle, clipped to the image. */
    public void setCrop(int x, int y, int w, int h) {
        int left = Math.min(Math.max(x, 0), width);
        int top = Math.min(Math.max(y, 0), height);
        cropX = left;
        cropY = top;
        cropWidth = Math.max(0, Math.min(x + w, width) - left);
        cropHeight = Math.max(0, Math.min(y + h, height) - top);
    }

    public void destroy() {
        data = null;
    }
}
