/*
 * Shows a single note for editing and keeps an undo/redo list of its text. When the create flag is
 * set it starts from an empty Note; otherwise it loads the note by owner and note id. showContent
 * copies note into the views and resets the history; after that every text edit passes through
 * afterTextChanged, and the undo and redo buttons move historyIndex along the list. Delete and
 * edit are offered in an action sheet and handled by onMenuItemClick, where a successful delete
 * marks the note deleted. In onDestroy the view contents are written back into note, sent as an
 * add or edit request, and passed on to any NotesFragment found in the page's fragment stack.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class NoteEditFragment extends ShimmerLoadingFragment implements TextWatcher, View.OnClickListener, SimpleMenuBottomSheetFragment.OnMenuItemClickListener, BackInterceptor {
    private int ownerId, noteId;
    /**
     * create selects a new note instead of an existing one; deleted becomes true only after a
     * successful delete, and then onDestroy skips saving.
     */
    private boolean create, deleted;
    private TextView titleView, textView;
    private ImageView undoButton, redoButton;
    private Note note;
    private View rootView;
    /**
     * One-shot flag that undo and redo set just before setText, so the afterTextChanged call that
     * setText triggers is swallowed instead of being recorded as a new snapshot.
     */
    private boolean ignoreTextChange = false;
    /**
     * Text snapshots, oldest first, capped at 32 by afterTextChanged; historyIndex is the position
     * of the snapshot currently shown, so undo is possible above 0 and redo below the last index.
     */
    private List<String> history = new ArrayList<>(32);
    private int historyIndex = 0;

    /**
     * The arguments are read back in onCreate; the create path ignores the note id and builds an
     * empty Note instead.
     */
    public static NoteEditFragment newInstance(int owner, int note, boolean create) {
        NoteEditFragment fragment = new NoteEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("owner", owner);
        bundle.putInt("note", note);
        bundle.putBoolean("create", create);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ownerId = bundle.getInt("owner");
            noteId = bundle.getInt("note");
            create = bundle.getBoolean("create");
        }
    }

    @Override
    protected void loadData() {
        // A new note needs no request: an empty Note is shown directly.
        if (create) {
            note = new Note();
            postShowContent();
        } else {
            // On failure note stays null, which onDestroy checks before saving.
            new GetNoteRequest(ownerId, noteId, true).exec(new ApiCallback<Note>() {
                @Override
                public void onSuccess(Note res) {
                    note = res;
                    postShowContent();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    postShowError();
                }
            });
        }
    }

    @Override
    protected void onLeftPanel(LinearLayout layout) {
        super.onLeftPanel(layout);
        // The actions menu is only added for an existing note; a new one has no server id that
        // delete could use.
        if (create) return;
        Context context = layout.getContext();
        AppCompatImageView actionsButton = new AppCompatImageView(context);
        actionsButton.setImageDrawable(SVApp.instance.getDrawable(R.drawable.ic_more_vert_black_24dp));
        actionsButton.setColorFilter(SVApp.resolveColor(R.attr.colorPrimary));
        actionsButton.setOnClickListener(this::showActionSheet);
        int padding = SVApp.dpToPx(12);
        actionsButton.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SVApp.dpToPx(48), SVApp.dpToPx(48));
        params.gravity = Gravity.CENTER_VERTICAL;
        actionsButton.setId(R.id.nav_back);
        layout.addView(actionsButton, params);
    }

    private void showActionSheet(View button) {
        ActionSheetDialog dialog = UiHelper.createActionSheet(button.getContext());
        dialog.setItems(Arrays.asList(new ActionSheetDialog.ActionSheetItem(R.id.action_delete, R.string.action_delete, true),
                new ActionSheetDialog.ActionSheetItem(R.id.action_edit, R.string.edit_note, true)));
        // Both items are routed through onMenuItemClick, the same handler the bottom-sheet menu
        // interface calls.
        dialog.setClickListener(item -> onMenuItemClick(item.value));
        dialog.present();
    }

    @Override
    protected void onRightPanel(LinearLayout layout) {
        super.onRightPanel(layout);
        Context context = layout.getContext();
        AppCompatImageView retryButton = new AppCompatImageView(context);
        retryButton.setImageDrawable(SVApp.instance.getDrawable(R.drawable.ic_refresh_black_24dp));
        retryButton.setColorFilter(SVApp.resolveColor(R.attr.colorPrimary));
        // This refresh-icon button leaves the screen through goBackNow rather than reloading
        // anything; any save happens in onDestroy.
        retryButton.setOnClickListener(this::onCloseClick);
        int padding = SVApp.dpToPx(12);
        retryButton.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SVApp.dpToPx(48), SVApp.dpToPx(48));
        params.gravity = Gravity.CENTER_VERTICAL;
        retryButton.setId(R.id.nav_back);
        layout.addView(retryButton, params);
    }

    private void onCloseClick(View button) {
        ((MainActivity2) Objects.requireNonNull(getActivity())).goBackNow();
    }

    @Override
    public void showContent() {
        super.showContent();
        titleView.setText(note.title);
        textView.setText(note.wikiText);
        // setText above has already fired afterTextChanged and may have appended a snapshot, so
        // the history is reset only afterwards, leaving the loaded text as the single entry at
        // index 0.
        historyIndex = 0;
        history.clear();
        history.add(note.wikiText);
        updateHistoryButtons();
    }

    private void updateHistoryButtons() {
        ColorStateList activeStateList = ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorAccent));
        ColorStateList inactiveStateList = ColorStateList.valueOf(SVApp.resolveColor(android.R.attr.textColorSecondary));
        // Example: with 3 snapshots at index 1 both buttons are enabled; at index 0 only redo is,
        // at index 2 only undo; a single snapshot disables both.
        boolean canUndo = history.size() > 1 && historyIndex != 0;
        boolean canRedo = history.size() > 1 && history.size() != historyIndex + 1;
        // A disabled button stays visible but is made unclickable and tinted with the secondary
        // text color.
        undoButton.setClickable(canUndo);
        undoButton.setImageTintList(canUndo ? activeStateList : inactiveStateList);
        redoButton.setClickable(canRedo);
        redoButton.setImageTintList(canRedo ? activeStateList : inactiveStateList);
    }

    @Override
    @SuppressLint("InflateParams")
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated without a parent (hence the lint suppression), so the container's layout params
        // are not applied to the root; the root is kept for the padding setters.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_note_edit, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.note_title);
        textView = view.findViewById(R.id.note_text);
        // The watcher is attached before any content is shown, so the setText calls in showContent
        // also reach afterTextChanged.
        textView.addTextChangedListener(this);
        undoButton = view.findViewById(R.id.undo);
        undoButton.setOnClickListener(this);
        redoButton = view.findViewById(R.id.redo);
        redoButton.setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
        setTitleVisible(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Undo and redo restore an existing snapshot, and that change must not be recorded again.
        if (ignoreTextChange) {
            ignoreTextChange = false;
            return;
        }
        String str = s.toString();
        // An empty text that arrives before any snapshot exists is not recorded.
        if (str.isEmpty() && history.isEmpty()) return;
        // Text equal to the newest snapshot is skipped, so a setText with identical text adds no
        // entry.
        if (!history.isEmpty() && history.get(history.size() - 1).equals(str))
            return;
        // True when the current position is behind the newest snapshot, i.e. after one or more
        // undos; the redo tail is then discarded below.
        boolean changed = historyIndex + 1 != history.size();
        // Cap of 32: once the list is full, the oldest entry is dropped and the index shifted down
        // with it. Example: 32 entries at index 31 become 31 at index 30, and the add below
        // restores 32 at index 31.
        if (history.size() + 1 > 32) {
            history.remove(0);
            historyIndex--;
        }
        if (changed) {
            // Example: [a, b, c] at index 0 after two undos; typing d removes c and b, and the add
            // then gives [a, d] at index 1.
            while (history.size() > historyIndex + 1)
                history.remove(history.size() - 1);
        }
        history.add(str);
        historyIndex++;
        updateHistoryButtons();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.undo:
                // Same test as canUndo in updateHistoryButtons; a click with nothing to undo does
                // nothing.
                if (history.size() > 1 && historyIndex != 0) {
                    historyIndex--;
                    // The flag must be set before setText, because setText calls afterTextChanged
                    // synchronously.
                    ignoreTextChange = true;
                    textView.setText(history.get(historyIndex));
                    updateHistoryButtons();
                }
                break;
            case R.id.redo:
                if (history.size() > 1 && history.size() != historyIndex + 1) {
                    historyIndex++;
                    ignoreTextChange = true;
                    textView.setText(history.get(historyIndex));
                    updateHistoryButtons();
                }
                break;
        }
    }

    /**
     * The "edit" action: puts the cursor into the note's text and opens the keyboard.
     */
    private void onSecondaryAction() {
        // Focus is requested first so the keyboard opened below attaches to this view.
        textView.requestFocus();
        ((InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(textView, 0);
    }

    @Override
    public boolean hidesDock() {
        return true;
    }

    @Override
    public void onDestroy() {
        // note stays null when loading an existing note failed
        if (getActivity() != null && note != null) {
            // The stack is captured now because the save completes later, in a callback that uses
            // this reference to find NotesFragment instances.
            Stack<androidx.fragment.app.Fragment> fragments = ((MainActivity2) getActivity()).getCurrentPage().getFragmentsStack();
            // The views hold the edited values, so they are copied into note before the request is
            // built.
            note.title = titleView.getText().toString();
            note.wikiText = textView.getText().toString();
            // Nothing is sent after a successful delete, and a new note whose title and text are
            // both empty is dropped; an existing note is sent even when it has been emptied.
            if (!deleted && (!note.title.isEmpty() || !note.wikiText.isEmpty() || !create)) {
                // The edit request uses noteId from the arguments, not an id taken from the loaded
                // note.
                ApiRequest request = create ? new AddNoteRequest(note.title, note.wikiText) : new EditNoteRequest(noteId, note.title, note.wikiText);
                request.exec(new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object res) {
                        // The list update is posted to the main thread's handler because it
                        // touches adapters.
                        getMainHandler().post(() -> updateNotesFragments(res));
                    }

                    private void updateNotesFragments(Object res) {
                        for (Fragment f : fragments) {
                            if (f instanceof NotesFragment) {
                                NotesFragment notesFragment = (NotesFragment) f;
                                if (create) {
                                    // For an add, the result is cast to int and becomes the note's
                                    // id before the note is inserted at the top of each list.
                                    note.id = (int) res;
                                    notesFragment.addNote(note);
                                } else {
                                    // NotesFragment.updateNote finds the entry by id, so note must
                                    // carry the id it was loaded with.
                                    notesFragment.updateNote(note);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
        super.onDestroy();
    }

    @Override
    public void setTopPadding(int topPadding) {
        super.setTopPadding(topPadding);
        // rootView is null until createContentView runs; the base class stores the value either
        // way, and the opposite padding is read back from it.
        if (rootView != null)
            rootView.setPadding(0, topPadding, 0, getBottomPadding());
    }

    @Override
    public void setBottomPadding(int bottomPadding) {
        super.setBottomPadding(bottomPadding);
        if (rootView != null)
            rootView.setPadding(0, getTopPadding(), 0, bottomPadding);
    }

    @Override
    public boolean onMenuItemClick(int id) {
        switch (id) {
            case R.id.action_delete:
                // Without an activity the fragment stack cannot be reached, so the click is
                // reported as not handled.
                if (getActivity() == null) return false;
                Stack<androidx.fragment.app.Fragment> fragments = ((MainActivity2) getActivity()).getCurrentPage().getFragmentsStack();
                new DeleteNoteRequest(noteId).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void res) {
                        // Set before goBackNow is posted, so a later onDestroy finds it and does
                        // not save the deleted note.
                        deleted = true;
                        getMainHandler().post(() -> notifyDeleted(fragments));
                    }

                    private void notifyDeleted(Stack<androidx.fragment.app.Fragment> fragments) {
                        ((MainActivity2) Objects.requireNonNull(getActivity())).goBackNow();
                        for (Fragment f : fragments) {
                            if (f instanceof NotesFragment) {
                                NotesFragment notesFragment = (NotesFragment) f;
                                notesFragment.refresh();
                            }
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        // On failure only a toast is shown; the note stays open and deleted stays
                        // false.
                        getMainHandler().post(this::showError);
                    }

                    private void showError() {
                        Toast.makeText(getActivity(), R.string.error_exec_request, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.action_edit:
                onSecondaryAction();
                break;
            default:
                // Unknown ids are reported as not handled.
                return false;
        }
        return true;
    }
}
