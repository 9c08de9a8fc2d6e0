package app.main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class EscPosBitmapEncoder {
    private static final byte[] LINE_FEED = new byte[]{10};
    private static final byte[] CUT_PAPER = new byte[]{0x1D, 0x56, 0};
    private static final byte[] INIT = new byte[]{27, 64};
    private static final byte[] BIT_IMAGE_MODE = new byte[]{0x1B, 0x2A, 33};
    private static final byte[] LINE_SPACING = new byte[]{0x1B, 0x33, 24};


    /**
     * Convert the bitmap into a matrix of RGB pixels, indexed by row and then column
     *
     * @param bitmap The image to convert
     * @return The pixel matrix
     */
    public int[][] toPixelMatrix(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Indexed [row][column]. All rows have the bitmap width.
        final int[][] pixelMatrix = new int[height][width];

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                pixelMatrix[h][w] = getRgbPixel(bitmap, w, h);
            }
        }

        return pixelMatrix;
    }

    /**
     * Function to get the RGB value of a bitmap pixel, with the alpha channel set to opaque
     *
     * @param bitmap The image to use when grabbing the colour
     * @param x      The x position in the bitmap
     * @param y      The y position in the bitmap
     * @return The RGB value
     */
    private int getRgbPixel(Bitmap bitmap, int x, int y) {
        final int color = bitmap.getPixel(x, y);
        // Alpha is forced to 255, so isDark only ever sees opaque pixels from this path.
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Encode the pixel matrix as printer bit image commands
     *
     * @param pixelMatrix The image to be converted to a byte array for sending to the printer
     * @return A byte array
     */
    public byte[] encodeBitmap(int[][] pixelMatrix) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {

            outputStream.write(LINE_SPACING);

            // The image is sent in bands of 24 pixel rows. Each column in a band becomes three
            // bytes from encodeColumnBits.
            for (int h = 0; h < pixelMatrix.length; h += 24) {
                outputStream.write(BIT_IMAGE_MODE);

                // The width is sent low byte first, then high byte. For example, 384 gives 0x80
                // then 0x01.
                outputStream.write(new byte[]{(byte) (pixelMatrix[h].length), (byte) (pixelMatrix[h].length >> 8)});

                for (int w = 0; w < pixelMatrix[h].length; w++) {
                    byte[] slice = encodeColumnBits(h, w, pixelMatrix);
                    outputStream.write(slice);
                }

                outputStream.write(LINE_FEED);
            }
            outputStream.write(LINE_SPACING);
        } catch (Exception e) {
            e.getStackTrace();
            Log.i("ewcwefwefwe", "e = " + e.getMessage());
        }
        return outputStream.toByteArray();
    }

    /**
     * Packs 24 vertical pixels of one column into three bytes, the top pixel in the highest bit
     */
    private byte[] encodeColumnBits(int offsetPosY, int currentPosX, int[][] pixelMatrix) {
        byte[] slice = new byte[3];
        int sliceIndex = 0;
        for (int zz = offsetPosY; zz < offsetPosY + 24 && sliceIndex < 3; zz += 8, sliceIndex += 1) {
            byte sliceByte = 0;
            for (int yy = 0; yy < 8; yy++) {
                // Rows below the image bottom are left as 0 bits. A height that is not a multiple
                // of 24 therefore pads the last band with blank dots.
                if ((zz + yy) < pixelMatrix.length) {
                    boolean colour = isDark(pixelMatrix[zz + yy][currentPosX]);
                    byte bitToWrite = (byte) (colour ? 1 : 0);
                    // Pixel zz is the top one and goes in bit 7. Pixel zz+7 goes in bit 0.
                    sliceByte |= bitToWrite << (7 - yy);
                }
            }
            slice[sliceIndex] = sliceByte;
        }
        return slice;
    }

    /**
     * Determine if the pixel provided at the coordinates is considered to be a dark pixel, i.e. should be printed instead of skipped
     *
     * @param pixel The integer representation of the RGB value at the current pixel
     * @return True if the pixel should be printed
     */
    private boolean isDark(int pixel) {
        // A pixel that is not fully opaque is never printed.
        if (((pixel >> 24) & 0xff) == 255) {
            int R = (pixel >> 16) & 0xff;     //bit shift to get red
            int G = (pixel >> 8) & 0xff;     //bit shift to get green
            int B = pixel & 0xff;             //masking to get blue
            // The usual luma weights are used. Mid gray 127 or brighter is skipped, so 128,128,128
            // is light and 126,126,126 prints.
            double gray = 0.299 * R + 0.587 * G + 0.114 * B;
            return gray < 127;
        }
        return false;
    }

}
