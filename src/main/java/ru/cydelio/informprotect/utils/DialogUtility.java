/*
 * Builds the app's custom modal dialogs: login, logout confirmation, per-book download actions, an
 * error message and a prompt to resume downloads. Each nested Dialog subclass takes its host
 * activity and data in the constructor. In onCreate it inflates a layout, makes the window
 * background transparent, applies the shared App typefaces and wires its buttons. The confirming
 * button hands the work back to the host activity (MainActivity or InfoActivity) and its App
 * globals. Every button path ends in dismiss(), except login on empty input, which shows a toast
 * and keeps the dialog open. Most of these dialogs cast the Context to a concrete activity type,
 * so they must be created from that activity.
 */
package ru.cydelio.informprotect.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.ui.InfoActivity;
import ru.cydelio.informprotect.ui.MainActivity;

public class DialogUtility {

    /**
     * Login dialog: collects a login, a password and a remember-me flag and passes them to
     * MainActivity.checkPermissionsAndAuth. The constructor's Context must be a MainActivity,
     * otherwise the cast throws ClassCastException.
     */
    public static class DialogAuth extends Dialog {
        private MainActivity context;

        public DialogAuth(Context context) {
            super(context);
            this.context = (MainActivity) context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_authorization);
            // Replaces the default dialog window background with the transparent colour resource,
            // so only the layout's own drawing is visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
            TextView title = (TextView) findViewById(R.id.dialog_title);

            Button not = (Button) findViewById(R.id.dialog_not);
            Button ok = (Button) findViewById(R.id.dialog_ok);
            final EditText log = (EditText) findViewById(R.id.dialog_login);
            final EditText pass = (EditText) findViewById(R.id.dialog_password);
            final RelativeLayout auth_rememberme = (RelativeLayout) findViewById(R.id.auth_rememberme);
            // The remember-me state lives in the view's tag as a Boolean. It must be set before
            // any click, because the click listener and the OK handler both unbox it, and a null
            // tag would throw.
            auth_rememberme.setTag(false);


