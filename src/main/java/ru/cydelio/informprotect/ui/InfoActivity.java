/*
 * Shows an information screen with a map carrying two markers, an information text and two
 * addresses. onCreate checks Google Play services. When they are available, the map loads
 * asynchronously and initMap, run from the ready callback, does all the remaining setup: it sizes
 * the map box, places the markers, wires the touch hand-off between the scroll view and the map,
 * fills and styles the texts and sets the click handlers. When the services are missing, only an
 * error dialog appears and none of that setup runs. checkAuth needs the exit button, so it can
 * only run after initMap has looked it up.
 */
package ru.cydelio.informprotect.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.utils.DialogUtility;
import ru.cydelio.informprotect.utils.Utils;

public class InfoActivity extends FragmentActivity {

    /**
     * Set only in onMapReady, so it is non-null whenever initMap reads it.
     */
    private GoogleMap map;
    /**
     * Application object cast from getApplication(); checkAuth asks it for the login state.
     */
    public App globals;

    private LinearLayout aid_btn;
    private ImageView exit;
    private TextView title;

    /**
     * Its touch listener, set in initMap, decides whether mainScrollView may intercept the current
     * gesture.
     */
    private ImageView transparentImageView;

    private ScrollView mainScrollView;

    private TextView text;
    private TextView address1;
    private TextView address2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_company);
        globals = (App) getApplication();

        mainScrollView = (ScrollView) findViewById(R.id.scroll);
        transparentImageView = (ImageView) findViewById(R.id.transparent_image);

        // Any result other than ConnectionResult.SUCCESS goes to the error dialog below.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if (resultCode == ConnectionResult.SUCCESS) {
            // Initializes the Maps classes before the fragment's map is requested.
            MapsInitializer.initialize(this);

            SupportMapFragment mapFragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.map);
            // The map is delivered later through the callback, so everything in initMap waits for
            // it.
            mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    map = googleMap;
                    initMap();
                }
            });
        } else {
            // Builds the Play services error dialog for this result code, with a fixed request
            // code.
            Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 123);
            errDialog.show();
        }



    }

    /**
     * Runs once the map is ready. Any exception is caught and printed, so a failure partway
     * through leaves the later views and listeners unset.
     */
    private void initMap()
    {
        try
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            // Keeps a 16:9 box at full screen width: 1080 px wide gives 1080 * 9 / 16 = 607 px
            // high after integer division.
            int height = width * 9 / 16;
            View v = findViewById(R.id.relativeLayout1);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = height;
            params.width = width;
            v.setLayoutParams(params);

            LatLng position1 = new LatLng(55.7919, 37.6101);
            LatLng position2 = new LatLng(55.810438, 37.594106);


            // Final so the address click handlers below can reach it; its info window is opened
            // right away.
            final Marker general = map.addMarker(new MarkerOptions().position(position1).title(getResources().getString(R.string.genera_office)));
            general.showInfoWindow();

            // Its info window opens only when address2 is clicked.
            final Marker dop = map.addMarker(new MarkerOptions().position(position2).title(getResources().getString(R.string.no_general_office)));

            // Centers the camera on a fixed point lying between the two markers, at zoom 11.5.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8075, 37.6021), 11.5f));


            // While a finger is down or moving, the scroll view is told not to intercept, and
            // false is returned so the events go on past this view. On release, interception is
            // allowed again.
            transparentImageView.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    int action = event.getAction();
                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow ScrollView to intercept touch events.
                            mainScrollView.requestDisallowInterceptTouchEvent(true);
                            // Disable touch on transparent view
                            return false;

                        case MotionEvent.ACTION_UP:
                            // Allow ScrollView to intercept touch events.
                            mainScrollView.requestDisallowInterceptTouchEvent(false);
                            // Consumes the release after giving interception back to the scroll
                            // view.
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            mainScrollView.requestDisallowInterceptTouchEvent(true);
                            return false;

                        // Other actions, such as cancel, are consumed without changing the
                        // interception flag.
                        default:
                            return true;
                    }
                }
            });

            aid_btn = (LinearLayout) findViewById(R.id.aid_btn);
            exit = (ImageView) findViewById(R.id.exit_btn);
            text = (TextView) findViewById(R.id.info_text);
            title = (TextView) findViewById(R.id.info_text_title);
            address1 = (TextView) findViewById(R.id.address_1);
            address2 = (TextView) findViewById(R.id.address_2);

            // The text from Utils.fromHtml gets LinkMovementMethod so that any links in it respond
            // to taps.
            text.setText(Utils.fromHtml(getResources().getString(R.string.info_company_text)));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            title.setText(getResources().getString(R.string.info_company_name));

            text.setTypeface(App.regular);
            title.setTypeface(App.bold);
            address1.setText(Html.fromHtml(getResources().getString(R.string.address_1)));
            address2.setText(Html.fromHtml(getResources().getString(R.string.address_2)));
            address1.setTypeface(App.regular);
            address2.setTypeface(App.regular);

            // Each address tap opens the info window of its matching marker.
            address1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    general.showInfoWindow();
                }
            });

            address2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dop.showInfoWindow();
                }
            });

            ((TextView) findViewById(R.id.aid_tv)).setTypeface(App.bold);
            ((TextView) findViewById(R.id.info_tv)).setTypeface(App.bold);
            // Closes this activity through the overridden finish, so no transition animation
            // plays.
            aid_btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            exit.setOnClickListener(new View.OnClickListener()
            {
                 @Override
                 public void onClick(View v)
                 {
                     // The exit dialog belongs to this activity and cannot be dismissed by tapping
                     // outside it.
                     DialogUtility.DialogExit dialogExit = new DialogUtility.DialogExit(InfoActivity.this, false);
                     dialogExit.setCanceledOnTouchOutside(false);
                     dialogExit.show();
                 }
             });
            // Called last because it needs exit to be assigned.
            checkAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // флаг авторизации
    public void checkAuth() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // when it is hidden for a user who is not authenticated.
        if(!globals.isAuth()) exit.setVisibility(View.INVISIBLE);
        else exit.setVisibility(View.VISIBLE);
    }
    // убираем анимацию перехода между активити

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish so that the zero animations replace this closing transition.
        overridePendingTransition(0,0);
    }

}
