/*
 * Models a user or community profile that can be filled from a server JSON object, from a database
 * ContentValues row or from an Android Parcel, and written back to the latter two. The JSON
 * constructor fills fields from its keys, applies locally stored name overrides, and derives
 * isGroup, onlineType, isFriend, canSeeAllPhotos and fullName from other fields. The Parcel
 * constructor and writeToParcel must handle the fields in exactly the same order. readValues and
 * writeValues share a smaller set of column keys that must match each other. Nested classes hold
 * cities, countries, contacts, links, counters, app buttons and online status parsed from
 * sub-objects of the same JSON.
 */
package ru.quavorio.sovalite.core.api;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.view.OnlineView;

import unnamed.ContentValuesReader;
import unnamed.GroupRenameStore;
import unnamed.MentionUser;
import unnamed.NamePair;
import unnamed.PagedList;
import unnamed.ProfileRenameStore;
import unnamed.UserDates;
import unnamed.UserOrGroup;

/**
 * An object that represents a user or a community in SV Lite
 */
public class UserProfile implements Parcelable {

	/**
	 * getOwnerId returns this negated for communities, and readValues stores its absolute value,
	 * so either sign may reach here depending on the source.
	 */
	public int id;
	/**
	 * The "DELETED" default lasts only until a constructor fills it; the JSON constructor uses
	 * optString, so a missing key yields an empty string instead.
	 */
	public String firstName = "DELETED";
	public String lastName = "";
	/**
	 * Read from last_seen.time in JSON, but readValues reads it with ContentValuesReader.getInt
	 * under the key "last_seen", which writeValues never puts.
	 */
	public long lastSeenTime;
	public int lastSeenPlatform;
	public boolean isFemale;
	public boolean blacklistedByMe;
	public boolean blacklisted;
	/**
	 * Friend status
	 */
	public int friendStatus;
	/**
	 * Url segment to user's screen
	 */
	public String screenName;
	/**
	 * First url to user's small photo (50x50)
	 */
	public String photo50;
	/**
	 * Second url to user's small photo (100x100)
	 */
	public String photo100;
	/**
	 * Third url to user's small photo (200x200)
	 */
	public String photo200;
	/**
	 * Fourth url to user's small photo (400x400)
	 */
	public String photo400;
	/**
	 * Parameter shows if user is verified
	 */
	public boolean verified;
	/**
	 * Taken with optBoolean from JSON; readValues changes it only when the "can_call" column is
	 * present.
	 */
	public boolean canCall;
	/**
	 * Group's name
	 */
	public String name = "DELETED";
	/**
	 * User's online type
	 * 0 - offline
	 * 1 - mobile
	 * 7 - online
	 * otherwise derived from the online app
	 */
	public int onlineType;
	/**
	 * String shows why user had been deactivated
	 */
	public String deactivated;
	/**
	 * Profile type (page, group or event for communities)
	 */
	public String type;
	/**
	 * True if the profile is a community (page, group or event)
	 */
	public boolean isGroup = false;
	/**
	 * Stays true unless has_photo is present and not 1, since the JSON constructor defaults that
	 * key to 1.
	 */
	public boolean hasPhoto = true;
	/**
	 * User's status text
	 */
	public String status;
	/**
	 * Group's description
	 */
	public String description;
	/**
	 * Parameter shows if community is closed or not
	 */
	public boolean isClosed = false;
	/**
	 * Parameter shows if community in favorites or not
	 */
	public boolean isFavorite;
	/**
	 * Parameter shows if I can access closed group or not
	 */
	public boolean canAccessClosed = true;
	/**
	 * Parameter shows if I can write private message to community or not
	 */
	public boolean canWritePrivateMessage = false;
	/**
	 * Parameter shows if I am member of community or not
	 */
	public boolean isMember = false;
	/**
	 * Parameter shows if I am admin of community or not
	 */
	public boolean isAdmin = false;
	/**
	 * I can send friend request to the user
	 */
	public boolean canSendFriendRequest;
	/**
	 * The user is my friend (is_friend, or friend status 3)
	 */
	public boolean isFriend;
	/**
	 * The user's photos can be listed, not only the avatar
	 */
	public boolean canSeeAllPhotos;
	/**
	 * Admin level
	 */
	public int adminLevel;
	/**
	 * User's counters
	 */
	public ArrayList<Counter> counters = new ArrayList<>();
	/**
	 * User's widget buttons
	 */
	public ArrayList<AppButton> appButtons = new ArrayList<>();
	/**
	 * Contact profiles of a group, by profile id
	 */
	public SparseArray<UserProfile> contactProfiles = new SparseArray<>();
	/**
	 * Group's members count
	 */
	public int membersCount;
	/**
	 * Declined name forms (accusative, instrumental, dative)
	 */
	public String firstNameAcc;
	/**
	 * @see #firstNameAcc
	 */
	public String lastNameAcc;
	/**
	 * @see #firstNameAcc
	 */
	public String firstNameIns;
	/**
	 * @see #firstNameAcc
	 */
	public String lastNameIns;
	/**
	 * @see #firstNameAcc
	 */
	public String firstNameDat;

