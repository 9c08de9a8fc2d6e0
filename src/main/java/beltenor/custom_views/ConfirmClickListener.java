/*
 * Turns a click into a call to the static MyCustomDateView.confirmFromDialog. It passes the date
 * view, five edit texts, selector and dialog captured at construction, plus the clicked view. It
 * holds no other state, so every click forwards the same references.
 */
package beltenor.custom_views;

import android.app.Dialog;
import android.view.View;

import beltenor.custom_views.my_selector.MyCustomSelector;

public final class ConfirmClickListener implements View.OnClickListener {
    public final MyCustomDateView dateView;

    public final MyCustomEditText firstEdit;

    public final MyCustomEditText secondEdit;

    public final MyCustomEditText thirdEdit;

    public final MyCustomEditText fourthEdit;

    public final MyCustomEditText fifthEdit;

    public final MyCustomSelector selector;

    public final Dialog dialog;

    /**
     * The references are stored as given, with no null checks here.
     */
    public ConfirmClickListener(MyCustomDateView dateView,
                                MyCustomEditText firstEdit,
                                MyCustomEditText secondEdit,
                                MyCustomEditText thirdEdit,
                                MyCustomEditText fourthEdit,
                                MyCustomEditText fifthEdit,
                                MyCustomSelector selector,
                                Dialog dialog) {
        this.dateView = dateView;
        this.firstEdit = firstEdit;
        this.secondEdit = secondEdit;
        this.thirdEdit = thirdEdit;
        this.fourthEdit = fourthEdit;
        this.fifthEdit = fifthEdit;
        this.selector = selector;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View updatedView) {
        // The clicked view goes last, and the order must match confirmFromDialog's parameters.
        // Five arguments share the type MyCustomEditText, so swapping two of them would still
        // compile.
        MyCustomDateView.confirmFromDialog(this.dateView,
                this.firstEdit,
                this.secondEdit,
                this.thirdEdit,
                this.fourthEdit,
                this.fifthEdit,
                this.selector,
                this.dialog,
                updatedView);
    }
}
