/*
 * Renders two one-bit-per-pixel bitmaps packed into byte arrays: a styled QR code and a fixed-size
 * text label. encodeQr has ZXing build the module matrix, then visits every pixel of the QR area
 * and picks one of three drawings: a finder shape, the centre badge with a polygon cut out, or a
 * data module with rounded corners (isModuleBlack). It can then add a corner frame. renderLabel
 * draws capsule outlines, a filled title badge, erased title text, centred warning text and a
 * dashed rule, using drawText for the text. Every drawing path uses the same bit addressing as
 * setBit: row y starts at byte y*rowStride, and pixel x is bit 7-(x&7) of byte x>>>3 in that row.
 */
package unnamed;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Holds only static members and constant tables, so nothing here reads instance state.
 */
public abstract class QrLabelRenderer {

    // Outline of the logo cut out of the QR centre, in units of the logo box.
    public static final double[] xPoints = new double[]{0.52, 0.69, 0.69, 0.49, 0.49, 0.31, 0.24};

    /**
     * Paired index by index with xPoints, these give a seven-vertex polygon in the 0..1 logo box;
     * the point-in-polygon loop in encodeQr closes it from the last vertex back to the first.
     */
    public static final double[] yPoints = new double[]{0.19, 0.19, 0.81, 0.81, 0.41, 0.51, 0.39};

    // 5x7 bitmap font: each row is 5 bits, most significant bit on the left.
    public static final Map<Character, int[]> glyphs = MapsKt.mapOf(new Pair[]{new Pair('0', new int[]{14, 17, 19, 21, 25, 17, 14}), new Pair('1', new int[]{4, 12, 4, 4, 4, 4, 14}), new Pair('2', new int[]{14, 17, 1, 6, 8, 16, 31}), new Pair('3', new int[]{31, 1, 2, 6, 1, 17, 14}), new Pair('4', new int[]{2, 6, 10, 18, 31, 2, 2}), new Pair('5', new int[]{31, 16, 30, 1, 1, 17, 14}), new Pair('6', new int[]{6, 8, 16, 30, 17, 17, 14}), new Pair('7', new int[]{31, 1, 2, 4, 8, 8, 8}), new Pair('8', new int[]{14, 17, 17, 14, 17, 17, 14}), new Pair('9', new int[]{14, 17, 17, 15, 1, 2, 12}), new Pair('A', new int[]{14, 17, 17, 31, 17, 17, 17}), new Pair('B', new int[]{30, 17, 17, 30, 17, 17, 30}), new Pair('C', new int[]{14, 17, 16, 16, 16, 17, 14}), new Pair('D', new int[]{30, 17, 17, 17, 17, 17, 30}), new Pair('E', new int[]{31, 16, 16, 30, 16, 16, 31}), new Pair('F', new int[]{31, 16, 16, 30, 16, 16, 16}), new Pair('G', new int[]{14, 17, 16, 19, 17, 17, 15}), new Pair('H', new int[]{17, 17, 17, 31, 17, 17, 17}), new Pair('I', new int[]{14, 4, 4, 4, 4, 4, 14}), new Pair('J', new int[]{7, 2, 2, 2, 18, 18, 12}), new Pair('K', new int[]{17, 18, 20, 24, 20, 18, 17}), new Pair('L', new int[]{16, 16, 16, 16, 16, 16, 31}), new Pair('M', new int[]{17, 27, 21, 21, 17, 17, 17}), new Pair('N', new int[]{17, 25, 21, 19, 17, 17, 17}), new Pair('O', new int[]{14, 17, 17, 17, 17, 17, 14}), new Pair('P', new int[]{30, 17, 17, 30, 16, 16, 16}), new Pair('Q', new int[]{14, 17, 17, 17, 21, 18, 13}), new Pair('R', new int[]{30, 17, 17, 30, 20, 18, 17}), new Pair('S', new int[]{15, 16, 16, 14, 1, 1, 30}), new Pair('T', new int[]{31, 4, 4, 4, 4, 4, 4}), new Pair('U', new int[]{17, 17, 17, 17, 17, 17, 14}), new Pair('V', new int[]{17, 17, 17, 17, 17, 10, 4}), new Pair('W', new int[]{17, 17, 17, 21, 21, 27, 17}), new Pair('X', new int[]{17, 17, 10, 4, 10, 17, 17}), new Pair('Y', new int[]{17, 17, 10, 4, 4, 4, 4}), new Pair('Z', new int[]{31, 1, 2, 4, 8, 16, 31}), new Pair(' ', new int[]{0, 0, 0, 0, 0, 0, 0}), new Pair('#', new int[]{10, 31, 10, 10, 31, 10, 0}), new Pair(':', new int[]{0, 4, 4, 0, 4, 4, 0}), new Pair('-', new int[]{0, 0, 0, 31, 0, 0, 0}), new Pair('|', new int[]{4, 4, 4, 4, 4, 4, 4}), new Pair('.', new int[]{0, 0, 0, 0, 0, 6, 6}), new Pair('/', new int[]{1, 2, 2, 4, 8, 8, 16}), new Pair('$', new int[]{4, 15, 20, 14, 5, 30, 4}), new Pair('a', new int[]{0, 0, 14, 1, 15, 17, 15}), new Pair('b', new int[]{16, 16, 30, 17, 17, 17, 30}), new Pair('e', new int[]{0, 0, 14, 17, 31, 16, 14}), new Pair('g', new int[]{0, 15, 17, 15, 1, 17, 14}), new Pair('i', new int[]{4, 0, 12, 4, 4, 4, 14}), new Pair('l', new int[]{12, 4, 4, 4, 4, 4, 14}), new Pair('m', new int[]{0, 0, 26, 21, 21, 17, 17}), new Pair('n', new int[]{0, 0, 22, 25, 17, 17, 17}), new Pair('o', new int[]{0, 0, 14, 17, 17, 17, 14}), new Pair('p', new int[]{0, 30, 17, 30, 16, 16, 16}), new Pair('t', new int[]{8, 8, 30, 8, 8, 9, 6}), new Pair('w', new int[]{0, 0, 17, 17, 21, 21, 10}), new Pair('y', new int[]{0, 17, 17, 15, 1, 17, 14})});

