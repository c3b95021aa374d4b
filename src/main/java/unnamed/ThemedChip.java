package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.chip.Chip;

/**
 * A chip whose background and close icon follow the theme colors (see ViewThemeInfo).
 */
public class ThemedChip extends Chip {
	public ThemedChip(Context context) {
		super(context);
	}

	public ThemedChip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
