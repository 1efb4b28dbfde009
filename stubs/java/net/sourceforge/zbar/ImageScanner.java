/*
 * Stand-in for net.sourceforge.zbar.ImageScanner (ZBar's Java binding): the served ZBar AAR
 * decodes in native code, which cannot load on the JVM, so this decodes the Y800 frame with
 * ZXing (QR code and the 1D codes) inside the image's crop rectangle.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private int xDensity = 1;
    private int yDensity = 1;
    private boolean cacheEnabled;
    private String lastSeen;
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
                BarcodeFormat.RSS_EXPANDED));
        reader.setHints(hints);
    }

    /**
     * Only the scan densities are used, for all symbologies: ZXing reads every row, so a density
     * above 0 just turns on reading in that direction (X: the image as is; Y: turned 90 degrees,
     * for 1D codes whose bars run across the rows).
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /** With the cache on, a code still in view from the previous frame is not reported again. */
    public void enableCache(boolean enable) {
        cacheEnabled = enable;
        lastSeen = null;
    }

    /** Decodes the image inside its crop; returns the number of symbols found (0 or 1). */
    public int scanImage(Image image) {
        // ZBar reports every symbol it finds; this reports at most one, the first ZXing decodes,
        // trying the crop as is and then turned.
        results = new SymbolSet();
        String text = null;
        if (image.data != null && image.cropWidth > 0 && image.cropHeight > 0) {
            if (xDensity > 0) {
                text = decode(new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                        image.cropX, image.cropY, image.cropWidth, image.cropHeight, false));
            }
            if (text == null && yDensity > 0) {
                byte[] turned = rotateCrop(image);
                text = decode(new PlanarYUVLuminanceSource(turned, image.cropHeight,
                        image.cropWidth, 0, 0, image.cropHeight, image.cropWidth, false));
            }
        }
        // With the cache on, only a repeat of the previous frame's text is held back, and a frame
        // with no code clears it: frames A, A, none, A give 1, 0, 0, 1. ZBar's cache also checks a
        // code over several frames.
        boolean repeat = cacheEnabled && text != null && text.equals(lastSeen);
        lastSeen = text;
        if (text == null || repeat) {
            return 0;
        }
        results.add(new Symbol(text));
        return 1;
    }

    public SymbolSet getResults() {
        return results;
    }

    private String decode(PlanarYUVLuminanceSource source) {
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Copies the crop turned 90 degrees clockwise: a crop of w x h becomes h x w. */
    private static byte[] rotateCrop(Image image) {
        int w = image.cropWidth;
        int h = image.cropHeight;
        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int row = (image.cropY + y) * image.width + image.cropX;
            for (int x = 0; x < w; x++) {
                turned[x * h + (h - 1 - y)] = image.data[row + x];
            }
        }
        return turned;
    }
}