	/**
	 * Replaced by a PagedList built from the "city" object when that key is present; the "country"
	 * key does the same for countries below.
	 */
	public ArrayList<City> cities = new ArrayList<>();
	public ArrayList<Country> countries = new ArrayList<>();
	/**
	 * Profile's contacts
	 */
	public ArrayList<Contact> contacts = new ArrayList<>();
	/**
	 * User's links
	 */
	public ArrayList<ProfileLink> links = new ArrayList<>();
	public String mobilePhone;
	public String homePhone;
	public String birthDate;
	public String homeTown;
	/**
	 * User's languages
	 */
	public ArrayList<String> languages = new ArrayList<>();
	/**
	 * Starts empty and is overwritten only when a "personal" object is present; religion works the
	 * same way.
	 */
	public String inspiredBy = "";
	public String religion = "";
	public int peopleMain;
	public int lifeMain;
	/**
	 * Smoking status
	 */
	public int smoking;
	/**
	 * Alcohol status
	 */
	public int alcohol;
	/**
	 * Politics
	 */
	public int political;
	/**
	 * Subscription flag from the API ("is_subscribed")
	 */
	public boolean isSubscribed = false;
	/**
	 * None of the shown parsers sets this; it is only carried through the parcel.
	 */
	public long updatedAt;
	public Photo cropPhoto;
	public UserDates.Dates avatar;
	/**
	 * Relationship status
	 */
	public int relation;
	/**
	 * Built by a recursive call to the JSON constructor, so it may itself carry a partner and
	 * contact profiles.
	 */
	public UserProfile relationPartner;
	/**
	 * Stays null when online_status is absent; it is not written to the parcel, so an unparceled
	 * copy has it null.
	 */
	public OnlineStatus onlineStatus;

	/**
	 * User's full name in format firstName + " " + lastName; set only for users
	 */
	public String fullName;

	/**
	 * Short form of the name: communities return name, users return the first name plus the first
	 * letter of the last name.
	 */
	public String getDisplayName() {
		if (isGroup)
			return name;
		else {
			// A user with only a first name, e.g. "Anna" and "", gets "Anna" with no trailing
			// space or initial.
			if (lastName.isEmpty() && !firstName.isEmpty())
				return firstName;
			// An empty first name gives "DELETED" even when the last name is set, which also keeps
			// charAt(0) below from running on an empty last name in the both-empty case.
			if (firstName.isEmpty())
				return "DELETED";
			// "Ivan" and "Petrov" gives "Ivan P".
			return firstName + " " + lastName.charAt(0);
		}
	}

	public MentionUser toShareItem() {
		// Uses getOwnerId, so a community's item carries a negative id, and getFullName, so it
		// carries the community's name.
		return new MentionUser(getOwnerId(), getFullName(), screenName, photo200).withLastName(lastName);
	}

	public UserOrGroup getPresenter() {
		return new UserOrGroup(this);
	}

