/*
 * Turns a robot map grid into an ARGB bitmap, and draws a three-column info bar showing cleaned
 * area, battery and duration with digit and unit-symbol bitmaps. renderMap colors each cell by its
 * type bits. Room cells use the palette that the constructor writes into static fields, so an
 * instance must exist before room cells can render. The info bar runs drawInfoBar, then
 * drawInfoValues, which uses splitDigits, getNumbersWidth and drawNumber; these take bitmaps and
 * widths from lazily loaded static caches. recycleAll frees the cached bitmaps and clears their
 * references so later calls decode them again, while cached widths persist.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import de.briroto.xiaomi.R;

public class MapInfoRenderer {
    static {
        String logTag = "roborock.vacuum.s5:" + MapInfoRenderer.class.getSimpleName();
    }

    public static int sandColor;          // Sand
    public static int skyColor;           // Sky
    public static int roseColor;          // Rose
    public static int azureColor;         // Azure
    public static int brickColor;         // Brick
    public static int amberColor;         // Amber
    public static int mintColor;          // Mint
    public static int tangerineColor;     // Tangerine
    public static int sunColor;           // Sun
    public static int tealColor;          // Teal
    public static int steelColor;         // Steel
    public static int pastelBlueColor;    // Pastel Blue
    public static int peachColor;         // Peach
    public static int seaGreenColor;      // Sea Green
    public static int aquaColor;          // Aqua
    public static int lavenderColor;      // Lavender

    /**
     * Sixteen room colors, indexed by room number modulo the array length. The field stays null
     * until a MapInfoRenderer is constructed, so renderMap needs an instance to exist before it
     * meets a room cell.
     */
    public static int[] paletteColors;

    /**
     * Each construction writes the same values into static fields, so all instances share one
     * palette.
     */
    public MapInfoRenderer() {
        sandColor = packColor(230, 180, 120);
        skyColor = packColor(130, 200, 240);
        roseColor = packColor(220, 130, 130);
        azureColor = packColor(50, 150, 220);
        brickColor = packColor(205, 100, 85);
        amberColor = packColor(245, 155, 20);
        mintColor = packColor(90, 215, 140);
        tangerineColor = packColor(245, 175, 65);
        sunColor = packColor(252, 212, 81);
        tealColor = packColor(75, 200, 175);
        steelColor = packColor(85, 150, 200);
        pastelBlueColor = packColor(130, 190, 230);
        peachColor = packColor(255, 203, 164);
        seaGreenColor = packColor(80, 190, 130);
        aquaColor = packColor(70, 200, 175);
        lavenderColor = packColor(165, 105, 190);
        // This order fixes which room gets which color: room 0 is sand, room 3 azure, room 17 sky
        // (17 % 16 = 1).
        paletteColors = new int[]{
                sandColor, skyColor, roseColor, azureColor,
                brickColor, amberColor, mintColor, tangerineColor,
                sunColor, tealColor, steelColor, pastelBlueColor,
                peachColor, seaGreenColor, aquaColor, lavenderColor,
        };
    }

    /**
     * Returns null for an empty bounds rectangle, a blank bitmap for a map with no data, and
     * otherwise one pixel per cell inside bounds. Bounds are in cell coordinates of mapData.cells,
     * a row-major grid rowWidth cells wide.
     */
    public static Bitmap renderMap(MapData mapData, RobotState state, ViewMode mode) {
        Rect bounds = mapData.getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        // The blank result still has the size of the bounds.
        if (mapData.isEmpty()) {
            return bitmap;
        }

        int width = bounds.width();
        int height = bounds.height();

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // The bounds.left and bounds.top offsets read only the cropped region: with bounds
                // starting at (10,20), x=0 and y=0 read cell 10 + 20*rowWidth.
                byte cell = mapData.cells[(bounds.left + x) + (bounds.top + y) * mapData.rowWidth];

                // Zero cells stay transparent, which is the initial pixel value of a newly created
                // ARGB_8888 bitmap.
                if (cell == 0) {
                    continue;
                }

                // When the robot is sleeping and the main view is shown, cleaned and filled cells
                // switch to the sleeping colors.
                boolean roomNumberingMode = state == RobotState.Sleeping && mode == ViewMode.MAIN;
                int color = 0;

                // The whole-byte values 7, -1 and 1 are matched before the bit split, so 7 and -1
                // never reach the room palette even though their low bits are 7.
                switch (cell) {
                    case 7:
                    case -1:
                        color = roomNumberingMode ? sleepingFillColor : fillColor;
                        break;
                    case 1:
                        color = roomNumberingMode ? sleepingColor : cleanedColor;
                        break;
                    default:
                        // the low three bits hold the cell type, the upper bits the room number
                        int type = (cell & 7);
                        // Masking with 0xff first makes negative bytes count as 128..255. For
                        // example, cell -9 (0xF7) gives type 7 and room 30, which maps to palette
                        // index 14 (aqua). Cell 31 gives type 7 and room 3 (azure).
                        int roomNumber = (cell & 0xff) >>> 3;
                        switch (type) {
                            case 1:
                                color = roomNumberingMode ? sleepingColor : cleanedColor;
                                break;
                            // A zero type with a nonzero room, such as cell 8, stays transparent
                            // like an empty cell.
                            case 0:
                                color = 0;
                                break;
                            case 7:
                                color = paletteColors[roomNumber % paletteColors.length];
                                break;
                            // Types 2 through 6 all share the fill color.
                            default:
                                color = roomNumberingMode ? sleepingFillColor : fillColor;
                                break;
                        }
                }
                // Rows are flipped so grid row 0 lands on the bottom pixel row: with height 100,
                // y=0 writes pixel row 99.
                bitmap.setPixel(x, height - 1 - y, color);
            }
        }
        return bitmap;
    }

    /**
     * Formats each channel as two lowercase hex digits and parses the result as an opaque color,
     * so (230,180,120) gives "#e6b478". OR-ing with 0x100 forces a three-digit hex string whose
     * first digit is then dropped, which keeps a leading zero: 5 becomes "105", then "05".
     * Channels are expected in 0..255.
     */
    public final int packColor(int r, int g, int b) {
        String colorString = "#" +
                Integer.toHexString(0x100 | r).substring(1) +
                Integer.toHexString(0x100 | g).substring(1) +
                Integer.toHexString(0x100 | b).substring(1);
        return Color.parseColor(colorString);
    }

    /**
     * Unlike the palette, these four colors are set when the class loads, so non-room cells render
     * without an instance. Cleaned-type cells use cleanedColor or sleepingColor; filled cells use
     * fillColor or sleepingFillColor.
     */
    public static int cleanedColor = Color.parseColor("#addfff");
    public static int sleepingColor = Color.parseColor("#c0daff");
    public static int sleepingFillColor = Color.parseColor("#729bd5");
    public static int fillColor = Color.parseColor("#57aeff");
    /**
     * Turns on bitmap filtering for scaled bitmap draws and clears no paint flags.
     */
    public static DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

    /**
     * Draws up to three digit bitmaps left to right from left, then the unit symbol right after
     * them, all at the given height. Null slots are skipped without moving the cursor, so the
     * drawn digits stay packed; these are blank leading digits, or the empty first slot when
     * numbers is null. Widths come from the same lookups that getNumbersWidth uses, so the
     * centering that callers compute matches what is drawn.
     */
    public static void drawNumber(Resources resources, Canvas canvas, int[] numbers, int symbol, float left, float top, float height) {
        Bitmap[] numberBitmpas = getDigitBitmaps(resources, numbers);
        float numberLeft = left;
        for (int i = 0; i < numberBitmpas.length; i++) {
            Bitmap bitmap = numberBitmpas[i];
            if (bitmap == null) {
                continue;
            }
            // When numbers is null only placeholder bitmaps remain, and each is sized with the
            // placeholder width.
            int width = numbers != null ? getNumberWidth(resources, numbers[i]):getNumberNoneWidth(resources);
            canvas.drawBitmap(bitmap, null, new RectF(numberLeft, top, numberLeft + width, top + height), null);
            numberLeft += width;
        }
        canvas.drawBitmap(getUnitSymbol(resources,symbol), null, new RectF(numberLeft, top, numberLeft + getUnitWidth(resources, symbol), top + height), null);
    }

    /**
     * Centers each value in one third of the canvas, at width/6, width/2 and 5*width/6. With width
     * 600 and digits 60 px wide, the area number starts at 100 - 30 = 70. The centering counts
     * only the digits, not the unit symbol. The columns use unit symbols 3, 0 and 1.
     */
    public static void drawInfoValues(Canvas canvas, Resources resources, int areaClean, int battery, int totalTime) {
        int paddingTop = resources.getDimensionPixelSize(R.dimen.map_info_bar_number_top);
        float numberHeight = resources.getDimension(R.dimen.map_info_number_height);
        int width = canvas.getWidth();

        int[] numbers = splitDigits(areaClean);
        float left = width / 6f - getNumbersWidth(resources, numbers) / 2f;
        // save and restore keep the draw filter limited to these three values.
        canvas.save();
        canvas.setDrawFilter(drawFilter);
        drawNumber(resources, canvas, numbers, 3, left, paddingTop, numberHeight);

        numbers = splitDigits(battery);
        left = width / 2f - getNumbersWidth(resources, numbers) / 2f;
        drawNumber(resources, canvas, numbers, 0, left, paddingTop, numberHeight);

        numbers = splitDigits(totalTime);
        left = 5f * width / 6f - getNumbersWidth(resources, numbers) / 2f;
        drawNumber(resources, canvas, numbers, 1, left, paddingTop, numberHeight);
        canvas.restore();
    }

    public static Bitmap areaSymbolBitmap = null;

    /**
     * Decodes the bitmap once and keeps it in a static field until recycleAll clears it.
     */
    public static Bitmap getAreaSymbol(Resources resources) {
        if (areaSymbolBitmap == null) {
            areaSymbolBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_info_area_symbol);
        }
        return areaSymbolBitmap;
    }

    public static Bitmap spareBitmap = null;

    /**
     * Returns the same cached bitmap as getAreaSymbol.
     */
    public static Bitmap getAreaUnitBitmap(Resources resources) {
        return getAreaSymbol(resources);
    }

    public static Integer areaSymbolWidth = null;
    public static Bitmap minuteSymbolBitmap = null;

    public static Bitmap getMinuteSymbol(Resources resources) {
        if (minuteSymbolBitmap == null) {
            minuteSymbolBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_info_minute_symbol);
        }
        return minuteSymbolBitmap;
    }

    public static Integer minuteSymbolWidth = null;
    /**
     * Indexed by digit value 0..9; getNumberBitmap decodes each entry on first use.
     */
    public static Bitmap[] numberBitmaps = new Bitmap[10];
    public static Integer number4Width = null;
    public static Bitmap noneNumberBitmap = null;

    public static Bitmap getNoneNumberSymbol(Resources resources) {
        if (noneNumberBitmap == null) {
            noneNumberBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_info_num_none);
        }
        return noneNumberBitmap;
    }

    public static Integer numberNoneWidth = null;
    public static Integer number1Width = null;
    public static Integer number0Width = null;
    public static Bitmap percentSymbolBitmap = null;

    public static Bitmap getPercentSymbol(Resources resources) {
        if (percentSymbolBitmap == null) {
            percentSymbolBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_info_percent_symbol);
        }
        return percentSymbolBitmap;
    }

    public static Integer percentSymbolWidth = null;
    public static Bitmap secondSymbolBitmap = null;

    public static Bitmap getSecondSymbol(Resources resources) {
        if (secondSymbolBitmap == null) {
            secondSymbolBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_info_second_symbol);
        }
        return secondSymbolBitmap;
    }

    /**
     * Returns null for anything outside 0..9, including the -1 blank marker from splitDigits,
     * which is how drawNumber skips blank slots.
     */
    public static Bitmap getNumberBitmap(Resources resources, int value) {
        if (value > 9 || value < 0) {
            return null;
        }
        if (numberBitmaps[value] == null) {
            numberBitmaps[value] = loadNumberBitmap(resources, value);
        }
        return numberBitmaps[value];
    }

    /**
     * The width is looked up once and cached in a static field, so the Resources passed on later
     * calls is ignored.
     */
    public static int getNumberNoneWidth(Resources resources) {
        if (numberNoneWidth == null) {
            numberNoneWidth = resources.getDimensionPixelSize(R.dimen.map_info_number_none_width);
        }
        return numberNoneWidth;
    }

    /**
     * Digits other than 1 and 4 share the width of 0, and values outside 0..9 give 0. As with the
     * other widths, each value is cached after its first lookup.
     */
    public static int getNumberWidth(Resources resources, int value) {
        switch (value) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (number0Width == null) {
                    number0Width = resources.getDimensionPixelSize(R.dimen.map_info_number_0_width);
                }
                return number0Width;
            case 1:
                if (number1Width == null) {
                    number1Width = resources.getDimensionPixelSize(R.dimen.map_info_number_1_width);
                }
                return number1Width;
            case 4:
                if (number4Width == null) {
                    number4Width = resources.getDimensionPixelSize(R.dimen.map_info_number_4_width);
                }
                return number4Width;
        }
        return 0;
    }

    /**
     * Always returns three slots. A null input gives an empty first slot and two placeholders.
     * Otherwise numbers needs at least three entries: [-1,4,2] gives [null, bitmap of 4, bitmap of
     * 2].
     */
    public static Bitmap[] getDigitBitmaps(Resources resources, int[] numbers) {
        Bitmap[] bitmaps = new Bitmap[3];
        if (numbers == null) {
            bitmaps[0] = null;
            bitmaps[1] = getNoneNumberSymbol(resources);
            bitmaps[2] = getNoneNumberSymbol(resources);
        } else {
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i] = getNumberBitmap(resources, numbers[i]);
            }
        }
        return bitmaps;
    }

    // symbol ids: 0 percent, 1 minute, 2 second, 3 area
    public static Bitmap getUnitSymbol(Resources resources, int symbol) {
        // Ids outside 0..3 give null.
        switch (symbol) {
            case 0:
                return getPercentSymbol(resources);
            case 3:
                return getAreaUnitBitmap(resources);
            case 1:
                return getMinuteSymbol(resources);
            case 2:
                return getSecondSymbol(resources);
            default:
                return null;
        }
    }

    /**
     * Width caches exist only for percent, area and minute; any other id, including 2, gives 0.
     */
    public static int getUnitWidth(Resources resources, int symbol) {
        switch (symbol) {
            case 0:
                if (percentSymbolWidth == null) {
                    percentSymbolWidth = resources.getDimensionPixelSize(R.dimen.map_info_percent_symbol_width);
                }
                return percentSymbolWidth;
            case 3:
                if (areaSymbolWidth == null) {
                    areaSymbolWidth = resources.getDimensionPixelSize(R.dimen.map_info_area_symbol_width);
                }
                return areaSymbolWidth;
            case 1:
                if (minuteSymbolWidth == null) {
                    minuteSymbolWidth = resources.getDimensionPixelSize(R.dimen.map_info_minute_symbol_width);
                }
                return minuteSymbolWidth;
            default:
                return 0;
        }
    }

    /**
     * getNumberBitmap passes only 0..9, so calls from there never reach the placeholder default.
     */
    public static Bitmap loadNumberBitmap(Resources resources, int value) {
        int drawable;

        switch (value) {
            case 0:
                drawable = R.drawable.map_info_num_0;
                break;
            case 1:
                drawable = R.drawable.map_info_num_1;
                break;
            case 2:
                drawable = R.drawable.map_info_num_2;
                break;
            case 3:
                drawable = R.drawable.map_info_num_3;
                break;
            case 4:
                drawable = R.drawable.map_info_num_4;
                break;
            case 5:
                drawable = R.drawable.map_info_num_5;
                break;
            case 6:
                drawable = R.drawable.map_info_num_6;
                break;
            case 7:
                drawable = R.drawable.map_info_num_7;
                break;
            case 8:
                drawable = R.drawable.map_info_num_8;
                break;
            case 9:
                drawable = R.drawable.map_info_num_9;
                break;
            default:
                drawable = R.drawable.map_info_num_none;
        }

        return BitmapFactory.decodeResource(resources, drawable);
    }

    /**
     * Decodes the resource and draws it stretched into a new width×height ARGB_8888 bitmap with
     * dithering. It then recycles the decoded source, so only the returned copy stays usable.
     */
    public Bitmap loadScaledBitmap(Resources resources, int id, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id, options);
        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        Paint paint = new Paint();
        paint.setDither(true);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        bitmap.recycle();

        return scaledBitmap;
    }

    /**
     * Splits a value into three display digits, where -1 marks a blank slot, and returns null when
     * the input is -1. For example, 42 gives [-1,4,2] and 5 gives [-1,-1,5]. 105 gives [1,0,5],
     * because a zero tens digit is kept once a hundreds digit is shown.
     */
    public static int[] splitDigits(int number) {
        if (number == -1) {
            return null;
        }
        int[] digits = new int[3];

        int hundreds = number / 100;
        // Values of 1000 and up show 9 in front of the last two digits: 1234 has hundreds 12, so
        // it becomes [9,3,4].
        if (hundreds > 9) {
            digits[0] = 9;
        } else if (hundreds == 0) {
            digits[0] = -1;
        } else {
            digits[0] = hundreds;
        }

        int remainder = number - hundreds * 100;
        int tens = remainder / 10;
        if (hundreds == 0 && tens == 0) {
            digits[1] = -1;
        } else {
            digits[1] = tens;
        }

        digits[2] = remainder - tens * 10;
        return digits;

    }

    /**
     * Matches what drawNumber lays out, so callers can center the digits. Null counts as the two
     * placeholders, and blank -1 slots add nothing; [-1,4,2] sums the widths of 4 and 0, since 2
     * shares the width of 0.
     */
    public static int getNumbersWidth(Resources resources, int[] digits) {
        if (digits == null) {
            return 2 * getNumberNoneWidth(resources);
        }
        int width = 0;
        for (int digit : digits) {
            if (digit != -1) {
                width += getNumberWidth(resources, digit);
            }
        }
        return width;
    }

    /**
     * Builds a bitmap infoBarHeight + 5 tall, with the source rows from heigth - infoBarHeight - 5
     * down to heigth as its background. It then draws a top rule, two separators, the three values
     * and their titles, centered in the same three columns.
     */
    public Bitmap drawInfoBar(int width, int heigth, Bitmap srcBitmap, Resources resources, MapInfo info) {
        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.map_info_bar_line));
        float lineStroke = resources.getDimension(R.dimen.map_info_bar_line_stroke);
        paint.setStrokeWidth(lineStroke);

        float sepLineHeight = resources.getDimension(R.dimen.map_info_bar_sep_line_height);
        int infoBarHeight = resources.getDimensionPixelSize(R.dimen.map_info_bar_height);
        int numberTopMargin = resources.getDimensionPixelSize(R.dimen.map_info_bar_number_top);
        float numberHeight = resources.getDimension(R.dimen.map_info_number_height);
        // Titles are later drawn at baseLine - ascent. Because ascent is negative, the tops of
        // their glyphs sit at baseLine, which is the bottom of the number row.
        float baseLine = numberTopMargin + numberHeight;

        Paint titlePaint = new Paint();
        titlePaint.setColor(resources.getColor(R.color.map_info_bar_title_color));
        titlePaint.setTextSize(resources.getDimension(R.dimen.map_info_bar_font_size));
        String areaTitle = resources.getString(R.string.map_clean_area_title);
        float areaTitleWidth = titlePaint.measureText(areaTitle);
        String batteryTitle = resources.getString(R.string.battery_level);
        float batteryTitleWidth = titlePaint.measureText(batteryTitle);
        String durationTitle = resources.getString(R.string.clean_duration);
        float durationTitleWidth = titlePaint.measureText(durationTitle);

        Bitmap bitmap = Bitmap.createBitmap(width, infoBarHeight + 5, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(srcBitmap, new Rect(0, heigth - infoBarHeight-5, width, heigth), new Rect(0, 0, width, infoBarHeight + 5), null);
        // Drawn at half the stroke width so the whole line, which is centered on its y, stays
        // inside the bitmap.
        canvas.drawLine(0, lineStroke / 2, width, lineStroke / 2, paint);
        // The separators at one and two thirds of the width divide the three columns and are
        // centered vertically within infoBarHeight.
        float sepLineTop = (infoBarHeight - sepLineHeight) / 2;
        float sepLineX = width / 3f;
        canvas.drawLine(sepLineX, sepLineTop, sepLineX, sepLineTop + sepLineHeight, paint);
        sepLineX = sepLineX * 2f;
        canvas.drawLine(sepLineX, sepLineTop, sepLineX, sepLineTop + sepLineHeight, paint);

        drawInfoValues(canvas, resources, info.areaClean, info.battery, info.totalTime);

        canvas.drawText(areaTitle, width / 6f - areaTitleWidth / 2, baseLine - titlePaint.ascent(), titlePaint);
        canvas.drawText(batteryTitle, width / 2f - batteryTitleWidth / 2, baseLine - titlePaint.ascent(), titlePaint);
        canvas.drawText(durationTitle, 5f * width / 6 - durationTitleWidth / 2, baseLine - titlePaint.ascent(), titlePaint);
        return bitmap;
    }

    /**
     * Skips null and already recycled bitmaps, so recycleAll can run on partly filled or already
     * freed caches.
     */
    public final void recycleSafely(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        bitmap.recycle();
    }

    /**
     * The cached references are cleared after recycling, so the getters load them again.
     */
    public void recycleAll() {
        // Cached widths are left as they are; only the bitmaps are freed and their references
        // reset.
        for (Bitmap bitmap : numberBitmaps) {
            recycleSafely(bitmap);
        }
        recycleSafely(noneNumberBitmap);
        recycleSafely(spareBitmap);
        recycleSafely(areaSymbolBitmap);
        recycleSafely(secondSymbolBitmap);
        recycleSafely(minuteSymbolBitmap);
        recycleSafely(percentSymbolBitmap);
        numberBitmaps = new Bitmap[10];
        noneNumberBitmap = spareBitmap = areaSymbolBitmap = secondSymbolBitmap = minuteSymbolBitmap = percentSymbolBitmap = null;
    }
}
