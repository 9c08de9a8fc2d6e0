/*
 * Describes a sector size and its shift, and derives the entry count (size/4), index mask, max
 * offset and 128-byte page count. For example, 512 gives 128 entries, mask 127, offset 508 and 4
 * pages.
 */
package app.sector;

public final class SectorLayout {
    private int size;
    private short shift;

    protected SectorLayout(int size, short shift) {
        this.size = size;
        this.shift = shift;
    }

    public int getEntryCount() {
        return size / 4;
    }

    public int getSize() {
        return size;
    }

    public short getShift() {
        return shift;
    }

    public int getMaxOffset() {
        return getIndexMask() * 4;
    }

    public int getPageCount() {
        return size / 128;
    }

    public int getIndexMask() {
        return getEntryCount() - 1;
    }
}
