/*
 * Checks and requests one runtime permission at a time, with matching overloads for an activity
 * and for a support fragment. hasPermission either returns true at once or starts a request and
 * returns false. The answer comes later and must be passed to handleOnPermissionResult from the
 * host's onRequestPermissionsResult. Outcomes reach the caller only through two optional callbacks
 * set beforehand: one for granted and one for dismissed. A Snackbar on the given root view shows
 * either the rationale or, after a permanent denial, a shortcut to the app's settings page.
 */
package ru.cydelio.informprotect.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ru.cydelio.informprotect.R;

@SuppressWarnings("unused")
public class PermissionChecker {

    /**
     * These request codes mark requests that come from this class; handleOnPermissionResult
     * accepts only the first two. The settings code is only passed to startActivityForResult and
     * is never checked here.
     */
    private static final int REQUEST_CODE_GRANT_PERMISSION = 101;
    private static final int REQUEST_CODE_GRANT_PERMISSION_RATIONALE = 102;
    private static final int REQUEST_CODE_GRANT_PERMISSION_SETTINGS = 103;

    public interface OnPermissionGrantedCallback {
        void onPermissionGranted(@NonNull String permission);
    }

    public interface OnPermissionGrantRequestDismissedCallback {
        void onPermissionGrantRequestDismissed(@NonNull String permission);
    }

    /**
     * Both callbacks are optional; while they are null, results are not reported at all.
     */
    private OnPermissionGrantedCallback onPermissionGrantedCallback = null;
    private OnPermissionGrantRequestDismissedCallback onPermissionGrantRequestDismissedCallback = null;

    public PermissionChecker() {
    }

    public void setOnPermissionGrantedCallback(OnPermissionGrantedCallback callback) {
        onPermissionGrantedCallback = callback;
    }

