package unnamed;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.ios.IosEmojiProvider;

/**
 * The emoji set installed at startup: the iOS-style set of the emoji library.
 */
public class EmojiSetProvider implements EmojiProvider {
    private final IosEmojiProvider set = new IosEmojiProvider();

    @Override
    public EmojiCategory[] getCategories() {
        return set.getCategories();
    }
}
