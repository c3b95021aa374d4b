/*
 * Wraps the system layout inflater in one ThemeInflater.ThemeLayoutInflater per activity and
 * registers the activity with ThemeManager for its lifetime, so the status bar takes the theme's
 * window background color.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    protected ThemeInflater.ThemeLayoutInflater layoutInflater;

    @Override
    public Object getSystemService(String name) {
        if(Objects.equals(name, Context.LAYOUT_INFLATER_SERVICE)) {
            // Created lazily on the first inflater lookup, then the same instance is returned for
            // every later lookup in this activity.
            if(layoutInflater == null)
                layoutInflater = new ThemeInflater.ThemeLayoutInflater(this, (LayoutInflater) super.getSystemService(name));
            return layoutInflater;
        }
        return super.getSystemService(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so ThemeManager holds the activity only between
        // create and destroy.
        ThemeManager.addActivity(this);
        getWindow().setStatusBarColor(ThemeManager.getThemeColor(android.R.attr.windowBackground));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.removeActivity(this);
    }
}