    public void setOnPermissionGrantRequestDismissedCallback(OnPermissionGrantRequestDismissedCallback callback) {
        onPermissionGrantRequestDismissedCallback = callback;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it returns false and
     * starts the flow. If the system asks for a rationale and rootView is not null, a long
     * Snackbar shows the rationale, and its action starts the request with the rationale code. In
     * every other case, including a null rootView, the system dialog is requested directly with
     * the plain code.
     */
    public boolean hasPermission(@NonNull String permission,
                                 @StringRes int rationale,
                                 @NonNull AppCompatActivity activity,
                                 @Nullable View rootView) {
        if (ActivityCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && rootView != null) {
                Snackbar snackbar = Snackbar.make(rootView, rationale, Snackbar.LENGTH_LONG)
                        .setAction(R.string.parent_dialog_fragment_permission_checker_grant_permission_action_rationale, view -> requestPermission(permission, activity, REQUEST_CODE_GRANT_PERMISSION_RATIONALE));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(2);
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Only a timeout reports a dismissal here. Swiping the Snackbar away
                        // reports nothing, and pressing its action starts a request whose answer
                        // goes through handleOnPermissionResult.
                        if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                            if (onPermissionGrantRequestDismissedCallback != null)
                                onPermissionGrantRequestDismissedCallback.onPermissionGrantRequestDismissed(permission);
                        }
                    }
                });
                snackbar.show();
            } else {
                requestPermission(permission, activity, REQUEST_CODE_GRANT_PERMISSION);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Same flow as the activity overload, but the check uses the fragment's context, which
     * requires an attached fragment. Both the rationale query and the request go through the
     * fragment, so the answer arrives in the fragment's onRequestPermissionsResult.
     */
    public boolean hasPermission(@NonNull String permission,
                                 @StringRes int rationale,
                                 @NonNull Fragment fragment,
                                 @Nullable View rootView) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (fragment.shouldShowRequestPermissionRationale(permission) && rootView != null) {
                Snackbar snackbar = Snackbar.make(rootView, rationale, Snackbar.LENGTH_LONG)
                        .setAction(R.string.parent_dialog_fragment_permission_checker_grant_permission_action_rationale, view -> requestPermission(permission, fragment, REQUEST_CODE_GRANT_PERMISSION_RATIONALE));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(2);
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                            if (onPermissionGrantRequestDismissedCallback != null)
                                onPermissionGrantRequestDismissedCallback.onPermissionGrantRequestDismissed(permission);
                        }
                    }
                });
                snackbar.show();
            } else {
                requestPermission(permission, fragment, REQUEST_CODE_GRANT_PERMISSION);
            }

            return false;
        } else {
            return true;
        }
    }

    private void requestPermission(@NonNull String permission,
                                   @NonNull AppCompatActivity activity,
                                   int operation) {
        // Requests this one permission only; the operation code comes back as requestCode in the
        // result callback.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, operation);
    }

    private void requestPermission(@NonNull String permission,
                                   @NonNull Fragment fragment,
                                   int operation) {
        fragment.requestPermissions(new String[]{permission}, operation);
    }

    /**
     * Does nothing and returns false when the request code is not one of this class's two request
     * codes, or when there is not exactly one result, so the host can handle its other requests.
     * Otherwise it reports the outcome and returns true.
     */
    public boolean handleOnPermissionResult(@NonNull String permission,
                                            @StringRes int permissionDeniedMessage,
                                            @NonNull AppCompatActivity activity,
                                            @Nullable View rootView,
                                            int requestCode,
                                            @NonNull int[] grantResults) {
        if ((requestCode == REQUEST_CODE_GRANT_PERMISSION || requestCode == REQUEST_CODE_GRANT_PERMISSION_RATIONALE) && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (onPermissionGrantedCallback != null)
                    onPermissionGrantedCallback.onPermissionGranted(permission);
            } else {
                // A denial after the plain request, with no rationale left to show, means the
                // system will no longer show its prompt, so a Snackbar offers the app details
                // settings screen instead; with a null rootView nothing is shown and no callback
                // fires. Every other denial, such as one that follows the rationale path, reports
                // a dismissal directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && requestCode == REQUEST_CODE_GRANT_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (rootView != null) {
                        Snackbar snackbar = Snackbar.make(rootView, permissionDeniedMessage, Snackbar.LENGTH_LONG)
                                .setAction(R.string.parent_dialog_fragment_permission_checker_grant_permission_action_settings, view -> activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())), REQUEST_CODE_GRANT_PERMISSION_SETTINGS));
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(2);
                        // Unlike the rationale Snackbar, any dismissal here reports the request as
                        // dismissed, including pressing the settings action; a permission granted
                        // later on the settings screen is not reported by this class.
                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                if (onPermissionGrantRequestDismissedCallback != null)
                                    onPermissionGrantRequestDismissedCallback.onPermissionGrantRequestDismissed(permission);
                            }
                        });
                        snackbar.show();
                    }
                } else {
                    if (onPermissionGrantRequestDismissedCallback != null)
                        onPermissionGrantRequestDismissedCallback.onPermissionGrantRequestDismissed(permission);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Fragment version of the same handling. The rationale query goes through the fragment, and
     * the settings action needs the fragment attached to an activity to get the package name.
     */
    public boolean handleOnPermissionResult(@NonNull String permission,
                                            @StringRes int permissionDeniedMessage,
                                            @NonNull Fragment fragment,
                                            @Nullable View rootView,
                                            int requestCode,
                                            @NonNull int[] grantResults) {
        if ((requestCode == REQUEST_CODE_GRANT_PERMISSION || requestCode == REQUEST_CODE_GRANT_PERMISSION_RATIONALE) && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (onPermissionGrantedCallback != null)
                    onPermissionGrantedCallback.onPermissionGranted(permission);
            } else {
                if (!fragment.shouldShowRequestPermissionRationale(permission) && requestCode == REQUEST_CODE_GRANT_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (rootView != null) {
                        Snackbar snackbar = Snackbar.make(rootView, permissionDeniedMessage, Snackbar.LENGTH_LONG)
                                .setAction(R.string.parent_dialog_fragment_permission_checker_grant_permission_action_settings, view -> fragment.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + fragment.getActivity().getPackageName())), REQUEST_CODE_GRANT_PERMISSION_SETTINGS));
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(2);
                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                if (onPermissionGrantRequestDismissedCallback != null)
                                    onPermissionGrantRequestDismissedCallback.onPermissionGrantRequestDismissed(permission);
                            }
                        });
                        snackbar.show();
                    }
                } else {
                    if (onPermissionGrantRequestDismissedCallback != null)
                        onPermissionGrantRequestDismissedCallback.onPermissionGrantRequestDismissed(permission);
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
