package unnamed;

/**
 * A 1-bit raster of a rendered QR code, rows packed from the high bit, rowStride bytes a row.
 */
public final class QrMatrix {
    public final byte[] data;
    public final int width;
    public final int rowStride;
    public final int height;
    public final int modules;
    public final int cellSize;

    public QrMatrix(byte[] data, int width, int rowStride, int height, int modules, int cellSize) {
        this.data = data;
        this.width = width;
        this.rowStride = rowStride;
        this.height = height;
        this.modules = modules;
        this.cellSize = cellSize;
    }
}