	public UserProfile() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; adding, removing or reordering one field on
	 * either side shifts every later read.
	 */
	protected UserProfile(Parcel in) {
		id = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		lastSeenTime = in.readLong();
		lastSeenPlatform = in.readInt();
		isFemale = in.readByte() != 0;
		blacklistedByMe = in.readByte() != 0;
		blacklisted = in.readByte() != 0;
		friendStatus = in.readInt();
		screenName = in.readString();
		photo50 = in.readString();
		photo100 = in.readString();
		photo200 = in.readString();
		photo400 = in.readString();
		verified = in.readByte() != 0;
		canCall = in.readByte() != 0;
		name = in.readString();
		onlineType = in.readInt();
		deactivated = in.readString();
		type = in.readString();
		isGroup = in.readByte() != 0;
		hasPhoto = in.readByte() != 0;
		status = in.readString();
		description = in.readString();
		isClosed = in.readByte() != 0;
		isFavorite = in.readByte() != 0;
		canAccessClosed = in.readByte() != 0;
		canWritePrivateMessage = in.readByte() != 0;
		isMember = in.readByte() != 0;
		isAdmin = in.readByte() != 0;
		canSendFriendRequest = in.readByte() != 0;
		adminLevel = in.readInt();
		membersCount = in.readInt();
		updatedAt = in.readLong();
		firstNameAcc = in.readString();
		lastNameAcc = in.readString();
		firstNameIns = in.readString();
		lastNameIns = in.readString();
		firstNameDat = in.readString();
		cropPhoto = in.readParcelable(Photo.class.getClassLoader());
		cities = in.createTypedArrayList(City.CREATOR);
		countries = in.createTypedArrayList(Country.CREATOR);
		contacts = in.createTypedArrayList(Contact.CREATOR);
		links = in.createTypedArrayList(ProfileLink.CREATOR);
		// Matches the size-then-pairs loop in writeToParcel; each value is a UserProfile read back
		// through this same constructor.
		contactProfiles = in.readSparseArray(UserProfile.class.getClassLoader());
		mobilePhone = in.readString();
		homePhone = in.readString();
		birthDate = in.readString();
		homeTown = in.readString();
		// Fills the list already created by the field initializer instead of replacing it.
		in.readStringList(languages);
		inspiredBy = in.readString();
		religion = in.readString();
		peopleMain = in.readInt();
		lifeMain = in.readInt();
		smoking = in.readInt();
		alcohol = in.readInt();
		political = in.readInt();
		isSubscribed = in.readByte() != 0;
		avatar = in.readParcelable(UserDates.Dates.class.getClassLoader());
		relation = in.readInt();
		// Counters, app buttons, online status, fullName, isFriend and canSeeAllPhotos are not in
		// the parcel, so they keep their initial values after this constructor.
		relationPartner = in.readParcelable(UserProfile.class.getClassLoader());
	}

