/*
 * Holds the layout placement of one view as a mutable record: its row and column, span, gravity,
 * weight, padding and visibility. Every field has a plain getter, and every field except
 * `spanCount` has a setter; `spanCount` can only be assigned through its public field.
 */
package old.adinapp.supermarket.invoice;

public class ViewSpec
{
    /**
     * All values start at 0, so a spec made with the no-argument constructor sits at row 0, column
     * 0 with no span, weight or padding.
     */
    public int rowIndex = 0, colIndex = 0, spanCount = 0, gravity = 0, weight = 0, padding = 0;

    public boolean visible = false;

    ViewSpec()
    {
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getWeight()
    {
        return weight;
    }

    public int getPadding()
    {
        return padding;
    }

    public int getRowIndex()
    {
        return rowIndex;
    }

    public int getColIndex()
    {
        return colIndex;
    }

    public int getSpanCount()
    {
        return spanCount;
    }

    public int getGravity()
    {
        return gravity;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    public void setPadding(int padding)
    {
        this.padding = padding;
    }

    public void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    public void setColIndex(int colIndex)
    {
        this.colIndex = colIndex;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    /**
     * Sets only the row, gravity and weight; the column, span and padding stay 0, and `visible`
     * stays false until `setVisible(true)` is called.
     */
    ViewSpec(int row, int gravity, int weight)
    {
        rowIndex = row;
        this.gravity = gravity;
        this.weight = weight;
    }
}
