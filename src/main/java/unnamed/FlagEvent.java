/*
 * Base of the flag events that LongPollManager builds directly for update type 52. parse does
 * nothing and getType returns -1, so values arrive only through the chained setters. FlagAddEvent
 * and FlagResetEvent carry only a mask, while the two MaskedFlagEvent subclasses also carry a
 * message id.
 */
package unnamed;

import org.json.JSONArray;

public abstract class FlagEvent extends LongPollEvent {
    public int flags;

    public FlagEvent setFlags(int mask) {
        this.flags = mask;
        return this;
    }

    @Override
    public void parse(JSONArray values) {

    }

    @Override
    public int getType() {
        return -1;
    }

    public static final class FlagAddEvent extends FlagEvent {
    }

    public static final class FlagResetEvent extends FlagEvent {
    }

    public static abstract class MaskedFlagEvent extends FlagEvent {
        public int messageId;

        /**
         * The private constructor limits subclasses to the ones nested inside MaskedFlagEvent.
         */
        private MaskedFlagEvent() {
        }

        public MaskedFlagEvent setMessageId(int id) {
            this.messageId = id;
            return this;
        }

        public static final class FlagMaskEvent extends MaskedFlagEvent {
            public FlagMaskEvent() {
                super();
            }
        }

        public static final class FlagRemoveEvent extends MaskedFlagEvent {
            public FlagRemoveEvent() {
                super();
            }
        }
    }
}