	public UserProfile(JSONObject obj) throws JSONException {
		// getInt throws JSONException when "id" is missing or not numeric; every other key below
		// is optional.
		this.id = obj.getInt("id");
		this.firstName = obj.optString("first_name");
		this.lastName = obj.optString("last_name");

		// Accusative and dative name forms
		firstNameAcc = obj.optString("first_name_acc");
		lastNameAcc = obj.optString("last_name_acc");
		firstNameDat = obj.optString("first_name_dat");

		JSONObject lastSeen = obj.optJSONObject("last_seen");
		if (lastSeen != null) {
			lastSeenTime = lastSeen.optLong("time");
			lastSeenPlatform = lastSeen.optInt("platform");
		}

		firstNameIns = obj.optString("first_name_ins");
		lastNameIns = obj.optString("last_name_ins");

		blacklisted = obj.optInt("blacklisted") == 1;
		blacklistedByMe = obj.optInt("blacklisted_by_me") == 1;
		friendStatus = obj.optInt("friend_status");
		deactivated = obj.optString("deactivated");

		name = obj.optString("name");

		isFemale = obj.optInt("sex") == 1;

		screenName = obj.optString("screen_name");
		canSendFriendRequest = obj.optInt("can_send_friend_request") == 1;

		photo50 = obj.optString("photo_50");
		photo100 = obj.optString("photo_100");
		photo200 = obj.optString("photo_200");
		photo400 = obj.optString("photo_400");

		type = obj.optString("type");
		// isGroup is derived here and steers later steps: how is_closed is read, which rename
		// store applies, whether contacts are parsed and whether fullName is set.
		isGroup = type != null && (type.equals("page") || type.equals("group") || type.equals("event"));

		verified = obj.optInt("verified", 0) == 1;

		hasPhoto = obj.optInt("has_photo", 1) == 1;

		canCall = obj.optBoolean("can_call");

		isFavorite = obj.optInt("is_favorite") == 1;

		// Each button is built from one element of the array; see AppButton for how its image is
		// chosen.
		if (obj.has("app_buttons")) {
			JSONArray appButtons = obj.optJSONArray("app_buttons");

			for (int i = 0; i < appButtons.length(); i++) {
				this.appButtons.add(new AppButton(appButtons.optJSONObject(i)));
			}
		}

		status = obj.optString("status");
		description = obj.optString("description");
		// Counters are read only when "counters" is an object, not an array; each key becomes one
		// Counter and zero values are skipped, so getCounter returns 0 for them.
		if (obj.has("counters") && obj.optJSONArray("counters") == null) {
			JSONObject jo = obj.getJSONObject("counters");
			Iterator<String> iter = jo.keys();

			while (iter.hasNext()) {
				String key = iter.next();
				int value = jo.getInt(key);
				if (value == 0)
					continue;
				counters.add(new Counter(key, value));
			}
		}
		// Communities send is_closed as a number and users as a boolean, so the two branches read
		// it differently; a group name from GroupRenameStore replaces the server name when one is
		// stored.
		if (isGroup) {
			isClosed = obj.optInt("is_closed") != 0;
			String rawGroupName = GroupRenameStore.getGroupName(id);
			if (rawGroupName != null)
				name = rawGroupName;
		} else
			isClosed = obj.optBoolean("is_closed");

		canAccessClosed = obj.optBoolean("can_access_closed");
		// The same flag drives both fields; no separate key is read for canSeeAllPhotos.
		canSeeAllPhotos = canAccessClosed;
		// friend_status 3 counts as friendship even without is_friend.
		isFriend = obj.optInt("is_friend") == 1 || friendStatus == 3;
		membersCount = obj.optInt("members_count");

		// can_write_private_message wins; when it is missing, can_message supplies the default,
		// e.g. only "can_message": 1 gives true.
		canWritePrivateMessage = obj.optInt("can_write_private_message", obj.optInt("can_message")) == 1;

		isMember = obj.optInt("is_member") == 1;

		isAdmin = obj.optInt("is_admin") == 1;

		adminLevel = obj.optInt("admin_level");

		if (obj.has("online_status")) {
			// The server may send online_status as a bare string or as an object with a status
			// field, so the value's type picks the OnlineStatus constructor.
			Object onlineStatusJSON = obj.get("online_status");
            if (onlineStatusJSON instanceof String)
                onlineStatus = new OnlineStatus((String) onlineStatusJSON);
            else
                onlineStatus = new OnlineStatus((JSONObject) onlineStatusJSON);
		}

		onlineType = parseOnlineType(obj);

		if (obj.has("crop_photo")) {
			cropPhoto = new Photo(obj.getJSONObject("crop_photo").getJSONObject("photo"));
		}

		// A locally stored name pair replaces the server's first and last names; this runs before
		// fullName is built below, so fullName uses the replaced names.
		NamePair rawProfileName = ProfileRenameStore.getProfileName(id);
		if(rawProfileName != null){
			firstName = (String) rawProfileName.first;
			lastName = (String) rawProfileName.second;
		}

		if (obj.has("city"))
			cities = new PagedList<>(obj.optJSONObject("city"), City.class);
		if (obj.has("country"))
			countries = new PagedList<>(obj.optJSONObject("country"), Country.class);
		// Contacts are parsed only for communities, even when a user object carries the key.
		if (obj.has("contacts") && isGroup) {
			contacts = new PagedList<>(obj.optJSONArray("contacts"), Contact.class);
		}

		mobilePhone = obj.optString("mobile_phone");
		homePhone = obj.optString("home_phone");

		// Each contact profile is parsed as a full UserProfile and keyed by its id; a repeated id
		// keeps the last one.
		if (obj.has("contact_profiles")) {
			PagedList<UserProfile> profiles = new PagedList<>(obj.getJSONArray("contact_profiles"), UserProfile.class);

			for (UserProfile profile1 : profiles) {
				contactProfiles.put(profile1.id, profile1);
			}
		}

		if (obj.has("links"))
			this.links = new PagedList<>(obj.optJSONArray("links"), ProfileLink.class);

		birthDate = obj.optString("bdate");
		homeTown = obj.optString("home_town");

		if (obj.has("personal")) {
			JSONObject personal = obj.optJSONObject("personal");
			// getJSONArray and getString throw if "langs" is not an array of strings.
			if (personal.has("langs")) {
				JSONArray langs = personal.getJSONArray("langs");

				for (int i = 0; i < langs.length(); i++) {
					languages.add(langs.getString(i));
				}
			}

			religion = personal.optString("religion");
			inspiredBy = personal.optString("inspired_by");

			peopleMain = personal.optInt("people_main");
			lifeMain = personal.optInt("life_main");

			smoking = personal.optInt("smoking");
			alcohol = personal.optInt("alcohol");
			political = personal.optInt("political");
		}

		this.isSubscribed = obj.optInt("is_subscribed") == 1;

		// Users only; for communities fullName stays null and getFullName returns name instead.
		if (!isGroup)
			fullName = firstName + " " + lastName;

		relation = obj.optInt("relation");
		// getString returns the value's text, whether it came as a string or a nested object, and
		// that text is parsed again as a JSON object.
		if (obj.has("relation_partner"))
			relationPartner = new UserProfile(new JSONObject(obj.getString("relation_partner")));
	}

