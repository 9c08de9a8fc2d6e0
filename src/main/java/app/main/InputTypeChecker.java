/*
 * True when key contains TEXT, PHONE or PRICE, matched case-sensitively.
 */
package app.main;

public class InputTypeChecker {

    public static boolean isTextInputType(String key) {
        return key.contains("TEXT") || key.contains("PHONE") || key.contains("PRICE");
    }
}
