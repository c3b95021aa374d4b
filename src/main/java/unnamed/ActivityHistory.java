/*
 * Fetches the account activity history box through the settings endpoint and scrapes it into
 * HistoryEntry objects. The markup arrives inside an escaped string, so the patterns match
 * backslash-escaped quotes and slashes. parseHistory advances five matchers in lockstep, building
 * one entry per main-info match. needsHash makes SettingsRequest attach the settings hash before
 * sending.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityHistory extends SettingsRequest {
    /**
     * The doubled escapes match a literal backslash before each quote, as in
     * class=\"settings_history_main_info\".
     */
    private static final Pattern mainInfoPattern = Pattern.compile("<div class=\\\\\"settings_history_main_info\\\\\">(.*?)<span");
    /**
     * IP text sits inside HTML-escaped markup; skips the label up to ": " and stops at the next
     * &lt;.
     */
    private static final Pattern ipPattern = Pattern.compile("&gt;IP\\D*\\d*:\\s(.*?)&lt;");
    private static final Pattern addInfoPattern = Pattern.compile("<div class=\\\\\"settings_history_add_info\\\\\">(.*?)<span");
    /**
     * The tail matches the escaped closing tag <\/span>, a backslash followed by a slash.
     */
    private static final Pattern separatedPattern = Pattern.compile("<span class=\\\\\"settings_history_separated\\\\\">(.*?)<\\\\\\/span>");
    /**
     * Anchors on the "});\">" that ends an inline handler, so the capture is the action label text
     * that follows it.
     */
    private static final Pattern actionPattern = Pattern.compile("\\}\\);\\\\\">(.*?)<\\\\\\/span>");

    @Override
    public Object parseResponse(Object response) {
        return parseHistory(response);
    }

    public ActivityHistory() {
        super("a_activity_history_box");
    }

    public List<HistoryEntry> parseHistory(Object response) {
        String html = (String) response;
        Matcher mainInfoMatcher = mainInfoPattern.matcher(html);
        Matcher ipMatcher = ipPattern.matcher(html);
        Matcher addInfoMatcher = addInfoPattern.matcher(html);
        Matcher separatedMatcher = separatedPattern.matcher(html);
        Matcher actionMatcher = actionPattern.matcher(html);
        List<HistoryEntry> entries = new ArrayList<>();
        // Each main-info match pulls exactly one further match from every other pattern, so every
        // entry must carry all five blocks in page order. If a secondary pattern runs out first,
        // its group call throws IllegalStateException.
        while (mainInfoMatcher.find()) {
            ipMatcher.find();
            addInfoMatcher.find();
            separatedMatcher.find();
            actionMatcher.find();
            HistoryEntry entry = new HistoryEntry();
            entry.mainInfo = mainInfoMatcher.group(1);
            entry.ip = ipMatcher.group(1);
            entry.addInfo = addInfoMatcher.group(1);
            entry.separated = separatedMatcher.group(1);
            entry.action = actionMatcher.group(1);
            entries.add(entry);
        }
        ((ArrayList) entries).trimToSize();
        return entries;
    }

    @Override
    protected boolean needsHash() {
        return true;
    }

    /**
     * Holds the raw captured text; nothing is HTML-unescaped here.
     */
    public static class HistoryEntry {
        public String mainInfo, ip, addInfo, separated, action;
    }
}
