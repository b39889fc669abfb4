/*
 * Builds the app's alert dialogs and styles them. Every show method first checks canShow and
 * returns null when the context is null or its Activity is finishing; otherwise it fills a builder
 * from createAlertDialogBuilder and passes it to show(). show() creates the dialog, shows it, then
 * styles it, because styleDialog colours buttons only on a showing dialog. The option dialogs of
 * showStorageAlert also keep their dialog in the weak static alertDialog, which dismissAlertDialog
 * reads and clears. Many public methods are plain aliases that forward to one of the others.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.navigation.ActivityLauncher;
import com.zalrebex.zangi.screens.contacts.AlertScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The app's dialogs: builders and styling (dialog width and button colours), message, confirm and
 * error dialogs, and the option dialogs of StorageAlertView.
 */
public class DialogUtils {

    /** The option dialog shown last (StorageAlertView), for dismissAlertDialog. */
    private static WeakReference<Dialog> alertDialog = new WeakReference<>(null);

    // ---- builders and styling

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // A new builder on each call, with no theme argument, so the context's default alert
        // dialog theme applies.
        return new AlertDialog.Builder(context);
    }

    /**
     * Alias of createAlertDialogBuilder, as are the two builders below.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return createAlertDialogBuilder(context);
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return createAlertDialogBuilder(context);
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        return createAlertDialogBuilder(context);
    }

    /** The dialog takes the app's dialog width and its buttons the app colour (once shown). */
    public static void styleDialog(Dialog dialog) {
        // A null dialog is ignored, so callers may pass the result of a show method that returned
        // null.
        if (dialog == null) {
            return;
        }
        // The width is set even when the dialog is not showing yet.
        dialogWrapContent(dialog);
        // Buttons are coloured only on a showing dialog; a dialog not shown yet keeps its default
        // button colours but still gets its width.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            int color = ContextCompat.getColor(dialog.getContext(), R.color.app_main_color);
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // getButton gives null for a button that was never set, e.g. the missing negative
                // button when showDialog passes 0.
                if (button != null) {
                    button.setTextColor(color);
                }
            }
        }
    }

    /**
     * Alias of styleDialog, as are the two methods below.
     */
    public static void applyStyle(Dialog dialog) {
        styleDialog(dialog);
    }

    public static void applyDialogStyle(Dialog dialog) {
        styleDialog(dialog);
    }

    public static void styleAlertDialog(Dialog dialog) {
        styleDialog(dialog);
    }

    /** The dialog's window: the app's dialog width, as high as its content. */
    public static void dialogWrapContent(Dialog dialog) {
        // No dialog or no window means nothing is resized.
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            // The width comes from AppConstants.dialogWidth; the height follows the content.
            window.setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Any non-null context that is not an Activity passes; an Activity passes only while it is not
     * finishing.
     */
    private static boolean canShow(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /**
     * Order matters: styleDialog must run after show() or the button colours are skipped.
     */
    private static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        styleDialog(dialog);
        return dialog;
    }

    // ---- message, confirm and error dialogs

    /** Title, message and up to two buttons (0: none). */
    public static AlertDialog showAlert(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                        DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean cancelable) {
        // When the context cannot show a dialog, no dialog is built and the caller gets null.
        if (!canShow(context)) {
            return null;
        }
        AlertDialog.Builder builder = createAlertDialogBuilder(context).setTitle(titleRes).setMessage(messageRes).setCancelable(cancelable);
        // A resource id of 0 leaves the button out: showDialog passes negativeRes 0 and gets a
        // single button.
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, positive);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, negative);
        }
        return show(builder);
    }

    /** A message with an OK button. */
    public static AlertDialog showAlert(Context context, String message, boolean cancelable) {
        return showMessageDialog(context, message, cancelable);
    }

    /**
     * Same as showAlert with resource ids, including the 0 rule for buttons.
     */
    public static AlertDialog showConfirmDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                                DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean cancelable) {
        return showAlert(context, titleRes, messageRes, positiveRes, negativeRes, positive, negative, cancelable);
    }

    /**
     * The message is a String here, and both buttons are set as given, without the 0 check of
     * showAlert.
     */
    public static AlertDialog showConfirmDialog(Context context, int titleRes, String message, int positiveRes, int negativeRes,
                                                DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean cancelable) {
        if (!canShow(context)) {
            return null;
        }
        return show(createAlertDialogBuilder(context).setTitle(titleRes).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative));
    }

    /** Title, message and three buttons: positive, negative and neutral, each with its listener. */
    public static AlertDialog showThreeButtonDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes, int neutralRes,
                                                    DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                                    DialogInterface.OnClickListener neutral, boolean cancelable) {
        // Returns null without building anything when canShow fails.
        if (!canShow(context)) {
            return null;
        }
        return show(createAlertDialogBuilder(context).setTitle(titleRes).setMessage(messageRes).setCancelable(cancelable)
                .setPositiveButton(positiveRes, positive).setNegativeButton(negativeRes, negative).setNeutralButton(neutralRes, neutral));
    }

    /** Title, message and one button. */
    public static AlertDialog showDialog(Context context, int titleRes, int messageRes, int buttonRes,
                                         DialogInterface.OnClickListener listener, boolean cancelable) {
        // The negative id is 0, so only the one button is added.
        return showAlert(context, titleRes, messageRes, buttonRes, 0, listener, null, cancelable);
    }

    /**
     * Like showDialog, but the message is a ready String.
     */
    public static AlertDialog showTextDialog(Context context, int titleRes, String message, int buttonRes,
                                             DialogInterface.OnClickListener listener, boolean cancelable) {
        if (!canShow(context)) {
            return null;
        }
        return show(createAlertDialogBuilder(context).setTitle(titleRes).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(buttonRes, listener));
    }

    /** Title and message with OK. */
    public static AlertDialog showAlertDialog(Context context, int titleRes, int messageRes, boolean cancelable) {
        // With a null listener, the OK button only closes the dialog.
        return showAlert(context, titleRes, messageRes, R.string.ok, 0, null, null, cancelable);
    }

    /** Title, message, a positive button with its listener and a negative one that closes. */
    public static AlertDialog showAlertDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                              DialogInterface.OnClickListener positive, boolean cancelable) {
        // The negative button gets a null listener, so pressing it only closes the dialog.
        return showAlert(context, titleRes, messageRes, positiveRes, negativeRes, positive, null, cancelable);
    }

    public static AlertDialog showMessageDialog(Context context, String message, boolean cancelable) {
        if (!canShow(context)) {
            return null;
        }
        // No title; the OK button has no listener and only closes.
        return show(createAlertDialogBuilder(context).setMessage(message).setCancelable(cancelable).setPositiveButton(R.string.ok, null));
    }

    public static AlertDialog showMessageDialog(Context context, int messageRes, boolean cancelable) {
        // The null check comes before getString, so a null context gives null instead of a crash;
        // the String overload then runs canShow.
        return context == null ? null : showMessageDialog(context, context.getString(messageRes), cancelable);
    }

    public static AlertDialog showMessage(Context context, String message, boolean cancelable) {
        return showMessageDialog(context, message, cancelable);
    }

    /**
     * Same dialog as showMessageDialog; error dialogs get no own title or style.
     */
    public static AlertDialog showErrorDialog(Context context, int messageRes, boolean cancelable) {
        return showMessageDialog(context, messageRes, cancelable);
    }

    /**
     * With a null context no toast is shown.
     */
    public static void showToast(Context context, String text, boolean longDuration) {
        if (context != null) {
            Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to call the number (titled with the name): the call starts on the positive
     * button; cancelling tells the listener's onNegativeClick.
     */
    public static AlertDialog showCallDialog(final Activity activity, final AlertScreen.AlertListener listener, final String number, final String name) {
        // A null number means no dialog, since there would be nothing to call.
        if (!canShow(activity) || number == null) {
            return null;
        }
        // The title falls back to the number when the name is null or empty, e.g. name "" with
        // number "123" gives title "123"; the message is always the number.
        return show(createAlertDialogBuilder(activity).setTitle(name == null || name.isEmpty() ? number : name).setMessage(number)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The call is started with the captured activity, number and name; the
                        // listener is not told about the positive choice.
                        ActivityLauncher.INSTANCE.startCall(activity, number, name);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is optional; only cancelling reaches it.
                        if (listener != null) {
                            listener.onNegativeClick();
                        }
                    }
                }));
    }

    // ---- option dialogs (StorageAlertView)

    /**
     * The options of alertType in a dialog. Row taps go to the delegate. The cache dialog's clear
     * button hands the checked media types to onItemListSelected; the same-contact dialog's
     * buttons give onIndexSelected 0 (add to the existing contact) or 1 (new contact).
     */
    public static AlertDialog showStorageAlert(Context context, Object data, StorageAlertView.AlertType alertType, final StorageAlertView.AlertDelegate delegate) {
        // Returns null without creating the StorageAlertView when canShow fails.
        if (!canShow(context)) {
            return null;
        }
        // The view gets data, delegate and alertType, and its content layout becomes the dialog
        // body.
        final StorageAlertView view = new StorageAlertView(context, data, delegate, alertType);
        AlertDialog.Builder builder = createAlertDialogBuilder(context).setView(view.getContentLayout());
        // Only the two handled types get a title and buttons; any other type shows just the view,
        // with no buttons.
        switch (alertType) {
            case CACHE_USAGE_MEDIA_TYPE:
                builder.setTitle(R.string.clear_cache)
                        .setPositiveButton(R.string.clear_cache, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null selection is turned into an empty list, so the delegate
                                // never receives null.
                                ArrayList<String> selected = view.getSelectedMediaTypes();
                                delegate.onItemListSelected(selected == null ? new ArrayList<String>() : selected);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                break;
            case SAME_CONTACT:
                builder.setTitle(R.string.same_contact_title).setMessage(R.string.same_contact_message)
                        .setPositiveButton(R.string.same_contact_add_to_existing, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delegate.onIndexSelected(0);
                            }
                        })
                        .setNegativeButton(R.string.same_contact_create_new, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delegate.onIndexSelected(1);
                            }
                        });
                break;
            default:
                break;
        }
        // The dialog must be shown before getButton is called, since show() is where its buttons
        // come into being.
        AlertDialog dialog = show(builder);
        // This replaces the previous reference without dismissing that dialog, so
        // dismissAlertDialog closes only the latest one.
        alertDialog = new WeakReference<Dialog>(dialog);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button is handed to the view only for the cache dialog; the same-contact
        // dialog's buttons are not bound this way.
        if (positive != null && alertType == StorageAlertView.AlertType.CACHE_USAGE_MEDIA_TYPE) {
            view.bindPositiveButton(positive);
        }
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button, when the type has one, is given to the view for both handled types.
        if (negative != null) {
            view.setNegativeButton(negative);
        }
        return dialog;
    }

    public static AlertDialog showAlert(Context context, Object data, StorageAlertView.AlertType alertType, StorageAlertView.AlertDelegate delegate) {
        return showStorageAlert(context, data, alertType, delegate);
    }

    /** Closes the option dialog shown last. */
    public static void dismissAlertDialog() {
        // The reference is read and cleared before dismissing, so a second call does nothing; a
        // dialog already collected reads as null.
        Dialog dialog = alertDialog.get();
        alertDialog = new WeakReference<>(null);
        if (dialog != null && dialog.isShowing()) {
            // Dismissing a dialog whose window is no longer attached throws
            // IllegalArgumentException, which is swallowed here.
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // its screen is already gone
            }
        }
    }

    /**
     * Alias of dismissAlertDialog.
     */
    public static void dismissAlert() {
        dismissAlertDialog();
    }
}
