package old.adinapp.supermarket.invoice;

import app.main.OptionStore;

/**
 * Paper sizes of the A4/A5/B5 invoice, by the code the invoice form saves: 1-2 A4, 3-4 A5,
 * 5-6 B5 (odd horizontal, even vertical).
 */
public class PaperSizeUtil {

    // short side of the paper in millimetres
    static int getShortSideMm(int paperSize) {
        switch (paperSize) {
            case 3:
            case 4:
                return 148;
            case 5:
            case 6:
                return 176;
            default:
                return 210;
        }
    }

    // long side of the paper in millimetres
    static int getLongSideMm(int paperSize) {
        switch (paperSize) {
            case 3:
            case 4:
                return 210;
            case 5:
            case 6:
                return 250;
            default:
                return 297;
        }
    }

    /**
     * Width in pixels of the upright paper at the given dpi.
     */
    public static int getPortraitPixels(int dpi, int paperSize) {
        return Math.round(getShortSideMm(paperSize) * dpi / 25.4f);
    }

    /**
     * Width in pixels of the paper turned on its side at the given dpi.
     */
    public static int getLandscapePixels(int dpi, int paperSize) {
        return Math.round(getLongSideMm(paperSize) * dpi / 25.4f);
    }

    public static float getDefaultTextSize(int paperSize) {
        switch (paperSize) {
            case 3:
            case 4:
                return 8f;
            case 5:
            case 6:
                return 9f;
            default:
                return 10f;
        }
    }

    /**
     * The size the user last set for this paper, or the default one.
     */
    public static float getTextSize(int paperSize) {
        float size = Float.parseFloat(OptionStore.readString("invoiceTextSize2" + paperSize, "0"));
        if (size == 0)
            return getDefaultTextSize(paperSize);
        return size;
    }
}
