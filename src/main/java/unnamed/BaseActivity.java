package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity the import and verification screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
