/*
 * One row of text cells; the exporter treats row 0 as the header.
 */
package app.invoice;

import java.util.ArrayList;

public class ExcelRow {
    public ArrayList<String> cells = new ArrayList<>();
}
