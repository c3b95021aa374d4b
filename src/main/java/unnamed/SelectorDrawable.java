/*
 * State-list drawable that shows one child drawable chosen by the current view state, with
 * children filled from the item tags of an XML selector. inflate copies the selector attributes
 * into the SelectorState, turns each item into a state set plus a drawable, then selects the child
 * that matches. The state sets sit in an array parallel to the container's children and grow with
 * it. onStateChange picks the first matching item and falls back to a wildcard lookup.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import ru.quavorio.sovalite.R;

@SuppressLint("RestrictedAPI")
class SelectorDrawable extends ContainerDrawable {

    /**
     * stateSets[i] holds the state spec that selects child i; a state copied from another shares
     * its array until mutate replaces it.
     */
    static class SelectorState extends ContainerDrawable.ContainerState {
        int[][] stateSets;

        SelectorState(SelectorState orig, SelectorDrawable owner, Resources res) {
            super(orig, owner, res);
            if (orig != null) {
                stateSets = orig.stateSets;
            } else {
                // Sized to the container's capacity so that indexes returned by addChild fit.
                stateSets = new int[getCapacity()][];
            }
        }

        @Override
        void mutate() {
            final int[][] origStateSets = stateSets;
            // Copies each row so edits here cannot reach drawables still sharing the original
            // arrays; null rows stay null.
            final int[][] newStateSets = new int[origStateSets.length][];
            for (int i = origStateSets.length - 1; i >= 0; i--) {
                newStateSets[i] = origStateSets[i] != null ? origStateSets[i].clone() : null;
            }
            stateSets = newStateSets;
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            // Reuses the child index from addChild as the state-set index, keeping both arrays
            // aligned.
            final int pos = addChild(drawable);
            stateSets[pos] = stateSet;
            return pos;
        }

        int indexOfStateSet(int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            // Scans only filled slots in insertion order and returns the first match, so an
            // earlier item shadows later ones: with items {pressed} then {} and state {pressed,
            // enabled}, index 0 wins.
            final int N = getChildCount();
            for (int i = 0; i < N; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Drawable newDrawable() {
            return new SelectorDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new SelectorDrawable(this, res);
        }

        @Override
        public void growArray(int oldSize, int newSize) {
            // Grows stateSets together with the children so addStateSet can store at the new
            // child's position.
            super.growArray(oldSize, newSize);
            final int[][] nsets = new int[newSize][];
            System.arraycopy(stateSets, 0, nsets, 0, oldSize);
            stateSets = nsets;
        }

    }

    /** Whether the state sets have been copied for this instance. */
    private boolean mutated;

    /** Current constant state. */
    private SelectorState state;

    @Override
    ContainerDrawable.ContainerState cloneConstantState() {
        return copyState();
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        final boolean changed = super.onStateChange(stateSet);
        // With no direct match, retries with StateSet.WILD_CARD; -1 from both lookups goes on to
        // selectDrawable.
        int idx = state.indexOfStateSet(stateSet);
        if (idx < 0) {
            idx = state.indexOfStateSet(StateSet.WILD_CARD);
        }
        // selectDrawable is called first so the || cannot skip it; the result reports a change
        // from either source.
        return selectDrawable(idx) || changed;
    }

    public void inflate(Context context, Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        // The typed array is recycled before item parsing, which obtains its own typed arrays per
        // item.
        final TypedArray a = AttrUtils.obtainAttributes(r, theme, attrs, Res.styleable.StateListDrawable);
        setVisible(a.getBoolean(Res.styleable.StateListDrawable_android_visible, true), true);

        applyAttributes(a);
        applyResources(r);
        a.recycle();
        parseItems(context, r,parser,attrs,theme);
        onStateChange(getState());
    }

    private void applyAttributes(TypedArray typedArray) {

        final SelectorState state = this.state;

        if (Build.VERSION.SDK_INT >= 21) {
            state.changingConfigurations |= typedArray.getChangingConfigurations();
        }

        // Each attribute defaults to the state's current value, so an absent attribute leaves it
        // unchanged.
        state.variablePadding = typedArray.getBoolean(Res.styleable.StateListDrawable_android_variablePadding, state.variablePadding);

        state.constantSize = typedArray.getBoolean(Res.styleable.StateListDrawable_android_constantSize, state.constantSize);

        state.enterFadeDuration = typedArray.getInt(Res.styleable.StateListDrawable_android_enterFadeDuration, state.enterFadeDuration);

        state.exitFadeDuration = typedArray.getInt(Res.styleable.StateListDrawable_android_exitFadeDuration, state.exitFadeDuration);

        state.dither = typedArray.getBoolean(Res.styleable.StateListDrawable_android_dither, state.dither);
    }

    private void parseItems(Context context, Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        final SelectorState state = this.state;

        int type;
        int innerDepth = parser.getDepth() + 1;
        int depth;
        // Stops at the end of the document or at the end tag closing the selector, the first
        // END_TAG below innerDepth.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth
                || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            // Only direct item children add a child; deeper or differently named tags are passed
            // over.
            if (depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }

            TypedArray a = AttrUtils.obtainAttributes(r, theme, attrs, Res.styleable.StateListDrawableItem);

            Drawable dr = null;

            // A missing attribute gives -1, and 0 also fails the check, leaving dr null.
            final int drawableRes = a.getResourceId(Res.styleable.StateListDrawableItem_android_drawable, -1);
            if (drawableRes > 0) {
                dr = androidx.appcompat.widget.ah.a().a(context, drawableRes);
            }
            a.recycle();

            // Read here, before the parser moves into any child tag of the item.
            final int[] states = extractStateSet(attrs);

            // Without a drawable attribute, the first non-text tag inside the item must define the
            // drawable inline, or parsing fails.
            if (dr == null) {
                // Skip text until the child drawable tag
                while ((type = parser.next()) == XmlPullParser.TEXT) {
                }
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    dr = Drawable.createFromXmlInner(r, parser, attrs, theme);
                } else {
                    dr = Drawable.createFromXmlInner(r, parser, attrs);
                }
            }

            // Items are appended in document order, which sets their match priority.
            state.addStateSet(states, dr);
        }
    }

    /**
     * Turns an item's attributes into a state spec: each resource attribute other than id and
     * drawable becomes its id if true and its negated id if false. For example
     * state_pressed="true" with state_enabled="false" gives {pressed, -enabled}, trimmed to two
     * entries.
     */
    int[] extractStateSet(AttributeSet attr) {
        int j = 0;
        final int numAttrs = attr.getAttributeCount();
        int[] states = new int[numAttrs];
        for (int i = 0; i < numAttrs; i++) {
            final int attrResId = attr.getAttributeNameResource(i);
            if (attrResId == 0
                    || attrResId == android.R.attr.id
                    || attrResId == android.R.attr.drawable) {
                continue;
            }
            states[j++] = attr.getAttributeBooleanValue(i, false) ?
                    attrResId: -attrResId;
        }
        states = StateSet.trimStateSet(states, j);

        return states;
    }

    @Override
    public Drawable mutate() {
        // Copies the state sets once, and only when the superclass mutate returns this drawable.
        if (!mutated && super.mutate() == this) {
            state.mutate();
            mutated = true;
        }
        return this;
    }

    SelectorState copyState() {
        return new SelectorState(state, this, null);
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        onStateChange(getState());
    }

    @Override
    void setConstantState(ContainerDrawable.ContainerState cs) {
        super.setConstantState(cs);
        // Only a SelectorState replaces the typed reference; any other state leaves the previous
        // one.
        if (cs instanceof SelectorState)
            state = (SelectorState) cs;
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so state changes reach it even before any item exists.
        return true;
    }

    SelectorDrawable() {
        this(null, null);
    }

    SelectorDrawable(SelectorState others, Resources res) {
        // Builds a new SelectorState even when others is given, sharing its arrays, so drawables
        // made by newDrawable do not share one state object.
        final SelectorState as = new SelectorState(others, this, res);
        setConstantState(as);

        onStateChange(getState());
    }

    /**
     * Unlike the two-argument constructor, adopts the given state object itself and selects no
     * child; with null, state stays null.
     */
    SelectorDrawable(SelectorState others) {
        if (others != null) {
            setConstantState(others);
        }
    }

}
