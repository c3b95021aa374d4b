/*
 * Stars or unstars messages with messages.markAsImportant, sending important as 1 or 0. It parses
 * no result and returns true from isPendingAvailable.
 */
package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesMarkAsImportant extends ApiRequest<Void> {

	public MessagesMarkAsImportant(boolean imp, int... messageIds) {
		super("messages.markAsImportant");
		StringBuilder s = new StringBuilder();
		// The ids are joined with commas and no trailing comma: ids 3 and 7 give "3,7", and no ids
		// give an empty value.
		for (int id : messageIds) {
			if (s.length() != 0)
				s.append(",");
			s.append(id);
		}
		param("message_ids", s.toString());
		param("important", imp ? 1 : 0);
	}

	@Override
	public boolean isPendingAvailable() {
		return true;
	}
}