	/**
	 * Reads only the given object, not this instance's fields. Precedence is online_app, then
	 * online_mobile, then online; e.g. online_app 0, online_mobile 1, online 1 gives 1, and all
	 * three absent gives 0.
	 */
	public int parseOnlineType(JSONObject user) {
		int online;
		if (user.optInt("online_app", 0) != 0)
			online = OnlineView.normalizeCode(user.optInt("online_app"));
		else if (user.optInt("online_mobile", 0) != 0)
			online = 1;
		else if (user.optInt("online", 0) != 0)
			online = 7;
		else
			online = 0;
		return online;
	}

	/**
	 * Linear search by counter key; an absent key or a counter skipped for being zero both give 0.
	 */
	public int getCounter(String name) {
		for (Counter counter : counters) {
			if (counter.name.equals(name))
				return counter.count;
		}

		return 0;
	}

	/**
	 * Returns this so a call can follow construction. The keys must match writeValues exactly,
	 * including "is_memeber" and "username"; renaming one side alone loses that column.
	 */
	public UserProfile readValues(ContentValues cv) {
		// The stored id is made positive, e.g. -42 becomes 42.
		id = Math.abs(ContentValuesReader.getInt(cv, "user_id"));
		firstName = cv.getAsString("first_name");
		lastName = cv.getAsString("last_name");
		lastSeenTime = ContentValuesReader.getInt(cv, "last_seen");
		isFemale = cv.getAsBoolean("is_female");
		blacklistedByMe = cv.getAsBoolean("blacklisted_by_me");
		blacklisted = cv.getAsBoolean("blacklisted");
		friendStatus = ContentValuesReader.getInt(cv, "friend_status");
		screenName = cv.getAsString("username");
		photo50 = cv.getAsString("photo_50");
		photo100 = cv.getAsString("photo_100");
		photo200 = cv.getAsString("photo_200");
		verified = cv.getAsBoolean("verified");
		name = cv.getAsString("name");
		type = cv.getAsString("type");
		isGroup = cv.getAsBoolean("is_group");
		status = cv.getAsString("status");
		description = cv.getAsString("description");
		isClosed = cv.getAsBoolean("is_closed");
		canAccessClosed = cv.getAsBoolean("can_access_closed");
		canWritePrivateMessage = cv.getAsBoolean("can_message");
		isMember = cv.getAsBoolean("is_memeber");
		isAdmin = cv.getAsBoolean("is_admin");
		canSendFriendRequest = cv.getAsBoolean("can_send_friend_request");
		membersCount = ContentValuesReader.getInt(cv, "member_count");
		firstNameAcc = cv.getAsString("first_name_acc");
		lastNameAcc = cv.getAsString("last_name_acc");
		firstNameIns = cv.getAsString("first_name_ins");
		lastNameIns = cv.getAsString("last_name_ins");
		// Only set when the column exists, so rows without it keep the current canCall.
		if (cv.get("can_call") != null)
			canCall = cv.getAsBoolean("can_call");

		return this;
	}

