package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Host contract that also exposes the back-press dispatcher.
 */
public interface BackPressHost extends ActivityContract {
    OnBackPressedDispatcher getBackPressedDispatcher();
}
