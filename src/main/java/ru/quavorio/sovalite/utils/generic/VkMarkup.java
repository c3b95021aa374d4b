/*
 * Turns marked-up message text into styled, tappable text: [idN|name] and [clubN|name] become
 * links to the matching vk.com page, [target|label] becomes a link that opens only targets
 * starting with http, and '''text''' becomes bold, with all markers removed. parseMarkup runs the
 * passes chosen by bit flags, in a fixed order, on one SpannableStringBuilder. Each pass matches
 * against a copy of the text taken at its start, and a running offset maps those indices onto the
 * builder as it shrinks.
 */
package ru.quavorio.sovalite.utils.generic;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.themes.ThemeEngine;

public class VkMarkup
{
    private static final String TAG = "SovaMarkupParser";

    /**
     * These are bit values meant to be combined with |, and parseMarkup tests each bit on its own.
     * So 7 runs all three passes, and adding 8 only switches the link colour to the
     * outgoing-message attribute.
     */
    public static final int FLAG_PARSE_TAGS = 1;
    public static final int FLAG_PARSE_BOLD = 2;
    public static final int FLAG_PARSE_HYPERLINKS = 4;
    public static final int FLAG_USE_OUTPUT_COLOR = 8;

    /**
     * Group 1 is club or id plus 1 to 30 digits and is reused as the page path. Group 2 is the
     * shortest label up to the first ]. For example, [id12|Ann] gives id12 and Ann.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\[((?:club|id)\\d{1,30})\\|(.+?)]");
    private static final Pattern BOLD_PATTERN = Pattern.compile("'''(.+?)'''");
    /**
     * The first part may be anything without [, ] or |, so mentions match this pattern too.
     */
    private static final Pattern HYPERLINK_PATTERN = Pattern.compile("\\[([^\\[\\]|]+)\\|(.+?)]");

    public static Spanned parseMarkup(String text, int flags)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        boolean isOut = (flags & FLAG_USE_OUTPUT_COLOR) == FLAG_USE_OUTPUT_COLOR;
        // Tags run before hyperlinks because HYPERLINK_PATTERN would also match a mention. Once a
        // mention's brackets are gone, it keeps the vk.com link instead of getting the http-only
        // one.
        if ((flags & FLAG_PARSE_TAGS) == FLAG_PARSE_TAGS)
            parseTags(builder, isOut);
        if ((flags & FLAG_PARSE_HYPERLINKS) == FLAG_PARSE_HYPERLINKS)
            parseHyperlinks(builder, isOut);
        if ((flags & FLAG_PARSE_BOLD) == FLAG_PARSE_BOLD)
            parseBold(builder);
        return builder;
    }

    public static Spanned parseCommonMarkup(String text)
    {
        return parseMarkup(text, FLAG_PARSE_TAGS);
    }

    public static Spanned parseNotificationsMarkup(String text)
    {
        return parseMarkup(text, FLAG_PARSE_TAGS | FLAG_PARSE_HYPERLINKS | FLAG_PARSE_BOLD);
    }

    private static void parseTags(SpannableStringBuilder builder, boolean isOut)
    {
        // Indices from this matcher refer to the text before this pass edits anything. textOffset
        // is minus the number of characters removed so far.
        Matcher sequenceMatcher = TAG_PATTERN.matcher(builder.toString());
        int textOffset = 0;

        while (sequenceMatcher.find())
        {
            String link = "https://vk.com/" + sequenceMatcher.group(1);
            ClickableSpan span = new ClickableSpan()
            {
                @Override
                public void updateDrawState(@NotNull TextPaint ds)
                {
                    // The colour is looked up from the theme each time the span is drawn, using
                    // the outgoing attribute when isOut is set.
                    ds.setColor(ThemeEngine.getColor(isOut ? R.attr.imSelectionColorOut : R.attr.imSelectionColor));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget)
                {
                    widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            };

            // Set the span
            builder.setSpan(span, sequenceMatcher.start(2) + textOffset, sequenceMatcher.end(2) + textOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Remove [id|
            builder.replace(sequenceMatcher.start() + textOffset, sequenceMatcher.end(1) + textOffset + 1, "");
            // Calculate offset
            int offset = 1 + sequenceMatcher.end(1) - sequenceMatcher.start();
            // Traced on [id12|Ann] at index 0: end(1) is 5, so the removed opening [id12| is 1 + 5
            // - 0 = 6 characters long. The span set on Ann at 6..9 shifts with the text to 0..3.
            textOffset -= offset;

            // Remove ]
            builder.replace(sequenceMatcher.end() - 1 + textOffset, sequenceMatcher.end() + textOffset, ""); // Closing tag replacement
            // Together the two removals subtract the match length minus the label length, 10 - 3 =
            // 7 in that trace, which keeps later matches aligned.
            textOffset -= 1;
        }
    }

    private static void parseBold(SpannableStringBuilder builder)
    {
        Matcher sequenceMatcher = BOLD_PATTERN.matcher(builder.toString());

        int textOffset = 0;
        while (sequenceMatcher.find())
        {
            // The span is set on the inner text first and moves with it as the quotes are cut. For
            // '''hi''' the span is 3..5; removing 0..3 shifts it to 0..2, and the closing quotes
            // are then cut from 2..5.
            builder.setSpan(new StyleSpan(Typeface.BOLD), sequenceMatcher.start(1) + textOffset, sequenceMatcher.end(1) + textOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.replace(sequenceMatcher.start() + textOffset, sequenceMatcher.start() + textOffset + 3, "");
            textOffset -= 3;

            builder.replace(sequenceMatcher.end() + textOffset - 3, sequenceMatcher.end() + textOffset, "");
            textOffset -= 3;
        }
    }

    private static void parseHyperlinks(SpannableStringBuilder builder, boolean isOut)
    {
        Matcher sequenceMatcher = HYPERLINK_PATTERN.matcher(builder.toString());

        int textOffset = 0;
        while (sequenceMatcher.find())
        {
            // The target is checked only on click, so every match gets a span and loses its
            // markers even when its target will not open.
            final String hyperlinkLink = sequenceMatcher.group(1);
            ClickableSpan span = new ClickableSpan()
            {
                @Override
                public void updateDrawState(@NotNull TextPaint ds)
                {
                    ds.setColor(ThemeEngine.getColor(isOut ? R.attr.imSelectionColorOut : R.attr.imSelectionColor));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget)
                {
                    if (!hyperlinkLink.startsWith("http")) // Forbid non-http links
                        Toast.makeText(widget.getContext(), R.string.empty_parse_link, Toast.LENGTH_SHORT).show();
                    else
                    {
                        Uri parsedUri = Uri.parse(hyperlinkLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(parsedUri);
                        widget.getContext().startActivity(intent);
                    }
                }
            };

            // Set the span
            builder.setSpan(span, sequenceMatcher.start(2) + textOffset, sequenceMatcher.end(2) + textOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Remove [link|
            builder.replace(sequenceMatcher.start() + textOffset, sequenceMatcher.end(1) + textOffset + 1, "");
            // Calculate offset
            int offset = 1 + sequenceMatcher.end(1) - sequenceMatcher.start();
            textOffset -= offset;

            // Remove ]
            builder.replace(sequenceMatcher.end() - 1 + textOffset, sequenceMatcher.end() + textOffset, ""); // Closing tag replacement
            textOffset -= 1;
        }
    }
}
