package unnamed;

import de.briroto.xiaomi.R;

/**
 * The app's colour theme. selectedTheme indexes THEMES; 0 keeps the base theme. The choice is
 * stored in the "settings" preferences under "theme" and read at start.
 */
public class ThemeSetter {
    public static final int[] THEMES = {0, R.style.AppThemeDark};

    public static int selectedTheme = 0;

    public static int getThemeStyle() {
        return THEMES[selectedTheme];
    }
}