    // Finder pattern: outer ring, white gap, inner dot (7x7 module area).
    public static boolean isInFinderPattern(double dx, double dy) {
        // dx and dy are module coordinates relative to the finder's top-left corner, so 3.5 is its
        // centre. A point outside the 7x7 rounded square is blank. Inside the 5x5 gap square it is
        // dark only within the 3x3 rounded dot; otherwise it lies on the one-module ring and is
        // dark.
        if (!isInRoundedSquare(dx, dy, 3.5, 3.5, 3.5, 1.65)) {
            return false;
        }
        if (isInRoundedSquare(dx, dy, 3.5, 3.5, 2.5, 1.05)) {
            return isInRoundedSquare(dx, dy, 3.5, 3.5, 1.5, 0.68);
        }
        return true;
    }

    /**
     * Tests whether the pixel lies in a horizontal stadium spanning left..right and top..bottom,
     * whose end caps are circles of radius half the height. Points between the two cap centres
     * pass on the box test alone; the rest must be within r of the nearer cap centre. Example: the
     * label outline 8..375 by 3..36 gives r 16.5, with caps centred on x 24.5 and 358.5 at y 19.5.
     */
    public static boolean isInCapsule(int px, int py, double left, double top, double right, double bottom) {
        double r = (bottom - top) / 2.0;
        double centerY = (top + bottom) / 2.0;
        double cxLeft = left + r;
        double cxRight = right - r;
        double xd = px;
        double yd = py;
        if (xd >= left && xd <= right && yd >= top && yd <= bottom) {
            if (xd >= cxLeft && xd <= cxRight) {
                return true;
            }
            // The pixel is in one of the end bands, so distance is measured from the cap centre on
            // its side.
            double cx = xd < cxLeft ? cxLeft : cxRight;
            double dx = xd - cx;
            double dy = yd - centerY;
            return dx * dx + dy * dy <= r * r;
        }
        return false;
    }