            auth_rememberme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox and the label both receive the inverse of the current tag, and
                    // only then is the tag flipped, so all three stay in step: tag false gives
                    // selected children and a tag of true.
                    v.findViewById(R.id.auth_checkbox).setSelected(!(boolean) v.getTag());
                    v.findViewById(R.id.auth_text).setSelected(!(boolean) v.getTag());
                    v.setTag(!(boolean) v.getTag());
                }
            });
            title.setTypeface(App.bold);
            not.setTypeface(App.medium);
            ok.setTypeface(App.medium);

            not.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nlog = log.getText().toString();
                    String npass = pass.getText().toString();

                    // Both fields must be non-empty. Otherwise a toast is shown and the dialog
                    // stays open for correction.
                    if (nlog.length() > 0 && npass.length() > 0) {
                        // The remember-me choice is stored in globals before the credentials are
                        // handed to the activity.
                        context.globals.setSaveMe((boolean) auth_rememberme.getTag());
                        context.checkPermissionsAndAuth(nlog, npass);
                        dismiss();
                    } else {
                        Toast.makeText(context, R.string.toast_login_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


    }

    /**
     * Logout confirmation usable from MainActivity or from InfoActivity. isMain says which one the
     * Context is, and only the matching activity field is set; every later branch reads isMain to
     * pick that field.
     */
    public static class DialogExit extends Dialog {
        private MainActivity mainActivity;
        private InfoActivity infoActivity;
        private boolean isMain = true;

        public DialogExit(Context context, boolean isMain) {
            super(context);
            this.isMain = isMain;
            if (isMain) mainActivity = (MainActivity) context;
            else infoActivity = (InfoActivity) context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Reuses the loading layout. Its message line is hidden below, so only the title asks
            // for confirmation.
            setContentView(R.layout.dialog_loading);
            if (isMain)
                getWindow().setBackgroundDrawable(new ColorDrawable(mainActivity.getResources().getColor(R.color.transparent)));
            else
                getWindow().setBackgroundDrawable(new ColorDrawable(infoActivity.getResources().getColor(R.color.transparent)));

            TextView title = (TextView) findViewById(R.id.dialog_title);
            TextView message = (TextView) findViewById(R.id.dialog_message);

            title.setTypeface(App.bold);
            message.setTypeface(App.regular);
            message.setVisibility(View.GONE);

            title.setText(isMain ? mainActivity.getResources().getString(R.string.dialog_exit) : infoActivity.getResources().getString(R.string.dialog_exit));

            Button not = (Button) findViewById(R.id.dialog_not);
            Button ok = (Button) findViewById(R.id.dialog_ok);

            not.setTypeface(App.medium);
            ok.setTypeface(App.medium);

            not.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the globals' reset methods in order (setAuth(false), removeAuthData,
                    // delAllBooksFromDownloadint) and only then checkAuth, so the activity
                    // re-checks after the reset is complete.
                    if (isMain) {
                        mainActivity.globals.setAuth(false);
                        mainActivity.globals.removeAuthData();
                        mainActivity.globals.delAllBooksFromDownloadint();
                        mainActivity.checkAuth();
                    } else {
                        infoActivity.globals.setAuth(false);
                        infoActivity.globals.removeAuthData();
                        infoActivity.globals.delAllBooksFromDownloadint();
                        infoActivity.checkAuth();
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Confirmation dialog for one book action chosen by type. 0 starts or resumes the download, 1
     * removes the book from the globals' downloading set, and 2 deletes its local file. Any other
     * type only dismisses on OK. The title and message text come from the caller.
     */
    public static class DialogLoad extends Dialog {


        private String title = "";
        private String message = "";
        private DataHolders.Book book;
        /**
         * -1 means no action; the constructor always overwrites it with the caller's value.
         */
        private int type = -1;
        private MainActivity context;

        public DialogLoad(final Context context, String title, String message, DataHolders.Book book, int type) {
            super(context);
            this.context = (MainActivity) context;
            this.title = title;
            this.message = message;
            this.book = book;
            this.type = type;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_loading);
            getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
            TextView title = (TextView) findViewById(R.id.dialog_title);
            TextView message = (TextView) findViewById(R.id.dialog_message);

            title.setTypeface(App.bold);
            message.setTypeface(App.regular);

            title.setText(this.title);
            message.setText(this.message);

            Button not = (Button) findViewById(R.id.dialog_not);
            Button ok = (Button) findViewById(R.id.dialog_ok);

            not.setTypeface(App.medium);
            ok.setTypeface(App.medium);

            not.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (type) {

                        // start or resume the download
                        case 0:
                            // Progress percent from the bytes already on disk. For example, 300 of
                            // 1200 bytes gives 300*100/1200 = 25. The long division truncates
                            // before Math.round, so 299 bytes gives 24. The value stays 0 when the
                            // file does not exist yet.
                            int prog = 0;
                            // The resolved file is stored back on the book, so the reference is
                            // set before startDownload receives the book.
                            book.file = Utils.getFileToBook(context, book);
                            if (book.file.exists()) {
                                prog = Math.round(book.file.length() * 100 / book.size);
                            } else {
                                try {
                                    // A missing file is created empty, so length() below is 0. A
                                    // failed creation is ignored, and File.length() of a missing
                                    // file is also 0.
                                    book.file.createNewFile();
                                } catch (Exception e) {
                                }
                            }
                            // The list row gets the starting percent and byte count before the
                            // download begins.
                            context.setNewDataToList(book.id, false, false, prog, book.file.length());
                            context.startDownload(book);

                            break;

                        // stop the download
                        case 1:
                            // Only removes the book's entry from the globals' downloading set; the
                            // file on disk is left as it is.
                            context.globals.delBookFromDownloading(book.id);
                            break;

                        // delete the downloaded file
                        case 2:
                            // The result text picks one of three outcomes (deleted, delete failed,
                            // no file) and is shown in a toast as "name - result".
                            String res = "";
                            File file = Utils.getFileToBook(context, book);
                            if (file.exists()) {
                                if (file.delete()) {
                                    // After deletion the book's file reference is re-resolved and
                                    // fileSize is reset to 0. The host is then updated through the
                                    // adapter, delBook and refreshBook, in that order.
                                    book.file = Utils.getFileToBook(context, book);
                                    book.fileSize = 0;
                                    context.booksAdapter.notifyDataSetChanged();
                                    context.delBook(book);
                                    context.refreshBook();
                                    res = context.getResources().getString(R.string.toast_delete_ok);
                                } else {
                                    res = context.getResources().getString(R.string.toast_delete_error);
                                }
                            } else {
                                res = context.getResources().getString(R.string.Book_not_found_error);
                            }
                            Toast.makeText(context, book.name + " - " + res, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    dismiss();
                }
            });
        }

    }

    /**
     * Single-button message dialog. Unlike the others it accepts any Context and uses it only for
     * resources.
     */
    public static class DialogError extends Dialog {
        private String message;
        private Context context;

        public DialogError(Context context, String message) {
            super(context);
            this.message = message;
            this.context = context;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_error);

            getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

            Button ok = (Button) findViewById(R.id.dialog_ok);
            TextView errorText = (TextView) findViewById(R.id.dialog_error_text);

            errorText.setTypeface(App.regular);
            ok.setTypeface(App.medium);
            errorText.setText(message);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
    }

    /**
     * Offers to resume interrupted downloads from the given list. With an empty list, OK just
     * dismisses.
     */
    public static class DialogContinue extends Dialog {
        private ArrayList<DataHolders.Book> data;
        private MainActivity context;

        public DialogContinue(Context context, ArrayList<DataHolders.Book> data) {
            super(context);
            this.data = data;
            this.context = (MainActivity) context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_loading);
            getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
            TextView title = (TextView) findViewById(R.id.dialog_title);
            TextView message = (TextView) findViewById(R.id.dialog_message);

            title.setTypeface(App.bold);
            message.setTypeface(App.regular);

            title.setText(R.string.dialog_con_title);
            message.setText(R.string.dialog_con_message);

            Button not = (Button) findViewById(R.id.dialog_not);
            Button ok = (Button) findViewById(R.id.dialog_ok);

            not.setTypeface(App.medium);
            ok.setTypeface(App.medium);


            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // only the first book of the list is resumed
                    for (DataHolders.Book book : data) {
                        int prog = 0;
                        File fileToBook = Utils.getFileToBook(context, book);
                        if (fileToBook.exists()) {
                            // Same percent formula as DialogLoad type 0, but a missing file is not
                            // created here; length() then reports 0.
                            prog = Math.round(fileToBook.length() * 100 / book.size);
                        }
                        context.setNewDataToList(book.id, false, false, prog, fileToBook.length());
                        context.startDownload(book);
                        break;
                    }
                    dismiss();
                }
            });
            not.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

    }
}
