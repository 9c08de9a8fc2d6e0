package app.main;

import android.text.InputType;

public class InputConstants {

    /**
     * Prices and counts allow decimals; wholeNumberInputType allows whole numbers only.
     */
    public static int priceInputType = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public static int countInputType = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public static int wholeNumberInputType = InputType.TYPE_CLASS_NUMBER;


}
