/*
 * Marks or unmarks a set of messages as important, sending their ids as one comma-separated
 * parameter.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MarkAsImportant extends ApiRequest<Void> {

    public MarkAsImportant(boolean important, int... messageIds) {
        super("messages.markAsImportant");

        StringBuilder sb = new StringBuilder();
        // A comma goes before every id except the first, so ids 5, 7, 9 become "5,7,9".
        for (int id : messageIds) {
            if (sb.length() != 0)
                sb.append(",");
            sb.append(id);
        }
        param("message_ids", sb.toString());
        // The boolean is sent as 1 or 0.
        param("important", important ? 1 : 0);
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
