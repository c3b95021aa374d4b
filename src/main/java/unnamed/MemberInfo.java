/*
 * Reads one member entry from JSON. Every field uses an opt getter, so a missing key gives 0 or
 * false instead of throwing.
 */
package unnamed;

import org.json.JSONObject;

public class MemberInfo {
    public int memberId;
    public int invitedBy;
    public long joinDate;
    public boolean isAdmin;
    public boolean canKick;
    public boolean isOwner;

    public MemberInfo(JSONObject obj) {
        memberId = obj.optInt("member_id");
        invitedBy = obj.optInt("invited_by");
        // Read as a long, unlike the int ids above.
        joinDate = obj.optLong("join_date");
        isAdmin = obj.optBoolean("is_admin");
        canKick = obj.optBoolean("can_kick");
        isOwner = obj.optBoolean("is_owner");
    }
}
