package app.main;

import android.text.InputType;

public class InputConstants {

    /**
     * inputTypeOne and inputTypeTwo allow decimals; inputTypeThree allows whole numbers only.
     */
    public static int inputTypeOne = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public static int inputTypeTwo = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public static int inputTypeThree = InputType.TYPE_CLASS_NUMBER;


}
