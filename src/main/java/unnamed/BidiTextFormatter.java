package unnamed;

import android.text.SpannableStringBuilder;
import android.view.View;

import java.util.Locale;

public final class BidiTextFormatter {

  /**
   * The default text direction heuristic
   */
  static final DirectionHeuristic defaultHeuristic = DirectionHeuristics.FIRST_STRONG_LTR;

  /**
   * Bit 2 is the stereo reset flag tested by isStereoResetEnabled, so both cached instances have
   * it set.
   */
  private static final int DEFAULT_FLAGS = 2;

  // Directionality codes.
  private static final int DIR_LTR = -1;
  private static final int DIR_RTL = +1;
  /**
   * scanBackwardDirection returns 0 literally, which relies on this value being 0.
   */
  private static final int DIR_UNKNOWN = 0;

  // Unicode formatting characters.
  private static final String LRM_STRING = Character.toString((char) 0x200E);
  private static final String RLM_STRING = Character.toString((char) 0x200F);

  /**
   * Cached default LTR instance.
   */
  static final BidiTextFormatter LTR = new BidiTextFormatter(false /* LTR context */,
          DEFAULT_FLAGS, defaultHeuristic);

  /**
   * Cached default RTL instance.
   */
  static final BidiTextFormatter RTL = new BidiTextFormatter(true /* RTL context */,
          DEFAULT_FLAGS, defaultHeuristic);

  /**
   * Whether the context directionality is RTL or not.
   */
  private final boolean isRtlContext;

  /**
   * The default formatting flags.
   */
  private final int flags;

  /**
   * The directional behavior of this instance.
   */
  private final DirectionHeuristic textDirectionHeuristic;
/**
   * Factory for creating an instance for the default locale directionality.
   */
  public static BidiTextFormatter getInstance() {
    // The builder defaults always reach the cached path in build, so this returns the shared LTR
    // or RTL instance for the default locale.
    return new BidiTextFormatter.Builder().build();
  }

  /**
   * Helper class to construct a BidiTextFormatter object.
   */
  public static final class Builder {
    private boolean mIsRtlContext;
    private int mFlags;
    private DirectionHeuristic mTextDirectionHeuristic;

    /**
     * Initialize this builder.
     */
    public Builder() {
      initialize(isRtlLocale(Locale.getDefault()));
    }

    private void initialize(boolean isRtlContext) {
      mIsRtlContext = isRtlContext;
      mTextDirectionHeuristic = defaultHeuristic;
      mFlags = DEFAULT_FLAGS;
    }

    /**
     * Return a BidiTextFormatter object initialized with the parameters of this Builder instance.
     */
    public BidiTextFormatter build() {
      // Only the default flags and heuristic map to the cached instances. Any other combination
      // gets a new object.
      if (mFlags == DEFAULT_FLAGS && mTextDirectionHeuristic == defaultHeuristic) {
        return getInstance(mIsRtlContext);
      } else {
        return new BidiTextFormatter(mIsRtlContext, mFlags, mTextDirectionHeuristic);
      }
    }

    private static BidiTextFormatter getInstance(boolean rtlContext) {
      return rtlContext ? RTL : LTR;
    }
  }

  /**
   * @return Whether the stereo reset flag (2) is set
   */
  public boolean isStereoResetEnabled() {
    return (flags & 2) != 0;
  }

  /**
   * @return The mark (LRM or RLM) to put after {@code str} so that it does not affect the
   * surrounding text, or the empty string if none is needed.
   */
  private String getTextDirectionMark(CharSequence str, DirectionHeuristic heuristic) {
    // Mark placed after the text. In an LTR context an LRM is needed if the whole text or its last
    // strong character is RTL. The RTL context is the mirror case.
    boolean isRTL = heuristic.isRtl(str, 0, str.length());
    if (!isRtlContext && (isRTL || getEntryDirection(str) == DIR_RTL)) {
      return LRM_STRING;
    }
    if (isRtlContext && (!isRTL || getEntryDirection(str) == DIR_LTR)) {
      return RLM_STRING;
    }
    return "";
  }

  /**
   * @return The mark (LRM or RLM) to put before {@code str} so that the surrounding text does
   * not affect it, or the empty string if none is needed.
   */
  private String getExitDirectionMark(CharSequence str, DirectionHeuristic heuristic) {
    // Same rule as getTextDirectionMark, but it checks the first strong character instead of the
    // last.
    boolean isRTL = heuristic.isRtl(str, 0, str.length());
    if (!isRtlContext && (isRTL || getExitDirection(str) == DIR_RTL)) {
      return LRM_STRING;
    }
    if (isRtlContext && (!isRTL || getExitDirection(str) == DIR_LTR)) {
      return RLM_STRING;
    }
    return "";
  }

