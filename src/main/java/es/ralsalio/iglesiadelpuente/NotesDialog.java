/*
 * Builds a full-screen dialog in code for editing one sermon's personal note, loading its initial
 * text from UserPreferences. The note is saved in three ways: an automatic save 700 ms after the
 * last change, two save buttons that share one listener, and on dismiss, which also cancels any
 * pending automatic save. Delete removes the stored note and clears the field, and copy places the
 * text on the clipboard. All status feedback goes through the single noteStatus line plus short
 * toasts.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Editor de notas personales de un sermón. */
final class NotesDialog {
    private NotesDialog() {}

    /**
     * topInset and bottomInset are added to the page's top and bottom padding so content clears
     * the system bars.
     */
    static void show(Activity activity, UiKit ui, ColorPalette palette,
            UserPreferences preferences, Sermon sermon, int topInset, int bottomInset) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.dp(18), topInset + ui.dp(14), ui.dp(18), bottomInset + ui.dp(16));
        page.setBackgroundColor(palette.bg);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button close = ui.modernButton("", false);
        ui.setButtonIcon(close, R.drawable.ic_expand_more_24, palette.ink, 24);
        close.setContentDescription("Cerrar notas");
        header.addView(close, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));

        LinearLayout headerText = new LinearLayout(activity);
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        TextView label = new TextView(activity);
        label.setText("NOTAS PERSONALES");
        label.setTextSize(11);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(palette.gold);
        headerText.addView(label);
        TextView title = new TextView(activity);
        title.setText(sermon.title);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(palette.ink);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        headerText.addView(title);
        // Zero width with weight 1 lets the title column take all the space between the close and
        // save buttons.
        header.addView(headerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button saveTop = ui.modernButton("Guardar", true);
        saveTop.setTextSize(13);
        header.addView(saveTop, new LinearLayout.LayoutParams(ui.dp(92), ui.dp(44)));
        page.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText note = new EditText(activity);
        // The stored text is set before the TextWatcher is attached, so loading the note does not
        // schedule an automatic save.
        note.setText(preferences.note(sermon.id));
        note.setHint("Escribe aquí tus notas personales...");
        note.setMinLines(14);
        note.setGravity(Gravity.TOP | Gravity.START);
        note.setSingleLine(false);
        note.setTextSize(16);
        note.setTextColor(palette.ink);
        note.setHintTextColor(palette.muted);
        note.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        note.setBackground(ui.makeRounded(palette.surface, 16));
        note.setElevation(ui.dp(2));
        // Zero height with weight 1 lets the editor fill whatever vertical space the header,
        // status line and actions leave.
        page.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView noteStatus = new TextView(activity);
        noteStatus.setText("Se guarda automáticamente en este dispositivo.");
        noteStatus.setTextSize(12);
        noteStatus.setTextColor(palette.muted);
        noteStatus.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0);
        page.addView(noteStatus, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, ui.dp(14), 0, 0);
        Button delete = ui.modernButton("Borrar", false);
        delete.setTextSize(13);
        actions.addView(delete, new LinearLayout.LayoutParams(0, ui.dp(46), 1));
        Button copy = ui.modernButton("Copiar", false);
        copy.setTextSize(13);
        LinearLayout.LayoutParams copyParams =
                new LinearLayout.LayoutParams(0, ui.dp(46), 1);
        copyParams.setMargins(ui.dp(10), 0, 0, 0);
        actions.addView(copy, copyParams);
        Button save = ui.modernButton("Guardar nota", true);
        save.setTextSize(13);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, ui.dp(46), 1);
        saveParams.setMargins(ui.dp(10), 0, 0, 0);
        actions.addView(save, saveParams);
        page.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Dialog dialog = new Dialog(activity, R.style.PanelDialog);
        dialog.setContentView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        // The window background is replaced with a square-cornered drawable in the page color
        // (radius 0).
        if (window != null) window.setBackgroundDrawable(ui.makeRounded(palette.bg, 0));

        // The handler posts to the main looper, so the automatic save runs on the UI thread, where
        // it may read the EditText and update the status text.
        Handler notesHandler = new Handler(Looper.getMainLooper());
        // The same Runnable instance must be given to every removeCallbacks call.
        Runnable autoSave = () -> {
            preferences.saveNote(sermon.id, note.getText().toString());
            noteStatus.setText("Guardado automáticamente.");
        };
        note.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every change restarts the 700 ms timer. Keystrokes at 0, 300 and 600 ms therefore
            // produce a single save at about 1300 ms.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                noteStatus.setText("Escribiendo...");
                notesHandler.removeCallbacks(autoSave);
                notesHandler.postDelayed(autoSave, 700);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // This is shared by both save buttons. It saves at once but does not cancel a pending
        // automatic save, which may later overwrite the status text.
        View.OnClickListener saveListener = v -> {
            preferences.saveNote(sermon.id, note.getText().toString());
            noteStatus.setText("Nota guardada.");
            Toast.makeText(activity, "Nota guardada", Toast.LENGTH_SHORT).show();
        };
        saveTop.setOnClickListener(saveListener);
        save.setOnClickListener(saveListener);
        close.setOnClickListener(v -> dialog.dismiss());
        copy.setOnClickListener(v -> {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, nothing is copied and no toast appears.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Nota personal", note.getText().toString()));
                Toast.makeText(activity, "Nota copiada", Toast.LENGTH_SHORT).show();
            }
        });
        delete.setOnClickListener(v -> {
            preferences.deleteNote(sermon.id);
            // Clearing the field fires the watcher, so about 700 ms later the automatic save
            // stores an empty string and the status changes to the automatic-save message.
            note.setText("");
            noteStatus.setText("Nota borrada.");
            Toast.makeText(activity, "Nota borrada", Toast.LENGTH_SHORT).show();
        });
        // Cancelling before the final save keeps a queued save from running after the dialog is
        // gone. Saving here keeps edits made within the last 700 ms.
        dialog.setOnDismissListener(d -> {
            notesHandler.removeCallbacks(autoSave);
            preferences.saveNote(sermon.id, note.getText().toString());
        });
        dialog.show();
    }
}
