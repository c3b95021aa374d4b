/*
 * Holds a fixed list of API method names and a relative downloads folder path built with the
 * platform separator.
 */
package ru.quavorio.sovalite.core;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface ApiConstants {
	List<String> apiMethods = Arrays.asList(
			"account.registerDevice",
			"newsfeed.get",
			"messages.getConversations",
			"messages.send"
	);

	String downloadsPath = "Sova Lite" + File.separator + "downloads";
}
