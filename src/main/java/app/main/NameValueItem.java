/*
 * Holds a mutable name/value string pair; containsName scans a list in order for an exact,
 * case-sensitive name match and stops at the first one.
 */
package app.main;

import java.util.ArrayList;

public class NameValueItem {

    public String name;
    public String value;

    public NameValueItem(String name, String val) {
        this.name = name;
        this.value = val;
    }

    public static boolean containsName(ArrayList<NameValueItem> list, String name) {
        for (NameValueItem item : list) {
            if (item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
