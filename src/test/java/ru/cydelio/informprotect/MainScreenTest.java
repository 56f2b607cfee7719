/*
 * Checks four main-screen actions: logout through the exit button and its confirm dialog, the
 * share button's chooser intent, the back key sending the user home, and a multi-finger touch on
 * the background image that adds a view. main() builds a fresh signed-out MainActivity, while the
 * logout test starts from signedInMain. pointerDown builds the synthetic multi-finger event that
 * the gesture test dispatches to the background view.
 */
package ru.cydelio.informprotect;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.ui.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends ScreenTestBase {

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Logout from the main screen clears auth and the stored login
    @Test
    public void logoutFromMain() {
        MainActivity main = signedInMain();
        main.findViewById(R.id.exit_btn).performClick();
        dialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(app.isAuth());
        assertFalse(app.getMySharedPreferences().contains(Constants.LOGIN));
        // not_auth turning visible and exit_btn invisible show that the screen switched back to
        // its signed-out layout without being rebuilt.
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_auth).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.exit_btn).getVisibility());
    }

    // Share sends a chooser around a plain-text send with the app's link
    @Test
    public void shareSendsChooser() {
        MainActivity main = main();
        main.findViewById(R.id.like_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is share_text followed directly by the package name, with no separator between
        // them.
        assertEquals(main.getString(R.string.share_text) + main.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The back key goes to the home screen
    @Test
    public void backKeyGoesHome() {
        MainActivity main = main();
        // A true return means the activity handled the back key itself.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    // A fourth finger on the background adds the plane, a third does not
    @Test
    public void fourFingersAddPlane() {
        MainActivity main = main();
        View bg = main.findViewById(R.id.image_bg_main);
        // The new view is added to the background's parent, so the parent's child count is what
        // gets measured.
        ViewGroup parent = (ViewGroup) bg.getParent();
        int before = parent.getChildCount();
        bg.dispatchTouchEvent(pointerDown(3));
        assertEquals(before, parent.getChildCount());
        bg.dispatchTouchEvent(pointerDown(4));
        assertEquals(before + 1, parent.getChildCount());
        // The added view sits at index before, so it was appended after all the children that
        // already existed.
        assertTrue(parent.getChildAt(before) instanceof ImageView);
    }

    /**
     * Builds an ACTION_POINTER_DOWN event for count fingers, as if the last of them has just
     * touched down.
     */
    private static MotionEvent pointerDown(int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers are spread 20 px apart along the diagonal, so for count 4 they sit at 10,
            // 30, 50 and 70.
            coords[i].x = coords[i].y = 10 + 20 * i;
        }
        long t = SystemClock.uptimeMillis();
        // The index of the finger going down is packed into the action: for count 4, index 3 is
        // shifted by ACTION_POINTER_INDEX_SHIFT and ORed with ACTION_POINTER_DOWN.
        int action = MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The trailing arguments set meta state 0, button state 0, x and y precision 1, and device
        // id, edge flags, source and flags all to 0.
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