    /**
     * Tests a point against a square of half-width half, centred at (centerX, centerY), whose
     * corners are rounded with radius; using absolute offsets folds all four corners into one
     * quadrant.
     */
    public static boolean isInRoundedSquare(double dx, double dy, double centerX, double centerY, double half, double radius) {
        double ax = Math.abs(dx - centerX);
        double ay = Math.abs(dy - centerY);
        if (ax > half || ay > half) {
            return false;
        }
        // Points within core of the centre on either axis lie in the straight-edged cross and
        // pass, so only the corner regions need the circle test. Example with half 3.5 and radius
        // 1.65: core is 1.85, and offsets (3.4, 3.4) leave 1.55 on each axis; 4.805 exceeds
        // 2.7225, so the point is outside. A radius larger than half clamps core to 0.
        double core = Math.max(0.0, half - radius);
        if (ax <= core || ay <= core) {
            return true;
        }
        double ox = ax - core;
        double oy = ay - core;
        return ox * ox + oy * oy <= radius * radius;
    }

    /**
     * Builds the QR bitmap, which is safeRenderHeight pixels wide (at least 96) and totalHeight
     * rows high. It returns null only when ZXing yields no matrix; a WriterException from the
     * fallback encode propagates to the caller.
     */
    public static QrMatrix encodeQr(String value, int renderHeight) throws WriterException {
        QRCode result;
        // Blank or whitespace-only input is replaced by a fixed placeholder, so the encoder never
        // receives an empty string.
        String text = StringsKt.trim(value).toString();
        if (text.length() == 0) {
            text = "1tab://empty";
        }
        // Only request UTF-8 when the text contains non-ASCII characters.
        Map hints = Collections.emptyMap();
        // Stops at the first char at or above U+0080; pure ASCII text is encoded without a
        // character-set hint.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u0080') {
                hints = Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        try {
            // Uses level H, the highest error-correction level. Any encode failure, such as text
            // too long for a symbol, falls back to a fixed short text.
            result = Encoder.encode(text, ErrorCorrectionLevel.H, hints);
        } catch (Exception e) {
            result = Encoder.encode("1tab://overflow", ErrorCorrectionLevel.H);
        }
        ByteMatrix zxingMatrix = result.getMatrix();
        if (zxingMatrix == null) {
            ErrorReporter.report("ZXing QR matrix was null");
            return null;
        }
        // modules is the side length of the square matrix, for example 33 for version 4.
        int modules = zxingMatrix.getWidth();
        int safeRenderHeight = Math.max(96, renderHeight);
        // Because safeRenderHeight is at least 96, canvasSize is min(240, safeRenderHeight), and
        // targetWidth equals canvasSize.
        int canvasSize = RangesKt.coerceIn(240, 96, safeRenderHeight);
        int targetWidth = Math.min(safeRenderHeight, canvasSize);
        // The 44-pixel quiet zone and frame are used only when the canvas is at least 176 wide and
        // still leaves 4 pixels per module; otherwise 12 pixels are reserved. Example:
        // renderHeight 384 with 33 modules gives targetWidth 240 and 196/33 = 5, so the zone is on
        // and cellSize is 5.
        boolean useQuietZone = targetWidth >= 176 && (targetWidth - 44) / modules >= 4;
        int contentWidth = targetWidth - (useQuietZone ? 44 : 12);
        // Each module is a square of whole pixels clamped to 1..8, so a large matrix can render
        // wider than contentWidth.
        int cellSize = RangesKt.coerceIn(contentWidth / modules, 1, 8);
        int renderedQrSize = modules * cellSize;
        int quietZonePx = useQuietZone ? 44 : 8;
        // Height grows past canvasSize only when the QR plus its margin needs it. Width stays at
        // safeRenderHeight, so pixels beyond it are clipped by the px check below.
        int totalHeight = Math.max(canvasSize, renderedQrSize + quietZonePx);
        // Rounds each row up to whole bytes. Continuing the example: rowStride 48, renderedQrSize
        // 165, startX 109, startY 37.
        int rowStride = (safeRenderHeight + 7) / 8;
        byte[] data = new byte[rowStride * totalHeight];
        int startX = (safeRenderHeight - renderedQrSize) / 2;
        int startY = (totalHeight - renderedQrSize) / 2;
        // The centre badge appears only at 29 modules (version 3) or more and 3-pixel cells or
        // more. Its half-size is about 11.2% of the matrix, clamped to 3.35..5.25 modules. For 33
        // modules, floor(3.696)+0.35 gives 3.35 and logoHalf 2.67.
        boolean useTabShape = modules >= 29 && cellSize >= 3;
        double center = modules / 2.0;
        double centerShapeHalf = useTabShape ? Math.floor(modules * 0.112) + 0.35 : 0.0;
        if (useTabShape) {
            if (centerShapeHalf < 3.35) {
                centerShapeHalf = 3.35;
            } else if (centerShapeHalf > 5.25) {
                centerShapeHalf = 5.25;
            }
        }
        double logoHalf = centerShapeHalf - 0.68;
        if (logoHalf < 0.0) {
            logoHalf = 0.0;
        }
        // Module corners are rounded only at 4 or more pixels per module; smaller cells are drawn
        // as plain squares.
        double cornerRadius = cellSize >= 4 ? 0.43 : 0.0;
        for (int localY = 0; localY < renderedQrSize; localY++) {
            int py = localY + startY;
            if (py >= 0 && py < totalHeight) {
                // Samples at the pixel centre in module units, so yd is a fractional module
                // coordinate and moduleY is its row.
                double yd = (localY + 0.5) / cellSize;
                int moduleY = RangesKt.coerceIn((int) Math.floor(yd), 0, modules - 1);
                for (int localX = 0; localX < renderedQrSize; localX++) {
                    int px = localX + startX;
                    if (px >= 0 && px < safeRenderHeight) {
                        double xd = (localX + 0.5) / cellSize;
                        int moduleX = RangesKt.coerceIn((int) Math.floor(xd), 0, modules - 1);
                        boolean filled = false;
                        // This is the first module of the right finder column and the bottom
                        // finder row; each finder is shifted into 0..7 coordinates before
                        // isInFinderPattern.
                        int topRightLimit = modules - 7;
                        if (moduleY < 7 && moduleX < 7) {
                            filled = isInFinderPattern(xd, yd);
                        } else if (moduleY < 7 && moduleX >= topRightLimit) {
                            filled = isInFinderPattern(xd - topRightLimit, yd);
                        } else if (moduleY >= topRightLimit && moduleX < 7) {
                            filled = isInFinderPattern(xd, yd - topRightLimit);
                        } else if (useTabShape && isInRoundedSquare(xd, yd, center, center, centerShapeHalf, centerShapeHalf * 0.6)) {
                            if (isInRoundedSquare(xd, yd, center, center, logoHalf, logoHalf * 0.56)) {
                                // Maps the point into the logo box as 0..1 fractions, the units of
                                // xPoints and yPoints.
                                double lx = (xd - (center - logoHalf)) / (logoHalf * 2.0);
                                double ly = (yd - (center - logoHalf)) / (logoHalf * 2.0);
                                double[] bx = xPoints;
                                double[] by = yPoints;
                                // Even-odd point-in-polygon test; the logo itself stays blank.
                                boolean inside = false;
                                int j = 6;
                                for (int i = 0; i < 7; i++) {
                                    double xi = bx[i];
                                    double yi = by[i];
                                    double xj = bx[j];
                                    double yj = by[j];
                                    // Counts crossings of a ray running toward +x over each edge
                                    // from vertex j to vertex i; the tiny addend keeps the
                                    // division finite. An odd count means inside.
                                    if (((yi > ly) != (yj > ly)) && lx < (((xj - xi) * (ly - yi)) / ((yj - yi) + 1.0E-12d)) + xi) {
                                        inside = !inside;
                                    }
                                    j = i;
                                }
                                filled = !inside;
                            } else {
                                filled = false;
                            }
                        } else {
                            // A data module. isModuleBlack also reports finder areas and the badge
                            // as light, which keeps these pixels consistent with the neighbour
                            // tests below.
                            boolean moduleOn = isModuleBlack(modules, zxingMatrix, useTabShape, center, center, centerShapeHalf, moduleY, moduleX);
                            if (moduleOn) {
                                if (cornerRadius <= 0.0) {
                                    filled = true;
                                } else {
                                    // Round the corners that have no dark neighbour on either side.
                                    double cellX = xd - moduleX;
                                    double cellY = yd - moduleY;
                                    // cellX and cellY are the pixel's position within its module,
                                    // in 0..1. A corner is cut only when both modules along that
                                    // corner's sides are light. Out-of-range or cleared neighbours
                                    // count as light, so modules bordering the finders and the
                                    // badge are rounded too.
                                    boolean up = isModuleBlack(modules, zxingMatrix, useTabShape, center, center, centerShapeHalf, moduleY - 1, moduleX);
                                    boolean down = isModuleBlack(modules, zxingMatrix, useTabShape, center, center, centerShapeHalf, moduleY + 1, moduleX);
                                    boolean left = isModuleBlack(modules, zxingMatrix, useTabShape, center, center, centerShapeHalf, moduleY, moduleX - 1);
                                    boolean right = isModuleBlack(modules, zxingMatrix, useTabShape, center, center, centerShapeHalf, moduleY, moduleX + 1);
                                    // Example for the top-left corner with radius 0.43 and
                                    // cellSize 5: the first pixel samples (0.1, 0.1), so dx = dy =
                                    // 0.33, and 0.2178 exceeds 0.1849, leaving that pixel blank.
                                    if (!up && !left && cellX < cornerRadius && cellY < cornerRadius) {
                                        double dx = cornerRadius - cellX;
                                        double dy = cornerRadius - cellY;
                                        filled = dx * dx + dy * dy <= cornerRadius * cornerRadius;
                                    } else if (!up && !right && cellX > 1.0 - cornerRadius && cellY < cornerRadius) {
                                        double dx = cellX - (1.0 - cornerRadius);
                                        double dy = cornerRadius - cellY;
                                        filled = dx * dx + dy * dy <= cornerRadius * cornerRadius;
                                    } else if (!down && !right && cellX > 1.0 - cornerRadius && cellY > 1.0 - cornerRadius) {
                                        double dx = cellX - (1.0 - cornerRadius);
                                        double dy = cellY - (1.0 - cornerRadius);
                                        filled = dx * dx + dy * dy <= cornerRadius * cornerRadius;
                                    } else if (down || left || cellX >= cornerRadius || cellY <= 1.0 - cornerRadius) {
                                        filled = true;
                                    } else {
                                        double dx = cornerRadius - cellX;
                                        double dy = cellY - (1.0 - cornerRadius);
                                        filled = dx * dx + dy * dy <= cornerRadius * cornerRadius;
                                    }
                                }
                            }
                        }
                        if (filled) {
                            // The array starts zero-filled, so every pixel is light by default and
                            // only dark pixels need writing.
                            setBit(data, rowStride, safeRenderHeight, px, py);
                        }
                    }
                }
            }
        }
        if (useQuietZone) {
            // Decorative frame drawn around the QR code.
            int fullMargin = Math.max(18, cellSize * 4);
            // The frame sits fullMargin outside the QR and is clamped to keep a few pixels spare
            // at the canvas edges. In the example, fullMargin 20 gives leftX 89, rightX 293, topY
            // 17 and bottomY 221.
            int leftX = Math.max(3, startX - fullMargin);
            int qrRight = startX + renderedQrSize;
            int rightX = Math.min(safeRenderHeight - 4, qrRight + fullMargin - 1);
            int topY = Math.max(3, startY - fullMargin);
            int bottomY = Math.min(totalHeight - 4, startY + renderedQrSize + fullMargin - 1);
            // The frame is skipped unless it spans at least 28 pixels more than the QR in both
            // directions; the example's 204 by 204 passes against 193.
            if (rightX - leftX >= renderedQrSize + 28 && bottomY - topY >= renderedQrSize + 28) {
                int cornerReach = Math.max(5, cellSize);
                // Length of the top-right notch, clamped to 9..14; the example gives min(14, 15) =
                // 14.
                int segmentLength = RangesKt.coerceIn(Math.min(rightX - qrRight - cornerReach, startY - topY - cornerReach), 9, 14);
                int segmentGap = 32;
                int lengthL = 24;
                int lengthSmall = 4;
                // Top-left corner
                for (int y = topY; y < topY + lengthSmall; y++) {
                    // Each plain corner is an L made of two bars, each 4 pixels thick and 24 long.
                    for (int x = leftX; x < leftX + lengthL; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                for (int y = topY; y < topY + lengthL; y++) {
                    for (int x = leftX; x < leftX + lengthSmall; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                // Bottom-left corner
                for (int y = bottomY - 3; y <= bottomY; y++) {
                    for (int x = leftX; x < leftX + lengthL; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                for (int y = bottomY - 23; y <= bottomY; y++) {
                    for (int x = leftX; x < leftX + lengthSmall; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                // Bottom-right corner
                for (int y = bottomY - 3; y <= bottomY; y++) {
                    for (int x = rightX - 23; x <= rightX; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                for (int y = bottomY - 23; y <= bottomY; y++) {
                    for (int x = rightX - 3; x <= rightX; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                // Top-right: short segments leading to a diagonal corner
                int segEndX = rightX - segmentLength;
                // The top-right corner is instead a short horizontal bar ending segmentLength left
                // of rightX, a vertical bar starting segmentLength below topY, and a triangle
                // between them. The max keeps the horizontal bar at least 32 pixels right of
                // leftX; in the example it covers x 265..279 on rows 17..20.
                int segStartX = Math.max(segEndX - 14, leftX + segmentGap);
                for (int y = topY; y < topY + lengthSmall; y++) {
                    for (int x = segStartX; x <= segEndX; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                int segStartY = topY + segmentLength;
                // The vertical bar runs at most 15 rows and ends at least 32 rows above bottomY;
                // the example covers rows 31..45 on columns 290..293.
                int segEndY = Math.min(bottomY - segmentGap, segStartY + 14);
                for (int y = segStartY; y <= segEndY; y++) {
                    for (int x = rightX - 3; x <= rightX; x++) {
                        setBit(data, rowStride, safeRenderHeight, x, y);
                    }
                }
                // Row topY+step fills step+1 pixels from segEndX. This forms a solid right
                // triangle whose slanted side runs from (segEndX, topY) to (rightX, topY +
                // segmentLength), joining the two bars.
                for (int step = 0; step <= segmentLength; step++) {
                    int y = topY + step;
                    for (int x = 0; x <= step; x++) {
                        setBit(data, rowStride, safeRenderHeight, segEndX + x, y);
                    }
                }
            }
        }
        // Passes the packed pixels along with width, row stride, row count, module count and cell
        // size.
        return new QrMatrix(data, safeRenderHeight, rowStride, totalHeight, modules, cellSize);
    }

    /**
     * Decides whether a module counts as dark, for both drawing and the neighbour tests.
     * Out-of-range coordinates, the three 7x7 finder areas and, when the badge is on, modules
     * whose centres fall in its rounded square all count as light. Only after those checks is the
     * ZXing value read, where 1 means dark.
     */
    public static final boolean isModuleBlack(int modules, ByteMatrix zxingMatrix, boolean useTabShape, double centerX, double centerY, double half, int moduleY, int moduleX) {
        if (moduleY < 0 || moduleY >= modules || moduleX < 0 || moduleX >= modules) {
            return false;
        }
        // Finder pattern areas are drawn separately.
        if (moduleY < 7 && moduleX < 7) {
            return false;
        }
        if (moduleY < 7 && moduleX >= modules - 7) {
            return false;
        }
        if (moduleY >= modules - 7 && moduleX < 7) {
            return false;
        }
        if (useTabShape) {
            double cx = moduleX + 0.5;
            double cy = moduleY + 0.5;
            // Uses a corner radius of 0.34 times half, smaller than the 0.6 used to draw the
            // badge, so more modules near the badge corners are cleared.
            if (isInRoundedSquare(cx, cy, centerX, centerY, half, half * 0.34)) {
                return false;
            }
        }
        return zxingMatrix.get(moduleX, moduleY) == 1;
    }

    /**
     * Builds a 384x52 label with 48 bytes per row (384/8). It returns only the packed array, so
     * callers must know these dimensions.
     */
    public static byte[] renderLabel(String tabTitle, String warningText) {
        int badgeWidth;
        String upperWarning;

        int labelWidth = 384;
        int labelHeight = 52;
        int rowStride = 48;
        byte[] data = new byte[rowStride * labelHeight];
        // Outline of the label
        for (int y = 3; y < 37; y++) {
            for (int x = 8; x <= 375; x++) {
                boolean outerShape = isInCapsule(x, y, 8.0, 3.0, 375.0, 36.0);
                boolean innerShape = isInCapsule(x, y, 10.5, 5.5, 372.5, 33.5);
                if (outerShape && !innerShape) {
                    setBit(data, rowStride, labelWidth, x, y);
                }
            }
        }

        String trimmedTitle = StringsKt.trim(tabTitle).toString();
        String cleanTitle;
        // Empty titles fall back to a fixed text, and only the first five characters are shown.
        if (trimmedTitle.length() == 0) {
            cleanTitle = "1log";
        } else {
            cleanTitle = trimmedTitle;
        }
        String visibleTitle = StringsKt.take(cleanTitle, 5);
        // A five-character title gets a badge 4 pixels wider.
        if (visibleTitle.length() >= 5) {
            badgeWidth = 90;
        } else {
            badgeWidth = 86;
        }

        // Filled badge behind the title
        for (int y = 7; y < 33; y++) {
            for (int x = 15; x <= badgeWidth; x++) {
                // The badge is a filled capsule from x 15 to badgeWidth and y 7 to 32, enclosing
                // the text rows 13..26.
                if (isInCapsule(x, y, 15.0, 7.0, badgeWidth, 32.0)) {
                    setBit(data, rowStride, labelWidth, x, y);
                }
            }
        }

        int glyphPitch = 12;
        // Centres the title in the badge after a 14-pixel allowance; text width is 12 per glyph
        // minus the trailing 2-pixel gap. Five characters give (90 - 14 - 58) / 2 = 9, so the text
        // starts at x 24; four give (86 - 14 - 46) / 2 = 13, starting at 28.
        int titlePadding = (badgeWidth - 14 - (visibleTitle.length() * glyphPitch - 2)) / 2;
        if (titlePadding < 2) {
            titlePadding = 2;
        }

        // With clear set, the title is cut out of the filled badge as light pixels, so the badge
        // must be drawn first.
        drawText(labelWidth, labelHeight, rowStride, data, visibleTitle, 15 + titlePadding, true);

        String trimmedWarning = StringsKt.trim(warningText).toString();
        Locale locale = Locale.US;
        // Locale.US keeps uppercasing independent of the default locale.
        String uppercasedWarning = trimmedWarning.toUpperCase(locale);
        if (uppercasedWarning.length() == 0) {
            upperWarning = "HISTORIAL VERIFICADO";
        } else {
            upperWarning = uppercasedWarning;
        }

        // At most 21 characters, 250 pixels wide, fit after the badge. Example: 21 characters with
        // badgeWidth 90 start at 98, pad (374 - 98 - 250) / 2 = 13, and draw from x 111 to 360.
        String visibleWarning = StringsKt.take(upperWarning, 21);
        int warningWidth = (visibleWarning.length() * glyphPitch) - 2;
        int warningStartX = badgeWidth + 8;

        int warningRegionEnd = labelWidth - 10;
        int warningPadding = (warningRegionEnd - warningStartX - warningWidth) / 2;
        // Text too wide for the region gets no padding and starts right after the badge; drawText
        // clips anything past labelWidth.
        if (warningPadding < 0) {
            warningPadding = 0;
        }

        drawText(labelWidth, labelHeight, rowStride, data, visibleWarning, warningStartX + warningPadding, false);

        // Dashed line along the bottom
        for (int stripeX = 12; stripeX < labelWidth - 12; stripeX += 13) {
            // Each dash is 7 pixels long on rows 46 and 47 and repeats every 13 pixels from x 12;
            // the check keeps dashes left of x 372.
            for (int offset = 0; offset < 7; offset++) {
                int xx = stripeX + offset;
                if (xx < labelWidth - 12) {
                    setBit(data, rowStride, labelWidth, xx, 46);
                    setBit(data, rowStride, labelWidth, xx, 47);
                }
            }
        }

        return data;
    }

    // Draws text at double scale; with clear set, pixels are erased instead of set.
    public static final void drawText(int labelWidth, int labelHeight, int rowStride, byte[] data, String text, int startX, boolean clear) {
        // Each glyph is 5x7 bits scaled 2x to 10x14 pixels, drawn on rows 13..26 with a 12-pixel
        // advance.
        int charOffsetX = startX;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char character = text.charAt(index);
            Map<Character, int[]> map = glyphs;
            int[] glyph = map.get(character);
            // A character with no glyph for itself or its uppercase form leaves a gap but still
            // advances 12 pixels.
            if (glyph == null) {
                glyph = map.get(Character.toUpperCase(character));
            }
            if (glyph != null) {
                for (int row = 0; row < 7; row++) {
                    int bits = glyph[row];
                    for (int col = 0; col < 5; col++) {
                        // Bit 4 - col holds column col, so bit 4 is the leftmost pixel.
                        if (((bits >> (4 - col)) & 1) == 1) {
                            for (int sy = 0; sy < 2; sy++) {
                                for (int sx = 0; sx < 2; sx++) {
                                    int x = (col * 2) + charOffsetX + sx;
                                    int y = (row * 2) + 13 + sy;
                                    if (x >= 0 && x < labelWidth && y >= 0 && y < labelHeight) {
                                        if (clear) {
                                            // Clears the bit setBit would set by using the
                                            // inverted mask; the bounds check above already covers
                                            // x and y.
                                            data[(y * rowStride) + (x >>> 3)] &= ~(1 << (7 - (x & 7)));
                                        } else {
                                            setBit(data, rowStride, labelWidth, x, y);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            charOffsetX += 12;
        }
    }

    public static void setBit(byte[] data, int rowStride, int width, int x, int y) {
        // Only x is clipped, so callers must keep y within the rows of data. Example: x = 10 sets
        // mask 0x20 in byte y*rowStride + 1.
        if (x < 0 || x >= width) {
            return;
        }
        int index = (y * rowStride) + (x >>> 3);
        data[index] = (byte) (data[index] | (1 << (7 - (x & 7))));
    }
}
