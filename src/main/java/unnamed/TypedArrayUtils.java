package unnamed;

import android.content.res.TypedArray;

public class TypedArrayUtils {
    /**
     * Returns index a when the array holds a value there, else index b.
     */
    public static int getIndexWithValue(TypedArray attributes, int a, int b) {
        if (attributes.hasValue(a)) {
            return a;
        }
        return b;
    }
}
