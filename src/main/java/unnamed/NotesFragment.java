/*
 * Lists the owner's notes in pages of 20 and wraps the base list view in a layout that also holds
 * an add button. loadPage fetches notes for ownerId and passes the result to postItems. Tapping a
 * row or the add button opens NoteEditFragment, either for that note or for a new one. addNote and
 * updateNote change the loaded items in place without a request.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

/**
 * Paged list of the owner's notes. NoteEditFragment finds instances in the fragment stack and
 * calls addNote, updateNote or refresh on them after a save or delete.
 */
public class NotesFragment extends PagedListFragment<Note, NotesFragment.NoteHolder> implements BackInterceptor {
    private int ownerId;

    public static NotesFragment newInstance(int owner) {
        NotesFragment fragment = new NotesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("owner", owner);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ownerId = bundle.getInt("owner");
        }
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    protected Class<? extends NoteHolder> getHolderClass() {
        return NoteHolder.class;
    }

    @Override
    @SuppressLint("InflateParams")
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, parent, savedInstanceState);
        // The base list view is nested inside the content container of fragment_notes, and that
        // outer layout is returned as the fragment's view; onViewCreated finds the add button in
        // it.
        View contentView = LayoutInflater.from(view.getContext()).inflate(R.layout.fragment_notes, null, false);
        ViewGroup container = contentView.findViewById(R.id.content);
        container.addView(view);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.add).setOnClickListener(this::onAddClick);
    }

    private void onAddClick(View view) {
        // A new note gets note id 0 and the create flag, and is owned by the current account
        // rather than by ownerId.
        showFragment(NoteEditFragment.newInstance(AccountManager.getCurrentId(), 0, true));
    }

    @Override
    public int getTitleRes() {
        return R.string.my_notes;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected void loadPage(int page, int count) {
        new GetNotesRequest(ownerId, count).exec(new ApiCallback<PagedList<Note>>() {
            @Override
            public void onSuccess(PagedList<Note> res) {
                postItems(res);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                postShowError();
            }
        });
    }

    @Override
    protected int getPageSize() {
        return 20;
    }

    public void addNote(Note note) {
        // A note created in NoteEditFragment goes to the top of the list; publishItems then
        // refreshes the display.
        getItems().add(0, note);
        publishItems();
    }

    public void updateNote(Note note) {
        // Matches by id, copies title, text and wikiText into the existing item and stops at the
        // first match; an id that is not among the loaded items changes nothing.
        for (Note n : getItems()) {
            if (n.id == note.id) {
                n.title = note.title;
                n.text = note.text;
                n.wikiText = note.wikiText;
                getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public boolean hidesDock() {
        return true;
    }

    public static class NoteHolder extends PagedListFragment.ItemHolder<Note> {
        TextView titleView, textView;

        public NoteHolder(ViewGroup parent) {
            super(parent, R.layout.list_note);
            titleView = findView(R.id.note_item_title);
            textView = findView(R.id.note_item_text);
        }

        @Override
        public <F extends PagedListFragment> void bind(F fragment, Note item) {
            titleView.setText(item.title);
            // The row shows wikiText, the same field the editor reads and writes.
            textView.setText(item.wikiText);
            itemView.setOnClickListener(view -> openNote(fragment, item, view));
        }

        private static void openNote(PagedListFragment fragment, Note note, View view) {
            // The note's own ownerId is used, and create is false so the editor loads the note by
            // id.
            fragment.showFragment(NoteEditFragment.newInstance(note.ownerId, note.id, false));
        }
    }
}
