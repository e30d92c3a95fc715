package jack.com.servicekeep.act;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the maker's base activity, which no registry serves: a plain AppCompatActivity.
 */
public class BaseVMAppCompatActivity extends AppCompatActivity {
}
