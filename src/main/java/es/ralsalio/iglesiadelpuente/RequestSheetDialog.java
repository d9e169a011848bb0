/*
 * Builds and shows a dialog, filling its window, for two kinds of request: app feedback and data
 * deletion. Both entry points pass fixed Spanish texts and a SheetSubmitter lambda into one shared
 * builder, show. That builder lays out a header, a scrolling form and a cancel/send bar. The form
 * holds optional type chips, a message box with a counter, an optional contact field and an
 * optional notice. Pressing send checks the message, locks the button and hands the type, trimmed
 * message and trimmed contact to the submitter, whose callback either dismisses the dialog or
 * restores the button.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class RequestSheetDialog {
    /**
     * Holds only static helpers; the private constructor keeps the class from being instantiated.
     */
    private RequestSheetDialog() {
    }

    /**
     * Feedback form: four topic chips, a message of up to 1000 characters, an optional email
     * field, and a notice listing the device details sent along. The submitter forwards the type,
     * message and contact together with the app version, manufacturer plus model and Android
     * release, the same values deviceSummary puts in the notice.
     */
    static void showFeedback(Activity activity, UiKit ui, ColorPalette palette, int topInset, int bottomInset) {
        show(activity, ui, palette, topInset, bottomInset,
                "TU OPINIÓN",
                "Ayúdanos a mejorar",
                new String[]{"Sugerencia", "Un fallo", "Contenido", "Otro"},
                "Cuéntanos qué te ha parecido, qué echas en falta o qué no te ha funcionado…",
                1000,
                "Correo, si quieres que te respondamos (opcional)",
                "nombre@correo.com",
                true,
                "Se envía también",
                deviceSummary() + "\nNos ayuda a localizar el problema",
                "Enviar",
                (type, message, contact, callback) -> ContactForms.sendFeedback(
                        type, message, contact,
                        BuildConfig.VERSION_NAME,
                        Build.MANUFACTURER + " " + Build.MODEL,
                        Build.VERSION.RELEASE,
                        callback));
    }

    /**
     * Deletion form with a 2000-character limit. Null types means no chip row, so the submitted
     * type is always "" and this submitter drops it. It passes an empty first argument, then the
     * contact before the message, an order that differs from SheetSubmitter's parameters.
     */
    static void showDataDeletion(Activity activity, UiKit ui, ColorPalette palette, int topInset, int bottomInset) {
        show(activity, ui, palette, topInset, bottomInset,
                "PRIVACIDAD",
                "Eliminar mis datos",
                null,
                "Indícanos qué información quieres que eliminemos…",
                2000,
                "Correo o teléfono de contacto",
                "nombre@correo.com",
                true,
                "Para poder localizar tus datos",
                "Necesitamos un contacto o algún dato que permita identificar la información que quieres eliminar",
                "Enviar solicitud",
                (type, message, contact, callback) -> ContactForms.sendDeletionRequest("", contact, message, callback));
    }

    /**
     * Shows the same version and device that the showFeedback submitter sends.
     */
    private static String deviceSummary() {
        return "Versión " + BuildConfig.VERSION_NAME + " · "
                + Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE;
    }

    /**
     * Links the generic form to a concrete sending call. It receives the chosen type (or ""), the
     * trimmed message, the trimmed contact (or "" when there is no contact field) and a callback
     * that takes an ok flag and an optional message to toast.
     */
    private interface SheetSubmitter {
        void submit(String type, String message, String contact, ContactForms.Callback callback);
    }

    /**
     * Null or empty types hides the chips, null contactLabel hides the contact field and null
     * noticeTitle hides the notice; noticeBody is used only when noticeTitle is present. maxLength
     * both caps the message input and appears in the counter.
     */
    private static void show(Activity activity, UiKit ui, ColorPalette palette, int topInset, int bottomInset,
            String eyebrow,
            String title,
            String[] types,
            String messageHint,
            int maxLength,
            String contactLabel,
            String contactHint,
            boolean contactIsEmail,
            String noticeTitle,
            String noticeBody,
            String sendLabel,
            SheetSubmitter submitter) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The caller's top and bottom insets are added to the base padding, keeping the header and
        // the action bar clear of those edges.
        content.setPadding(ui.dp(18), topInset + ui.dp(14), ui.dp(18), bottomInset + ui.dp(14));
        content.setBackgroundColor(palette.bg);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The close button shows only an icon and no text, so the content description gives it a
        // spoken label.
        Button close = ui.modernButton("", false);
        ui.setButtonIcon(close, R.drawable.ic_expand_more_24, palette.ink, 24);
        close.setContentDescription("Cerrar");
        header.addView(close, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));

        LinearLayout headings = new LinearLayout(activity);
        headings.setOrientation(LinearLayout.VERTICAL);
        headings.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        TextView eyebrowView = new TextView(activity);
        eyebrowView.setText(eyebrow);
        eyebrowView.setTextSize(11);
        eyebrowView.setTypeface(null, Typeface.BOLD);
        eyebrowView.setTextColor(palette.gold);
        headings.addView(eyebrowView);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(ui.isTinyScreen() ? 17 : 19);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(palette.ink);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        headings.addView(titleView);
        // Zero width with weight 1 lets the headings take all space to the right of the close
        // button; long titles wrap to two lines and then ellipsize.
        header.addView(headings, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(0, ui.dp(10), 0, 0);
        scroller.addView(form);
        // Zero height with weight 1 makes the scroller fill the space between header and action
        // bar, so the buttons stay at the bottom while the form scrolls; fillViewport stretches a
        // short form to that height.
        content.addView(scroller, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1));

        // A one-element array lets the chip click lambdas change the selection. It starts as the
        // first type, or "" when there are no chips, and send submits whatever it holds.
        String[] selectedType = {types != null && types.length > 0 ? types[0] : ""};
        if (types != null && types.length > 0) {
            TextView label = new TextView(activity);
            label.setText("¿Sobre qué nos escribes?");
            label.setTextSize(12);
            label.setTextColor(palette.muted);
            label.setPadding(ui.dp(2), 0, 0, ui.dp(8));
            form.addView(label);
            HorizontalScrollView chipsScroller = new HorizontalScrollView(activity);
            chipsScroller.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = new LinearLayout(activity);
            chips.setOrientation(LinearLayout.HORIZONTAL);
            List<TextView> all = new ArrayList<>();
            for (String type : types) {
                TextView chip = new TextView(activity);
                chip.setText(type);
                chip.setTextSize(12);
                chip.setPadding(ui.dp(14), ui.dp(9), ui.dp(14), ui.dp(9));
                // Each click restyles every chip in the shared list: the clicked one gets the gold
                // fill with onGold text, and the rest get the surface colour with ink text.
                chip.setOnClickListener(v -> {
                    selectedType[0] = type;
                    for (TextView item : all) {
                        boolean selected = item == chip;
                        item.setBackground(ui.makeRounded(selected ? palette.goldFill : palette.surface, 16));
                        item.setElevation(ui.dp(2));
                        item.setTextColor(selected ? palette.onGold : palette.ink);
                    }
                });
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.setMarginEnd(ui.dp(7));
                chips.addView(chip, chipParams);
                all.add(chip);
            }
            chipsScroller.addView(chips);
            form.addView(chipsScroller, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Chips have no background until clicked, so clicking the first one here applies the
            // initial styling; it also sets selectedType to types[0] again.
            if (!all.isEmpty()) all.get(0).performClick();
        }

        EditText message = new EditText(activity);
        message.setHint(messageHint);
        message.setMinLines(ui.isTinyScreen() ? 4 : 5);
        message.setGravity(Gravity.TOP | Gravity.START);
        message.setSingleLine(false);
        message.setTextSize(15);
        message.setTextColor(palette.ink);
        message.setHintTextColor(palette.muted);
        message.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        message.setBackground(ui.makeRounded(palette.surface, 16));
        message.setElevation(ui.dp(2));
        // The length filter stops input beyond maxLength, pasted text included, so the counter
        // tops out at the limit, e.g. "1000 / 1000" for feedback.
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, ui.dp(16), 0, 0);
        form.addView(message, messageParams);
        TextView counter = new TextView(activity);
        counter.setText("0 / " + maxLength);
        counter.setTextSize(11);
        counter.setTextColor(palette.muted);
        counter.setGravity(Gravity.END);
        counter.setPadding(0, ui.dp(5), ui.dp(2), 0);
        form.addView(counter);
        message.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts raw characters, spaces and newlines included, while send trims, so a
                // message made only of spaces shows a count but is still rejected.
                counter.setText(s.length() + " / " + maxLength);
            }

            @Override public void afterTextChanged(Editable editable) {
            }
        });

        // Stays null when contactLabel is null, and the send handler then submits "" as the
        // contact.
        EditText contact = null;
        if (contactLabel != null) {
            TextView label = new TextView(activity);
            label.setText(contactLabel);
            label.setTextSize(12);
            label.setTextColor(palette.muted);
            label.setPadding(ui.dp(2), ui.dp(14), 0, ui.dp(8));
            form.addView(label);
            contact = new EditText(activity);
            contact.setHint(contactHint);
            contact.setSingleLine(true);
            contact.setTextSize(15);
            contact.setTextColor(palette.ink);
            contact.setHintTextColor(palette.muted);
            contact.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
            contact.setBackground(ui.makeRounded(palette.surface, 16));
            contact.setElevation(ui.dp(2));
            if (contactIsEmail) {
                // Only changes the keyboard layout; nothing in this method checks the contact's
                // format.
                contact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            form.addView(contact, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (noticeTitle != null) {
            LinearLayout notice = new LinearLayout(activity);
            notice.setOrientation(LinearLayout.VERTICAL);
            notice.setPadding(ui.dp(13), ui.dp(11), ui.dp(13), ui.dp(12));
            notice.setBackground(ui.makeRounded(palette.goldSoft, 12));
            TextView noticeTitleView = new TextView(activity);
            noticeTitleView.setText(noticeTitle);
            noticeTitleView.setTextSize(12);
            noticeTitleView.setTypeface(null, Typeface.BOLD);
            noticeTitleView.setTextColor(palette.ink);
            notice.addView(noticeTitleView);
            if (noticeBody != null) {
                TextView noticeBodyView = new TextView(activity);
                noticeBodyView.setText(noticeBody);
                noticeBodyView.setTextSize(11);
                noticeBodyView.setTextColor(palette.muted);
                noticeBodyView.setPadding(0, ui.dp(5), 0, 0);
                notice.addView(noticeBodyView);
            }
            LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            noticeParams.setMargins(0, ui.dp(16), 0, 0);
            form.addView(notice, noticeParams);
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, ui.dp(16), 0, 0);
        Button cancel = ui.modernButton("Cancelar", false);
        cancel.setTextSize(14);
        // Weights 1 and 1.3 make the send button slightly wider than cancel; both are 48dp high.
        actions.addView(cancel, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        Button send = ui.modernButton(sendLabel, true);
        send.setTextSize(14);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(0, ui.dp(48), 1.3f);
        sendParams.setMargins(ui.dp(10), 0, 0, 0);
        actions.addView(send, sendParams);
        content.addView(actions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The dialog is created only after every view exists, because the close, cancel and send
        // handlers each need a reference to it.
        Dialog dialog = new Dialog(activity, R.style.PanelDialog);
        dialog.setContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        close.setOnClickListener(v -> dialog.dismiss());
        cancel.setOnClickListener(v -> dialog.dismiss());
        // Copied into an effectively final local so the send lambda can capture it.
        EditText finalContact = contact;
        send.setOnClickListener(v -> {
            String text = message.getText().toString().trim();
            // A message that is empty after trimming sends nothing and leaves the button enabled.
            if (text.isEmpty()) {
                Toast.makeText(activity, "Escribe un mensaje antes de enviar.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabling the button before submitting stops repeated taps from sending the same
            // request again while it is in flight.
            send.setEnabled(false);
            send.setText("Enviando…");
            submitter.submit(selectedType[0], text,
                    finalContact == null ? "" : finalContact.getText().toString().trim(),
                    (ok, resultMessage) -> {
                        // The result message is toasted whether the send succeeded or not. Success
                        // closes the dialog; failure re-enables the button and restores its label,
                        // so the user can retry with the typed text still in place.
                        if (resultMessage != null && !resultMessage.isEmpty()) {
                            Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                        }
                        if (ok) {
                            dialog.dismiss();
                        } else {
                            send.setEnabled(true);
                            send.setText(sendLabel);
                        }
                    });
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // A radius of 0 gives a plain square background in the palette colour behind the
            // content.
            window.setBackgroundDrawable(ui.makeRounded(palette.bg, 0));
        }
        dialog.show();
    }
}