	/**
	 * Writes a subset of fields; photo400, online and personal data are not stored, so a profile
	 * rebuilt by readValues lacks them.
	 */
	public void writeValues(ContentValues cv) {
		cv.put("user_id", id);
		cv.put("first_name", firstName);
		cv.put("last_name", lastName);
		cv.put("is_female", isFemale);
		cv.put("blacklisted_by_me", blacklistedByMe);
		cv.put("blacklisted", blacklisted);
		cv.put("friend_status", friendStatus);
		cv.put("username", screenName);
		cv.put("photo_50", photo50);
		cv.put("photo_100", photo100);
		cv.put("photo_200", photo200);
		cv.put("verified", verified);
		cv.put("name", name);
		cv.put("type", type);
		cv.put("is_group", isGroup);
		cv.put("status", status);
		cv.put("description", description);
		cv.put("is_closed", isClosed);
		cv.put("can_access_closed", canAccessClosed);
		cv.put("can_message", canWritePrivateMessage);
		cv.put("is_memeber", isMember);
		cv.put("is_admin", isAdmin);
		cv.put("can_send_friend_request", canSendFriendRequest);
		cv.put("member_count", membersCount);
		cv.put("first_name_acc", firstNameAcc);
		cv.put("last_name_acc", lastNameAcc);
		cv.put("first_name_ins", firstNameIns);
		cv.put("last_name_ins", lastNameIns);
		cv.put("can_call", canCall);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must mirror the Parcel constructor field by field; nested profiles in contactProfiles and
	 * relationPartner are written recursively.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeLong(lastSeenTime);
		dest.writeInt(lastSeenPlatform);
		dest.writeByte((byte) (isFemale ? 1 : 0));
		dest.writeByte((byte) (blacklistedByMe ? 1 : 0));
		dest.writeByte((byte) (blacklisted ? 1 : 0));
		dest.writeInt(friendStatus);
		dest.writeString(screenName);
		dest.writeString(photo50);
		dest.writeString(photo100);
		dest.writeString(photo200);
		dest.writeString(photo400);
		dest.writeByte((byte) (verified ? 1 : 0));
		dest.writeByte((byte) (canCall ? 1 : 0));
		dest.writeString(name);
		dest.writeInt(onlineType);
		dest.writeString(deactivated);
		dest.writeString(type);
		dest.writeByte((byte) (isGroup ? 1 : 0));
		dest.writeByte((byte) (hasPhoto ? 1 : 0));
		dest.writeString(status);
		dest.writeString(description);
		dest.writeByte((byte) (isClosed ? 1 : 0));
		dest.writeByte((byte) (isFavorite ? 1 : 0));
		dest.writeByte((byte) (canAccessClosed ? 1 : 0));
		dest.writeByte((byte) (canWritePrivateMessage ? 1 : 0));
		dest.writeByte((byte) (isMember ? 1 : 0));
		dest.writeByte((byte) (isAdmin ? 1 : 0));
		dest.writeByte((byte) (canSendFriendRequest ? 1 : 0));
		dest.writeInt(adminLevel);
		dest.writeInt(membersCount);
        dest.writeLong(updatedAt);
        dest.writeString(firstNameAcc);
		dest.writeString(lastNameAcc);
		dest.writeString(firstNameIns);
		dest.writeString(lastNameIns);
		dest.writeString(firstNameDat);
		dest.writeParcelable(cropPhoto, flags);
		dest.writeTypedList(cities);
		dest.writeTypedList(countries);
		dest.writeTypedList(contacts);
		dest.writeTypedList(links);
		// Same layout as Parcel.readSparseArray expects
		int size = contactProfiles.size();
		dest.writeInt(size);
		for (int i = 0; i < size; i++) {
			dest.writeInt(contactProfiles.keyAt(i));
			dest.writeValue(contactProfiles.valueAt(i));
		}
		dest.writeString(mobilePhone);
		dest.writeString(homePhone);
		dest.writeString(birthDate);
		dest.writeString(homeTown);
		dest.writeStringList(languages);
		dest.writeString(inspiredBy);
		dest.writeString(religion);
		dest.writeInt(peopleMain);
		dest.writeInt(lifeMain);
		dest.writeInt(smoking);
		dest.writeInt(alcohol);
		dest.writeInt(political);
		dest.writeByte((byte) (isSubscribed ? 1 : 0));
		dest.writeParcelable(avatar, flags);
		dest.writeInt(relation);
		dest.writeParcelable(relationPartner, flags);
	}

