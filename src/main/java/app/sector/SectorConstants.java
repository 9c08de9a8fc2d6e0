/*
 * Declares the two shared sector layouts, 512 and 4096 bytes, and a four-byte signature constant.
 */
package app.sector;

public interface SectorConstants {
    SectorLayout SMALL_SECTOR = new SectorLayout(512, (short) 9);

    SectorLayout LARGE_SECTOR = new SectorLayout(4096, (short) 12);

    byte[] LOCAL_HEADER_SIGNATURE = {
            (byte) 0x50, (byte) 0x4b, (byte) 0x3, (byte) 0x4
    };
}
