package unnamed;

import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * One signed-in account, as AccountManager keeps it in accounts.db. extra is a JSON object
 * string (dnr/dnt lists, pinned).
 */
public class AccountInfo {
    public int id;
    public String name = "", avatar = "", token = "", extra = "{}";
    public long lastLogin;
    public boolean isActive;
    public long ts, pts;
    public int accIndex;
    /**
     * The desktop site's session; kept in memory only.
     */
    public SessionLoader.Credentials credentials;
    public String guidSeed;

    public UserProfile getProfile() {
        UserProfile profile = new UserProfile();
        profile.id = id;
        int space = name.indexOf(' ');
        profile.firstName = space < 0 ? name : name.substring(0, space);
        profile.lastName = space < 0 ? "" : name.substring(space + 1);
        profile.photo50 = profile.photo100 = profile.photo200 = avatar;
        return profile;
    }
}