	public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
		@Override
		public UserProfile createFromParcel(Parcel in) {
			return new UserProfile(in);
		}

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};

	/**
	 * Unlike getDisplayName, does not special-case empty names, e.g. "Anna" and "" gives "Anna ".
	 */
	public String getFullName() {
		if (isGroup)
			return name;
		else
			return firstName + " " + lastName;
	}

	/**
	 * Pairs the dative first name with the plain last name, as no dative last name field exists.
	 */
	public String getDativeName() {
		if (isGroup)
			return name;
		else
			return firstNameDat + " " + lastName;
	}

	public String getAccusativeName() {
		if (isGroup)
			return name;
		else
			return firstNameAcc + " " + lastNameAcc;
	}

	/**
	 * Communities always get a negative id whatever sign id has, e.g. 123 or -123 both give -123;
	 * users return id unchanged.
	 */
	public int getOwnerId() {
		if (isGroup)
			return -Math.abs(id);
		else
			return id;
	}

	/**
	 * The positive id of a community, as the local rename store keys it.
	 */
	public int getGroupId() {
		return Math.abs(id);
	}

	public int getRawId() {
		return id;
	}

	/**
	 * Title and id of a city; the parcel holds title then id, matching the Parcel constructor.
	 */
	public static class City implements Parcelable {
		public String title;
		public int id;

		public City(JSONObject obj) {
			this.title = obj.optString("title");
			this.id = obj.optInt("id");
		}

		protected City(Parcel in) {
			title = in.readString();
			id = in.readInt();
		}

		public static final Creator<City> CREATOR = new Creator<City>() {
			@Override
			public City createFromParcel(Parcel in) {
				return new City(in);
			}

			@Override
			public City[] newArray(int size) {
				return new City[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeInt(id);
		}
	}

	/**
	 * Same layout as City: title then id in both JSON and the parcel.
	 */
	public static class Country implements Parcelable {
		public String title;
		public int id;

		public Country(JSONObject obj) {
			this.title = obj.optString("title");
			this.id = obj.optInt("id");
		}

		protected Country(Parcel in) {
			title = in.readString();
			id = in.readInt();
		}

		public static final Creator<Country> CREATOR = new Creator<Country>() {
			@Override
			public Country createFromParcel(Parcel in) {
				return new Country(in);
			}

			@Override
			public Country[] newArray(int size) {
				return new Country[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeInt(id);
		}
	}

	/**
	 * One community contact entry; userId is 0 when the JSON lacks user_id.
	 */
	public static class Contact implements Parcelable {
		/**
		 * ID of contact's profile info
		 */
		public int userId;
		public String desc;
		/**
		 * Contact's phone number
		 */
		public String phone;
		/**
		 * Contact's e-mail
		 */
		public String email;

		public Contact(JSONObject obj) {
			this.userId = obj.optInt("user_id");
			this.desc = obj.optString("desc");
			this.phone = obj.optString("phone");
			this.email = obj.optString("email");
		}

		protected Contact(Parcel in) {
			userId = in.readInt();
			desc = in.readString();
			phone = in.readString();
			email = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(userId);
			dest.writeString(desc);
			dest.writeString(phone);
			dest.writeString(email);
		}

		public static final Creator<Contact> CREATOR = new Creator<Contact>() {
			@Override
			public Contact createFromParcel(Parcel in) {
				return new Contact(in);
			}

			@Override
			public Contact[] newArray(int size) {
				return new Contact[size];
			}
		};
	}

	/**
	 * A profile link; editTitle is written last in the parcel and read last in the Parcel
	 * constructor, unlike its position in JSON parsing.
	 */
	public static class ProfileLink implements Parcelable {
		/**
		 * Link id
		 */
		public int id;
		/**
		 * Link's URL
		 */
		public String url;
		/**
		 * Whether the link title may be edited
		 */
		public boolean editTitle;
		/**
		 * Link's name
		 */
		public String name;
		/**
		 * Link's description
		 */
		public String desc;
		/**
		 * Link's first image
		 */
		public String photo50;
		/**
		 * Link's second image
		 */
		public String photo100;

		public ProfileLink(JSONObject obj) {
			this.id = obj.optInt("id");
			this.url = obj.optString("url");
			this.editTitle = obj.optInt("edit_title") == 1;
			this.name = obj.optString("name");
			this.desc = obj.optString("desc");
			this.photo50 = obj.optString("photo_50");
			this.photo100 = obj.optString("photo_100");
		}

		protected ProfileLink(Parcel in) {
			this.id = in.readInt();
			this.url = in.readString();
			this.name = in.readString();
			this.desc = in.readString();
			this.photo50 = in.readString();
			this.photo100 = in.readString();
			this.editTitle = in.readByte() != 0;
		}

		public static final Creator<ProfileLink> CREATOR = new Creator<ProfileLink>() {
			@Override
			public ProfileLink createFromParcel(Parcel in) {
				return new ProfileLink(in);
			}

			@Override
			public ProfileLink[] newArray(int size) {
				return new ProfileLink[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(url);
			dest.writeString(name);
			dest.writeString(desc);
			dest.writeString(photo50);
			dest.writeString(photo100);
			dest.writeByte((byte) (editTitle ? 1 : 0));
		}
	}

	/**
	 * One nonzero profile counter; title is resolved once in the constructor from the key.
	 */
	public static class Counter {
		public String name;
		public String title;
		public int count;

		public Counter(String name, int count) {
			this.name = name;
			this.title = getCounterTitle(name);
			this.count = count;
		}

		/**
		 * Maps a known counter key to a localized string through SVApp.instance; any other key,
		 * e.g. "clips", is returned unchanged as its own title.
		 */
		public static String getCounterTitle(String key) {
			int res = 0;

			switch (key) {
				case "albums":
					res = R.string.albums;
					break;
				case "audios":
					res = R.string.audios;
					break;
				case "photos":
					res = R.string.photos;
					break;
				case "videos":
					res = R.string.videos;
					break;
				case "gifts":
					res = R.string.gifts;
					break;
				case "followers":
					res = R.string.followers;
					break;
				case "friends":
					res = R.string.friends;
					break;
				case "groups":
					res = R.string.communities;
					break;
				case "topics":
					res = R.string.topics;
					break;
				case "podcasts":
					res = R.string.podcasts;
					break;
				case "members":
					res = R.string.members;
					break;
				case "pages":
					res = R.string.public_pages;
					break;
				case "subscriptions":
					res = R.string.subscriptions;
					break;
				case "online_friends":
					res = R.string.online_friends;
					break;
			}

			// A res of 0 marks the no-match case.
			return res != 0 ? SVApp.instance.getResources().getString(res) : key;
		}
	}

	public static class AppButton {
		public int appId;
		public Photo.PhotoSize image;
		public String title;

		public AppButton(JSONObject obj) {
			appId = obj.optInt("app_id");
			title = obj.optString("title");

			// Only the first image of the "images" array is kept.
			image = new Photo.PhotoSize(obj.optJSONArray("images").optJSONObject(0));
		}
	}

	public static class OnlineStatus {
		public enum StatusType {
			NONE,
			ONLINE,
			ANSWER_MARK
		}

		public StatusType status;
		public int minutes;

		/**
		 * Any value other than the three known strings leaves status null.
		 */
		public OnlineStatus(String raw) {
			switch (raw) {
				case "none":
					status = StatusType.NONE;
					break;
				case "online":
					status = StatusType.ONLINE;
					break;
				case "answer_mark":
					status = StatusType.ANSWER_MARK;
					break;
			}
		}

		/**
		 * minutes is read only for answer_mark, and getInt throws when that key is missing then;
		 * other statuses keep minutes at 0.
		 */
		public OnlineStatus(JSONObject object) throws JSONException {
			this(object.getString("status"));

			if (status == StatusType.ANSWER_MARK) {
				minutes = object.getInt("minutes");
			}
		}
	}
}
