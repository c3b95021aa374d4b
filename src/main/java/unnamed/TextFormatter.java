/*
 * Turns post markup into styled, clickable text in a SpannableStringBuilder. format picks passes
 * by flag bits and runs them in a fixed order: mentions, internal links, generic links, then bold.
 * Each pass matches against a snapshot of the text taken at its start, sets a span over the
 * visible label, deletes the surrounding markup, and keeps a running offset so the snapshot's
 * positions still point at the right characters after earlier deletions. formatText applies only
 * mentions; formatAll applies mentions, links and bold.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.MainActivity;

public class TextFormatter {
    /**
     * Bit flags combined with |; FORMAT_NIGHT picks the night link color instead of adding a pass.
     */
    private static final int FORMAT_MENTIONS = 0x01;
    private static final int FORMAT_BOLD = 0x02;
    private static final int FORMAT_LINKS = 0x04;
    private static final int FORMAT_NIGHT = 0x08;
    private static final int FORMAT_ALL = FORMAT_MENTIONS | FORMAT_BOLD | FORMAT_LINKS;

    /**
     * Matches [id123|Name] or [club123|Name], capturing the target and the label.
     */
    private static final Pattern MENTION_PATTERN = Pattern.compile("\\[((?:club|id)\\d{1,30})\\|(.+?)]");
    /**
     * Matches [club1:bp-2|Label]; the colon keeps these out of MENTION_PATTERN.
     */
    private static final Pattern VK_LINK_PATTERN = Pattern.compile("\\[((?:club|id)\\d{1,30}):(bp-\\d{1,30})\\|(.+?)]");
    private static final Pattern BOLD_PATTERN = Pattern.compile("'''(.+?)'''");
    /**
     * The target may hold no brackets or pipes, so [id1|Name] also matches here; mentions run
     * first, so such markup is already gone by then.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[([^\\[\\]|]+)\\|(.+?)]");

    public static SpannableStringBuilder format(String sourceText, int flags) {
        SpannableStringBuilder sb = new SpannableStringBuilder(sourceText);
        boolean isNight = (flags & FORMAT_NIGHT) == FORMAT_NIGHT;
        if ((flags & FORMAT_MENTIONS) == FORMAT_MENTIONS)
            applyMentions(sb, isNight);
        // Runs only when every bit of 0x16 is set in flags; FORMAT_ALL is 0x07 and lacks the 0x10
        // bit, so formatAll never applies this pass. It must precede applyLinks, whose pattern
        // would also match the [club1:bp-2|Label] form.
        if ((flags & 0x16) == 0x16)
            applyVkLinks(sb, isNight);
        if ((flags & FORMAT_LINKS) == FORMAT_LINKS)
            applyLinks(sb, isNight);
        // Bold runs last, after link markup has been removed.
        if ((flags & FORMAT_BOLD) == FORMAT_BOLD)
            applyBold(sb);
        return sb;
    }

    public static Spanned formatText(String sourceText) {
        return format(sourceText, FORMAT_MENTIONS);
    }

    public static Spanned formatAll(String sourceText) {
        return format(sourceText, FORMAT_ALL);
    }

    private static void applyVkLinks(SpannableStringBuilder sb, final boolean isNight) {
        Matcher m = VK_LINK_PATTERN.matcher(sb.toString());
        // Total characters removed so far, a negative shift added to every match position.
        int i = 0;
        while (m.find()) {
            // Only the club or id part becomes the address; the bp part is not used in the URL.
            final String url = "https://vk.com/" + m.group(1);
            // The span is set before any markup is deleted; as EXCLUSIVE_EXCLUSIVE it covers only
            // the label, so deletions on either side move it with the label.
            sb.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint paint) {
                    // Color comes from a theme attribute chosen by isNight; underlining is turned
                    // off.
                    paint.setColor(ColorUtils2.resolveAttrColor(isNight ? 2130968968 : 2130968967));
                    paint.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }, m.start(3) + i, m.end(3) + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Removes from "[" through the "|" that follows group 2.
            sb.replace(m.start() + i, m.end(2) + i + 1, ""); //[club...:bp-...|
            // For "[club1:bp-2|Hi]" at 0, group 2 ends at 11, so 12 characters go and i becomes
            // -12; the closing bracket at 14 is then removed at 2, leaving "Hi", and i ends at
            // -13.
            i -= m.end(2) + 1 - m.start();
            sb.replace(m.end() - 1 + i, m.end() + i, ""); // closing ]
            i--;
        }
    }

    private static void applyMentions(SpannableStringBuilder sb, final boolean isNight) {
        Matcher m = MENTION_PATTERN.matcher(sb.toString());
        int i = 0;
        while (m.find()) {
            final String url = "https://vk.com/" + m.group(1);
            sb.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(ColorUtils2.resolveAttrColor(isNight ? 2130968968 : 2130968967));
                    paint.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    Context c = widget.getContext();
                    if (c == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Inside MainActivity the link goes to handleViewIntent so it opens in the
                    // app; other contexts start an ACTION_VIEW activity.
                    if (c instanceof MainActivity) {
                        ((MainActivity) c).handleViewIntent(intent);
                    } else c.startActivity(intent);
                }
            }, m.start(2) + i, m.end(2) + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.replace(m.start() + i, m.end(1) + i + 1, ""); //[club...|
            // For "[id5|Bob]", group 1 ends at 4, so "[id5|" (5 characters) goes and i becomes -5;
            // the bracket at 8 is then removed at 3, and the span set on 5..8 ends up on 0..3.
            i -= m.end(1) + 1 - m.start();
            sb.replace(m.end() - 1 + i, m.end() + i, ""); // closing ]
            i--;
        }
    }

    private static void applyBold(SpannableStringBuilder sb) {
        Matcher m = BOLD_PATTERN.matcher(sb.toString());
        int i = 0;
        while (m.find()) {
            sb.setSpan(new StyleSpan(Typeface.BOLD), m.start(1) + i, m.end(1) + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // For "'''hi'''" at 0 the opening quotes go first and i becomes -3; the closing
            // quotes, originally at 5..8, are then removed at 2..5, leaving "hi" with i at -6.
            sb.replace(m.start() + i, m.start() + i + 3, "");
            i -= 3;
            sb.replace(m.end() + i - 3, m.end() + i, "");
            i -= 3;
        }
    }

    private static void applyLinks(SpannableStringBuilder sb, final boolean isNight) {
        Matcher m = LINK_PATTERN.matcher(sb.toString());
        int i = 0;
        while (m.find()) {
            final String target = m.group(1);
            sb.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(ColorUtils2.resolveAttrColor(isNight ? 2130968968 : 2130968967));
                    paint.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    // Targets not starting with "http" show a short toast and open nothing.
                    if (!target.startsWith("http")) {
                        Toast.makeText(widget.getContext(), 2131886355, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri uri = Uri.parse(target);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(uri);
                    Context c = widget.getContext();
                    if (c == null) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (target.startsWith("https://vk.com") && c instanceof MainActivity) {
                        ((MainActivity) c).handleViewIntent(intent);
                    } else c.startActivity(intent);
                }
            }, m.start(2) + i, m.end(2) + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.replace(m.start() + i, m.end(1) + i + 1, ""); //[url|
            // i shrinks by the length of "[" plus target plus "|".
            i -= m.end(1) + 1 - m.start();
            sb.replace(m.end() - 1 + i, m.end() + i, ""); // closing ]
            i--;
        }
    }
}
