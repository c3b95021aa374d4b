/*
 * Turns VK-style markup into a Spanned for display: mention tags become clickable vk.com links,
 * "[target|label]" becomes a clickable link, and text wrapped in triple apostrophes becomes bold.
 * parseMarkup copies the text into one SpannableStringBuilder and runs the selected passes on it
 * in a fixed order. Each pass matches against a snapshot of the builder, attaches a span over the
 * label, deletes the surrounding markup, and tracks the deleted length in a running offset.
 */
package ru.quavorio.sovalite.utils;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VkMarkup {
    /**
     * Bit masks combined with "|"; parseMarkup tests each bit separately, so flags of 0 return the
     * text with no spans.
     */
    public static final int FLAG_PARSE_TAGS = 1;
    public static final int FLAG_PARSE_BOLD = 1 << 1;
    public static final int FLAG_PARSE_HYPERLINKS = 1 << 2;
    private static final String TAG = "SovaMarkupParser";
    /**
     * Group 1 is "club" or "id" plus 1 to 30 digits; group 2 is the shortest label up to the first
     * "]".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\[((?:club|id)\\d{1,30})\\|(.+?)]");
    private static final Pattern BOLD_PATTERN = Pattern.compile("'''(.+?)'''");
    /**
     * Group 1 may contain no brackets or pipe, so it cannot span two bracketed pieces.
     */
    private static final Pattern HYPERLINK_PATTERN = Pattern.compile("\\[([^\\[\\]|]+)\\|(.+?)]");

    /**
     * Parses special markup in VK text formatting.
     *
     * @param markup text that may contain certain markup
     * @param flags  parsing flags
     * @return spannable string
     */
    public static Spanned parseMarkup(String markup, int flags) {
        SpannableStringBuilder builder = new SpannableStringBuilder(markup);
        if ((flags & FLAG_PARSE_TAGS) == FLAG_PARSE_TAGS) parseTags(builder);
        // Tags must run first: HYPERLINK_PATTERN also matches "[id5|Bob]" and would take "id5" as
        // the link target, but stripped tags are no longer there to match.
        if ((flags & FLAG_PARSE_HYPERLINKS) == FLAG_PARSE_HYPERLINKS) parseHyperlinks(builder);
        if ((flags & FLAG_PARSE_BOLD) == FLAG_PARSE_BOLD) parseBold(builder);
        return builder;
    }

    public static Spanned parseCommonMarkup(String markup) {
        return parseMarkup(markup, FLAG_PARSE_TAGS);
    }

    public static Spanned parseNotificationsMarkup(String markup) {
        return parseMarkup(markup, FLAG_PARSE_TAGS | FLAG_PARSE_BOLD | FLAG_PARSE_HYPERLINKS);
    }

    // Matching runs on a snapshot of the text; shift maps its positions onto the edited builder.
    private static void parseTags(SpannableStringBuilder builder) {
        long start = System.currentTimeMillis();
        Matcher tagCandidate = TAG_PATTERN.matcher(builder.toString());
        int shift = 0;
        while (tagCandidate.find()) {
            // Captured per match, so each span opens its own profile or club page.
            final String hyperlinkLink = "https://vk.com/" + tagCandidate.group(1);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hyperlinkLink)));
                }
            }, tagCandidate.start(2) + shift, tagCandidate.end(2) + shift, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Example "Hi [id5|Bob]!": start 3, end(1) 7, end 12; the span goes on 8..11, this
            // deletes 3..8 ("[id5|"), shift becomes -5, then 6..7 ("]") is deleted, giving "Hi
            // Bob!" with the span moved to 3..6.
            builder.replace(tagCandidate.start() + shift, tagCandidate.end(1) + shift + 1, "");
            shift -= tagCandidate.end(1) + 1 - tagCandidate.start();
            builder.replace(tagCandidate.end() - 1 + shift, tagCandidate.end() + shift, "");
            shift -= 1;
        }
        Logger.d(TAG, String.format("Parsed tags markup in %d ms.", System.currentTimeMillis() - start));
    }

    private static void parseBold(SpannableStringBuilder builder) {
        long start = System.currentTimeMillis();
        Matcher boldCandidate = BOLD_PATTERN.matcher(builder.toString());
        int shift = 0;
        while (boldCandidate.find()) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), boldCandidate.start(1) + shift,
                    boldCandidate.end(1) + shift, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The markers are always three characters, so the opening "'''" is start..start+3 and
            // the closing one is the last three characters of the match, after the shift of -3.
            builder.replace(boldCandidate.start() + shift, boldCandidate.start() + shift + 3, "");
            shift -= 3;
            builder.replace(boldCandidate.end() + shift - 3, boldCandidate.end() + shift, "");
            shift -= 3;
        }
        Logger.d(TAG, String.format("Parsed bold markup in %d ms.", System.currentTimeMillis() - start));
    }

    private static void parseHyperlinks(SpannableStringBuilder builder) {
        long start = System.currentTimeMillis();
        Matcher linkCandidate = HYPERLINK_PATTERN.matcher(builder.toString());
        int shift = 0;
        while (linkCandidate.find()) {
            // The target text is parsed as a URI unchanged; the activity it opens depends on what
            // the device resolves for that data.
            final String hyperlinkLink = linkCandidate.group(1);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(hyperlinkLink));
                    widget.getContext().startActivity(intent);
                }
            }, linkCandidate.start(2) + shift, linkCandidate.end(2) + shift, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.replace(linkCandidate.start() + shift, linkCandidate.end(1) + shift + 1, "");
            shift -= linkCandidate.end(1) + 1 - linkCandidate.start();
            builder.replace(linkCandidate.end() - 1 + shift, linkCandidate.end() + shift, "");
            shift -= 1;
        }
        Logger.d(TAG, String.format("Parsed hyperlinks markup in %d ms.", System.currentTimeMillis() - start));
    }
}
