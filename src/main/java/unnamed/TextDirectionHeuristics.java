/*
 * Decides whether a span of text reads right to left. Each public heuristic pairs an optional
 * character classifier with a fallback. DirectionHeuristicBase checks the range and asks the
 * classifier for STATE_TRUE (right to left), STATE_FALSE or STATE_UNKNOWN. It uses defaultIsRtl
 * when the answer is unknown or there is no classifier. That fallback is fixed per
 * BooleanDirectionHeuristic or read from the default locale by LocaleHeuristic.
 */
package unnamed;

import java.util.Locale;

public final class TextDirectionHeuristics {
    /**
     * STATE_TRUE is 0 and STATE_FALSE is 1 because doCheck maps case 0 to true and case 1 to
     * false; change one and the other must follow.
     */
    private static final int STATE_FALSE = 1;
    private static final int STATE_TRUE = 0;
    private static final int STATE_UNKNOWN = 2;

    /**
     * With no classifier these two return their fixed answer without reading the text, though the
     * range check still runs.
     */
    public static final TextDirectionHeuristic LTR = new BooleanDirectionHeuristic((TextHeuristic)null, false);
    public static final TextDirectionHeuristic RTL = new BooleanDirectionHeuristic((TextHeuristic)null, true);
    public static final TextDirectionHeuristic FIRSTSTRONG_LTR;
    public static final TextDirectionHeuristic FIRSTSTRONG_RTL;
    public static final TextDirectionHeuristic ANYRTL_LTR;
    public static final TextDirectionHeuristic LOCALE;

    /**
     * Inputs are Character.getDirectionality codes: 0 is left to right, 1 and 2 are the
     * right-to-left classes, and anything else, such as digits or spaces, is unknown.
     */
    static int isRtlText(int directionality) {
        switch(directionality) {
            case 0:
                return STATE_FALSE;
            case 1:
            case 2:
                return STATE_TRUE;
            default:
                return STATE_UNKNOWN;
        }
    }

    /**
     * Also counts explicit embedding and override marks: 14 and 15 as left to right, and 16 and 17
     * as right to left.
     */
    static int isRtlTextOrFormat(int directionality) {
        switch(directionality) {
            case 0:
                return STATE_FALSE;
            case 1:
            case 2:
                return STATE_TRUE;
            case 14:
            case 15:
                return STATE_FALSE;
            case 16:
            case 17:
                return STATE_TRUE;
            default:
                return STATE_UNKNOWN;
        }
    }

    static {
        FIRSTSTRONG_LTR = new BooleanDirectionHeuristic(TextDirectionHeuristics.FirstStrongHeuristic.INSTANCE, false);
        FIRSTSTRONG_RTL = new BooleanDirectionHeuristic(TextDirectionHeuristics.FirstStrongHeuristic.INSTANCE, true);
        ANYRTL_LTR = new BooleanDirectionHeuristic(TextDirectionHeuristics.AnyStrongHeuristic.INSTANCE, false);
        LOCALE = TextDirectionHeuristics.LocaleHeuristic.INSTANCE;
    }

    private static class FirstStrongHeuristic implements TextHeuristic {
        static final TextDirectionHeuristics.FirstStrongHeuristic INSTANCE = new TextDirectionHeuristics.FirstStrongHeuristic();

        private FirstStrongHeuristic() {
        }

        @Override
        public int classify(CharSequence text, int start, int count) {
            int end = start + count;
            int result;

            // Stops at the first character that is not unknown; for "12 abc" the digits and space
            // are unknown and 'a' gives STATE_FALSE. An empty range stays unknown, so the caller
            // uses its default.
            for(result = TextDirectionHeuristics.STATE_UNKNOWN; start < end && result == TextDirectionHeuristics.STATE_UNKNOWN; ++start) {
                result = TextDirectionHeuristics.isRtlTextOrFormat(Character.getDirectionality(text.charAt(start)));
            }

            return result;
        }
    }