  /**
   * Wraps {@code str} in an explicit embedding when its direction differs from the context
   * direction. When {@code isolate} is set, direction marks are added after it, and before it
   * too if stereo reset is enabled.
   *
   * @param str The input text
   * @param heuristic The heuristic used to detect the direction of {@code str}
   * @param isolate Whether to add direction marks around the text
   * @return The wrapped text, or null if {@code str} is null.
   */
  public CharSequence unicodeWrap(
      CharSequence str, DirectionHeuristic heuristic, boolean isolate) {
    if (str == null) {
      return null;
    }
    // The direction of the whole string decides both the embedding and which fixed heuristic the
    // mark helpers use.
    boolean isRtl = heuristic.isRtl(str, 0, str.length());
    SpannableStringBuilder result = new SpannableStringBuilder();
    // A leading mark needs both stereo reset and isolate. A trailing mark needs only isolate.
    if (isStereoResetEnabled() && isolate) {
      result.append(getExitDirectionMark(str, isRtl ? DirectionHeuristics.RTL
          : DirectionHeuristics.LTR));
    }
    // Example: RTL text in an LTR context becomes U+202B + text + U+202C. LTR text in an RTL
    // context opens with U+202A instead. Text whose direction matches the context is appended
    // unwrapped.
    if (isRtl != isRtlContext) {
      result.append(isRtl ? '\u202B' : '\u202A');
      result.append(str);
      result.append('\u202C');
    } else {
      result.append(str);
    }
    if (isolate) {
      result.append(getTextDirectionMark(str, isRtl ? DirectionHeuristics.RTL
          : DirectionHeuristics.LTR));
    }

    return result;
  }

  /**
   * Wraps {@code str} using this instance's default heuristic and direction marks.
   *
   * @param str The input text
   * @return The wrapped text, or null if {@code str} is null.
   */
  public CharSequence unicodeWrap(CharSequence str) {
    // isolate is true, so default instances add marks on both sides.
    return unicodeWrap(str, textDirectionHeuristic, true);
  }

