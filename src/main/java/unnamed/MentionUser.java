package unnamed;

/**
 * A user or community as a share or mention target: owner id, display name, screen name and
 * photo.
 */
public class MentionUser {
    public final int id;
    public final String name;
    public final String screenName;
    public final String photo;
    public String lastName;

    public MentionUser(int id, String name, String screenName, String photo) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.photo = photo;
    }

    public MentionUser withLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }
}
