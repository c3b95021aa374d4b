/*
 * Lists the privacy levels, from everyone down to nobody.
 */
package ru.quavorio.sovalite.core;

public enum PrivacyLevel {
	ALL,
	FRIENDS,
	FRIENDS_OF_FRIENDS,
	FRIENDS_OF_FRIENDS_ONLY,
	NOBODY
}
