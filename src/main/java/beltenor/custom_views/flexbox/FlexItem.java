package beltenor.custom_views.flexbox;

import android.os.Parcelable;

/**
 * Layout attributes of a view that is a member of a flex container.
 */

interface FlexItem extends Parcelable {

    int getOrder();

    float getFlexGrow();

    float getFlexShrink();

    int getAlignSelf();

    int getMinWidth();

    int getMinHeight();

    int getMaxWidth();

    int getMaxHeight();

    boolean isWrapBefore();

    int getWidth();

    int getHeight();

    int getMarginLeft();

    int getMarginTop();

    int getMarginRight();

    int getMarginBottom();
}
