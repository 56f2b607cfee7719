/*
 * Drives the company-info screen, which is reached by clicking info_company on the main screen and
 * building InfoActivity from the intent that click started. openInfo can register a package named
 * com.google.android.gms with the shadow package manager before the click, so each test chooses
 * whether Play services look installed. It then idles the main looper so work posted during set-up
 * runs before the assertions. The three tests read the texts and map markers, check the error
 * dialog when Play services are absent, and log out through the exit button.
 */
package ru.cydelio.informprotect;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.cydelio.informprotect.ui.InfoActivity;
import ru.cydelio.informprotect.ui.MainActivity;
import ru.cydelio.informprotect.utils.Utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends ScreenTestBase {

    private InfoActivity openInfo(MainActivity main, boolean playServices) {
        // The package must be present before InfoActivity is built, because the activity is
        // created and set up further down in this method.
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        main.findViewById(R.id.info_company).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper during setup, so callers see the
        // finished screen.
        shadowOf(getMainLooper()).idle();
        return info;
    }

    private static String text(InfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    // Texts, both markers, address_2 tap shows its marker on the map panel
    @Test
    public void infoShowsTextsAndMarkers() {
        InfoActivity info = openInfo(Robolectric.buildActivity(MainActivity.class).setup().get(), true);
        assertEquals(info.getString(R.string.info_company_name), text(info, R.id.info_text_title));
        assertEquals(Utils.fromHtml(info.getString(R.string.info_company_text)).toString(), text(info, R.id.info_text));
        assertEquals(Html.fromHtml(info.getString(R.string.address_1)).toString(), text(info, R.id.address_1));
        assertEquals(Html.fromHtml(info.getString(R.string.address_2)).toString(), text(info, R.id.address_2));
        SupportMapFragment fragment = (SupportMapFragment) info.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals; the callback lands when the looper is idled next.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, map[0].markers.size());
        // The map fragment's root view is used as a text panel; it starts with the genera_office
        // string and switches to no_general_office after the address_2 click.
        TextView panel = (TextView) fragment.getView();
        assertEquals(info.getString(R.string.genera_office), panel.getText().toString());
        info.findViewById(R.id.address_2).performClick();
        assertEquals(info.getString(R.string.no_general_office), panel.getText().toString());
        // exit_btn is invisible because this screen was opened from a main screen that never
        // signed in.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.exit_btn).getVisibility());
    }

    // Without Play services the error dialog shows and the texts stay unset
    @Test
    public void noPlayServicesShowsError() {
        InfoActivity info = openInfo(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
        // dialog() returns the latest dialog shown anywhere, which here is the one raised while
        // the info screen was set up.
        Dialog error = dialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals("", text(info, R.id.info_text_title));
    }

    // Logout from the info screen
    @Test
    public void logoutFromInfo() {
        // signedInMain signs in as demo first, which is why the exit button is visible here,
        // unlike in infoShowsTextsAndMarkers.
        InfoActivity info = openInfo(signedInMain(), true);
        View exit = info.findViewById(R.id.exit_btn);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        // The exit click only opens a confirmation dialog; its OK button performs the logout.
        dialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(app.isAuth());
        // The same exit view object is checked again, so the screen hides it in place after
        // logout.
        assertEquals(View.INVISIBLE, exit.getVisibility());
    }
}
