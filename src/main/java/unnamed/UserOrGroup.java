/*
 * Holds the id, display name, photo and flags of a user or group. It is built from JSON, from a
 * UserProfile, or as a "DELETED" placeholder, and can convert back to a UserProfile. Names from
 * the local rename stores take priority over the API names.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.UserProfile;

public class UserOrGroup {
    public int id;
    public String name;
    public String photoUrl;
    public boolean verified = false;
    public boolean deleted = false;
    public boolean open = true;
    private boolean group = false;

    public UserOrGroup()
    {
        id = -1;
        name = "DELETED";
        deleted = true;
    }

    public UserOrGroup(JSONObject j) throws JSONException {
        id = j.getInt("id");
        // A "name" key marks a group; users carry first_name and last_name instead.
        if(j.has("name")) {
            group = true;
            String renamed = GroupRenameStore.getGroupName(id);
            if (renamed != null)
                name = renamed;
            else
                name = j.getString("name");
        }
        else{
            NamePair namePair = ProfileRenameStore.getProfileName(id);
            if(namePair != null)
                name = namePair.first+" "+namePair.second;
            else
                name = j.getString("first_name")+" "+j.getString("last_name");
        }
        // Takes photo_200, else photo_100, else photo_50, else "".
        photoUrl = j.optString("photo_200",
                j.optString("photo_100",
                j.optString("photo_50")));
        verified = j.optInt("verified")==1;
        // For users is_closed is read as a boolean; for groups it is read as a number, and any
        // non-zero value means closed.
        open = !(j.has("first_name")?j.optBoolean("is_closed"):j.optInt("is_closed")!=0);
    }

    public UserOrGroup(UserProfile o)
    {
        id = o.id;
        name = o.isGroup ? o.name : (o.firstName+" "+o.lastName);
        photoUrl = o.photo200;
        verified = o.verified;
        open = !o.isClosed;
        deleted=o.isGroup;
        group=o.isGroup;
    }

    public UserProfile toProfile(){
        UserProfile p = new UserProfile();
        p.isGroup=group;
        p.name=name;
        if(!p.isGroup){
            // The name is split on spaces and only the first two parts are kept: "A B C" gives
            // first name "A" and last name "B".
            String[] nameParts=p.name.split(" ");
            p.firstName=nameParts[0];
            if(nameParts.length>1)
                p.lastName=nameParts[1];
            else
                p.lastName="";
        }
        p.verified=verified;
        p.photo200=p.photo100=p.photo50=photoUrl;
        p.id=id;
        return p;
    }
}
