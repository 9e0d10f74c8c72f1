package unnamed;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a text into lines that fit a width.
 */
public class TextWrapper {

    /**
     * The words of the text, split at spaces.
     */
    public static String[] split(String text) {
        return text.trim().split(" +");
    }

    /**
     * Joins the words into lines no wider than maxWidth as measured with paint; a word wider than
     * that stands on a line of its own.
     */
    public static List<String> wrap(String[] words, Paint paint, float maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = null;
        for (String word : words) {
            String longer = line == null ? word : line + " " + word;
            if (line != null && paint.measureText(longer) > maxWidth) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        if (line != null) {
            lines.add(line);
        }
        return lines;
    }
}