    private static class AnyStrongHeuristic implements TextHeuristic {
        /**
         * The only instance uses defaultRtl true, which is what ANYRTL_LTR relies on.
         */
        static final TextDirectionHeuristics.AnyStrongHeuristic INSTANCE = new TextDirectionHeuristics.AnyStrongHeuristic(true);
        private final boolean defaultRtl;

        private AnyStrongHeuristic(boolean defaultRtl) {
            this.defaultRtl = defaultRtl;
        }

        /**
         * With defaultRtl true, the first right-to-left character returns STATE_TRUE at once and a
         * left-to-right one only sets haveUnlookedFor. The end result is STATE_FALSE if that flag
         * was set, or STATE_UNKNOWN if no strong character appeared. For "abc" this gives false,
         * and for "123" it gives unknown and so the wrapper's default. With defaultRtl false the
         * two directions swap roles.
         */
        @Override
        public int classify(CharSequence text, int start, int count) {
            int end = start + count;
            boolean haveUnlookedFor = false;

            int result;
            for(int i = start; i < end; ++i) {
                byte directionality = Character.getDirectionality(text.charAt(i));
                int state = TextDirectionHeuristics.isRtlText(directionality);
                if(state != TextDirectionHeuristics.STATE_TRUE) {
                    if(state != TextDirectionHeuristics.STATE_FALSE) {
                        continue;
                    }

                    if(!this.defaultRtl) {
                        result = TextDirectionHeuristics.STATE_FALSE;
                        return result;
                    }
                } else if(this.defaultRtl) {
                    result = TextDirectionHeuristics.STATE_TRUE;
                    return result;
                }

                haveUnlookedFor = true;
            }

            if(haveUnlookedFor) {
                if(this.defaultRtl) {
                    result = TextDirectionHeuristics.STATE_FALSE;
                } else {
                    result = TextDirectionHeuristics.STATE_TRUE;
                }
            } else {
                result = TextDirectionHeuristics.STATE_UNKNOWN;
            }

            return result;
        }
    }

    private static class LocaleHeuristic extends TextDirectionHeuristics.DirectionHeuristicBase {
        static final TextDirectionHeuristics.LocaleHeuristic INSTANCE = new TextDirectionHeuristics.LocaleHeuristic();

        LocaleHeuristic() {
            super((TextHeuristic)null);
        }

        @Override
        protected boolean defaultIsRtl() {
            // Read on every call, so a later change of the default locale takes effect.
            return LayoutDirections.fromLocale(Locale.getDefault()) == 1;
        }
    }

    private static class BooleanDirectionHeuristic extends TextDirectionHeuristics.DirectionHeuristicBase {
        private final boolean result;

        BooleanDirectionHeuristic(TextHeuristic heuristic, boolean result) {
            super(heuristic);
            this.result = result;
        }

        @Override
        protected boolean defaultIsRtl() {
            return this.result;
        }
    }

    private abstract static class DirectionHeuristicBase implements TextDirectionHeuristic {
        private final TextHeuristic heuristic;

        DirectionHeuristicBase(TextHeuristic heuristic) {
            this.heuristic = heuristic;
        }

        @Override
        public boolean isRtl(CharSequence text, int start, int count) {
            // Requires non-null text, non-negative start and count, and start plus count within
            // the length, written as a subtraction so large values cannot overflow. For length 5,
            // start 3 and count 3, the check fails because 2 < 3.
            if(text != null && start >= 0 && count >= 0 && text.length() - count >= start) {
                return this.heuristic == null?this.defaultIsRtl():this.doCheck(text, start, count);
            } else {
                throw new IllegalArgumentException();
            }
        }

        private boolean doCheck(CharSequence text, int start, int count) {
            switch(this.heuristic.classify(text, start, count)) {
                case 0:
                    return true;
                case 1:
                    return false;
                default:
                    return this.defaultIsRtl();
            }
        }
        protected abstract boolean defaultIsRtl();
    }

    private interface TextHeuristic {
        int classify(CharSequence text, int start, int count);
    }
}