  /**
   * Check if a Locale is Right-To-Left.
   *
   * @param locale the Locale that will be checked.
   * @return Whether the provided Locale is Right-To-Left.
   */
  static boolean isRtlLocale(Locale locale) {
    return LocaleLayoutUtils.getLayoutDirection(locale) == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Returns the direction found by scanning the text from its end.
   */
  private static int getEntryDirection(CharSequence str) {
    return new DirectionalityEstimator(str, false /* isHtml */).scanBackwardDirection();
  }

  /**
   * Returns the direction found by scanning the text from its start.
   */
  private static int getExitDirection(CharSequence str) {
    return new DirectionalityEstimator(str, false /* isHtml */).scanForwardDirection();
  }

  /**
   * Constructor.
   *
   * @param isRtlContext Whether the context direction is RTL or not.
   * @param flags The default option flags.
   * @param heuristic The default text direction heuristic.
   */
  BidiTextFormatter(
      boolean isRtlContext, int flags, DirectionHeuristic heuristic) {
    this.isRtlContext = isRtlContext;
    this.flags = flags;
    this.textDirectionHeuristic = heuristic;
  }

  /**
   * Estimates the directionality of a text from its strong characters and explicit embeddings.
   * Optionally skips HTML tags and entities.
   */
  private static class DirectionalityEstimator {

    /** Cached directionality of the first DIR_TYPE_CACHE_SIZE characters */
    private static final byte DIR_TYPE_CACHE[];
    // number of characters at the start of the cache array
    private static final int DIR_TYPE_CACHE_SIZE = 0x700;

    static {
      // Characters 0 to 0x6FF are read from this table. Higher characters, and code points built
      // from surrogate pairs, call Character.getDirectionality.
      DIR_TYPE_CACHE = new byte[DIR_TYPE_CACHE_SIZE];
      for (int i = 0; i < DIR_TYPE_CACHE_SIZE; i++) {
        DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
      }
    }

    private final boolean isHtml;
    private final CharSequence text;
    private final int length;
    private int pos;
    private char lastChar;

    /**
     * Constructor
     *
     * @param text The string to estimate the directionality of
     * @param isHtml Whether the string is an HTML string
     */
    DirectionalityEstimator(CharSequence text, boolean isHtml) {
      this.text = text;
      this.isHtml = isHtml;
      length = text.length();
    }

    /**
     * Scans from the start of the text.
     *
     * @return DIR_LTR, DIR_RTL or DIR_UNKNOWN.
     *
     * @see #scanBackwardDirection()
     */
    int scanForwardDirection() {
      // Returns the first strong direction at the outer level. If the first content sits inside an
      // embedding, the direction of that embedding is returned instead.
      pos = 0;
      int embeddingLevel = 0;
      // Direction of the last opened embedding, reset by a pop
      int embeddingLevelDir = DIR_UNKNOWN;
      // Embedding level of the first character that is not a strong one at the outer level
      int firstNonEmptyEmbeddingLevel = 0;
      // The loop ends at the first content inside an embedding, or returns at once for a strong
      // character at level 0.
      while (pos < length && firstNonEmptyEmbeddingLevel == 0) {
        switch (nextDirection()) {
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            if (embeddingLevel == 0) {
              return DIR_LTR;
            }
            firstNonEmptyEmbeddingLevel = embeddingLevel;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            if (embeddingLevel == 0) {
              return DIR_RTL;
            }
            firstNonEmptyEmbeddingLevel = embeddingLevel;
            break;
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            ++embeddingLevel;
            embeddingLevelDir = DIR_LTR;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            ++embeddingLevel;
            embeddingLevelDir = DIR_RTL;
            break;
          case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
            --embeddingLevel;
            embeddingLevelDir = DIR_UNKNOWN;
            break;
          case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
            break;
          default:
            // At level 0 this stores 0, so outer neutrals are skipped. Inside an embedding, any
            // such character ends the scan.
            firstNonEmptyEmbeddingLevel = embeddingLevel;
            break;
        }
      }
      // No strong character at the outer level and no content inside any embedding.
      if (firstNonEmptyEmbeddingLevel == 0) {
        return DIR_UNKNOWN;
      }
      // The last push was not popped before the content, so its direction is the answer.
      if (embeddingLevelDir != DIR_UNKNOWN) {
        return embeddingLevelDir;
      }

      // Walk back to the embedding that opened the first non-empty level
      while (pos > 0) {
        // Walks back to the push that opened firstNonEmptyEmbeddingLevel; pops passed on the way
        // raise the level. Example: for LRE RLE PDF x, the scan stops at x at level 1. Going back,
        // PDF raises the level to 2, RLE lowers it to 1, and LRE matches, giving DIR_LTR.
        switch (prevDirection()) {
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
              return DIR_LTR;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
              return DIR_RTL;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
            ++embeddingLevel;
            break;
        }
      }
      return DIR_UNKNOWN;
    }

    /**
     * Scans from the end of the text.
     *
     * @return DIR_LTR, DIR_RTL or DIR_UNKNOWN.
     *
     * @see #scanForwardDirection()
     */
    int scanBackwardDirection() {
      // Treat the end of the string as the end of the text
      pos = length;
      // Counting embedding levels allows us to know if some text is inside an RTL or LTR
      // embedding.
      int embeddingLevel = 0;
      // Embedding level of the last non-empty run found while scanning backwards
      int lastNonEmptyEmbeddingLevel = 0;
      // Scanning from the end, a push closes a level. A push that encloses the last content
      // decides the result. Example: for RLE x PDF, the PDF raises the level to 1, x records level
      // 1, and the RLE matches, giving DIR_RTL.
      while (pos > 0) {
        byte dirType = prevDirection();
        switch (dirType) {
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            if (embeddingLevel == 0) {
              return DIR_LTR;
            }
            if (lastNonEmptyEmbeddingLevel == 0) {
              lastNonEmptyEmbeddingLevel = embeddingLevel;
            }
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            if (embeddingLevel == 0) {
              return DIR_RTL;
            }
            if (lastNonEmptyEmbeddingLevel == 0) {
              lastNonEmptyEmbeddingLevel = embeddingLevel;
            }
            break;
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            if (embeddingLevel == lastNonEmptyEmbeddingLevel) {
              return DIR_LTR;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            if (embeddingLevel == lastNonEmptyEmbeddingLevel) {
              return DIR_RTL;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
            ++embeddingLevel;
            break;
          case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
            break;
          default:
            if (lastNonEmptyEmbeddingLevel == 0) {
              lastNonEmptyEmbeddingLevel = embeddingLevel;
            }
            break;
        }
      }
      return 0; // end of string
    }

    private static byte getCharDirectionality(char ch) {
      return ch < DIR_TYPE_CACHE_SIZE
              ? DIR_TYPE_CACHE[ch] : Character.getDirectionality(ch);
    }

    /**
     * Advances pos past the next character or code point and returns its directionality.
     * In HTML mode, tags and entities are skipped.
     */
    byte nextDirection() {
      lastChar = text.charAt(pos);
      // A high surrogate consumes the whole code point. A lone high surrogate at the end moves pos
      // by 1.
      if (Character.isHighSurrogate(lastChar)) {
        int codePoint = Character.codePointAt(text, pos);
        pos += Character.charCount(codePoint);
        return Character.getDirectionality(codePoint);
      }
      pos++;
      byte dirType = getCharDirectionality(lastChar);
      if (isHtml) {
        // Process tags and entities
        if (lastChar == '<') {
          dirType = skipHtmlTagForward();
        } else if (lastChar == '&') {
          dirType = skipEntityForward();
        }
      }
      return dirType;
    }

    /**
     * Moves pos back before the previous character or code point and returns its
     * directionality. In HTML mode, tags and entities are skipped.
     */
    byte prevDirection() {
      lastChar = text.charAt(pos - 1);
      // Mirror of nextDirection: a low surrogate steps back over the whole code point.
      if (Character.isLowSurrogate(lastChar)) {
        int codePoint = Character.codePointBefore(text, pos);
        pos -= Character.charCount(codePoint);
        return Character.getDirectionality(codePoint);
      }
      pos--;
      byte dirType = getCharDirectionality(lastChar);
      if (isHtml) {
        // Process tags and entities
        if (lastChar == '>') {
          dirType = skipHtmlTagBackward();
        } else if (lastChar == ';') {
          dirType = skipEntityBackward();
        }
      }
      return dirType;
    }

    /**
     * Advances pos from an HTML tag's initial '<' forwards past its matching '>' and returns
     * DIRECTIONALITY_WHITESPACE; if there is no matching '>', pos is restored and
     * DIRECTIONALITY_OTHER_NEUTRALS is returned.
     */
    private byte skipHtmlTagForward() {
      int initialPos = pos;
      while (pos < length) {
        lastChar = text.charAt(pos++);
        if (lastChar == '>') {  // Found the matching close-'>'.
          return Character.DIRECTIONALITY_WHITESPACE;
        } else if (lastChar == '"' || lastChar == '\'') {  // Skip over a quoted attribute value.
          char quote = lastChar;
          while (pos < length && (lastChar = text.charAt(pos++)) != quote) {
          }
        }
      }
      // The original '<' wasn't the start of a tag after all.
      pos = initialPos;
      lastChar = '<';
      return Character.DIRECTIONALITY_OTHER_NEUTRALS;
    }

    /**
     * Moves pos from an HTML tag's final '>' backwards to its matching '<' and returns
     * DIRECTIONALITY_WHITESPACE; otherwise pos is restored and DIRECTIONALITY_OTHER_NEUTRALS
     * is returned.
     */
    private byte skipHtmlTagBackward() {
      int initialPos = pos;
      while (pos > 0) {
        lastChar = text.charAt(--pos);
        if (lastChar == '<') {  // Found the matching open-'<'.
          return Character.DIRECTIONALITY_WHITESPACE;
        } else if (lastChar == '>') {  // The '>' wasn't the end of a tag after all!
          break;
        } else if (lastChar == '"' || lastChar == '\'') {  // Skip over a quoted attribute value.
          char quote = lastChar;
          while (pos > 0 && (lastChar = text.charAt(--pos)) != quote) {
          }
        }
      }
      // The original '>' wasn't the end of a tag after all.
      pos = initialPos;
      lastChar = '>';
      return Character.DIRECTIONALITY_OTHER_NEUTRALS;
    }

    /**
     * Advances pos from an HTML entity's initial '&' forwards past the next ';' (or to the end
     * of the text) and returns DIRECTIONALITY_WHITESPACE.
     */
    private byte skipEntityForward() {
      while (pos < length && (lastChar = text.charAt(pos++)) != ';') {
      }
      return Character.DIRECTIONALITY_WHITESPACE;
    }

    /**
     * Moves pos from an HTML entity's final ';' backwards to its matching '&' and returns
     * DIRECTIONALITY_WHITESPACE; otherwise pos is restored and DIRECTIONALITY_OTHER_NEUTRALS
     * is returned.
     */
    private byte skipEntityBackward() {
      int initialPos = pos;
      while (pos > 0) {
        lastChar = text.charAt(--pos);
        if (lastChar == '&') {
          return Character.DIRECTIONALITY_WHITESPACE;
        }
        if (lastChar == ';') {
          break;
        }
      }
      // The original ';' wasn't the end of an entity after all.
      pos = initialPos;
      lastChar = ';';
      return Character.DIRECTIONALITY_OTHER_NEUTRALS;
    }
  }
}
