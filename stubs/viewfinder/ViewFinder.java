// Stand-in for the dm77 barcode scanner's IViewFinder (me.dm7.barcodescanner, not served by any registry): the frame drawn over the camera picture.
package viewfinder;

public interface ViewFinder {

    void setBorderColor(int borderColor);

    void setBorderStrokeWidth(int borderStrokeWidth);

    void setBorderLineLength(int borderLineLength);

    void setBorderCornerRadius(int borderCornerRadius);

    void setBorderAlpha(float alpha);

    void setSquareViewFinder(boolean isSquareViewFinder);
}
