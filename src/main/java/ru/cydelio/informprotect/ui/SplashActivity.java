/*
 * Runs the splash screen. onCreate sizes the background, logos and dot steps from the screen
 * metrics, then schedules everything else on one Handler. At 200 ms the sticker block is sized and
 * the logo text, version and developer logo fade in. From 600 ms the loading dots appear and the
 * four stickers fade in 200 ms apart. Meanwhile the dots blink in turn, and each blink grows and
 * then shrinks one dot through dotLayouts. After Constants.TIME_SPLASH the main activity opens and
 * this one finishes, and onDestroy clears the handler so no looping runnable outlives the screen.
 */
package ru.cydelio.informprotect.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;

import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.utils.ResizableRelativeLayout;
import ru.cydelio.informprotect.utils.Utils;

public class SplashActivity extends android.app.Activity {

    /**
     * Dot radii in dp; after conversion, dotLayouts holds one square size per pixel between them.
     */
    public static final int
            BIG_DOT_RADIUS = 16,
            SMALL_DOT_RADIUS = 10;
    /**
     * Period of the dot cycle in ms, and also the time budget that one grow-and-shrink blink
     * divides into steps.
     */
    public static final int DOTS_CHANGE_DELAY = 300;
    /**
     * Fade duration for the logo text and the dot holder, and also the delay before the dots start
     * blinking.
     */
    public static final int LOGO_TEXT_SLIDE_TIME = 400;

    /**
     * INITIAL_DELAY starts the first animations, and three times it (600 ms) starts the stickers.
     * STICKERS_FADEIN_DELAY is both each sticker's fade time and the gap between stickers.
     */
    private static final int
            INITIAL_DELAY = 200,
            STICKERS_FADEIN_DELAY = 200;

    /**
     * One handler carries every timed step, including Grow and Shrink, so
     * removeCallbacksAndMessages in onDestroy stops them all.
     */
    Handler handler = new Handler();
    /**
     * totalDots and totalStickers must match the three dot views and four sticker views looked up
     * in onCreate. currentDot and currentSticker hold the next index to animate.
     */
    private int
            totalDots = 3,
            totalStickers = 4,
            currentDot = 0,
            currentSticker = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private boolean landscape = false;
    /**
     * Ascending square sizes: Grow walks the list forwards and Shrink walks it backwards.
     */
    ArrayList<RelativeLayout.LayoutParams> dotLayouts;
    private ImageView[] dotsArray;
    private ImageView[] stickersArray;
    private boolean dotsFaded = false;
    /**
     * Orientation captured in onStart and reapplied on a configuration change.
     */
    private int screenOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCenter.start(getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class);

        setContentView(R.layout.activity_splash);
        /*Инициализация размеров точек*/
        int minRad=Utils.dp2px(SMALL_DOT_RADIUS,this);
        int maxRad=Utils.dp2px(BIG_DOT_RADIUS,this);
        // One entry per pixel from minRad up to maxRad - 1: at density 2 that is 20 to 31 px,
        // giving 12 entries.
        dotLayouts = new ArrayList<>(maxRad - minRad);

        for (int i=minRad; i<maxRad;i++)
            dotLayouts.add(new RelativeLayout.LayoutParams(i,i));

        /*Инициализация бэкграунда*/
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        landscape = screenWidth>screenHeight;
        // Despite the names, these hold the screen height and width in dp.
        float pixelsPerDpH = screenHeight / dm.density;
        float pixelsPerDpW = screenWidth / dm.density;


        int scale = 0;
        // A rounded dp size above 1000 marks a large screen. At density 2, 1600 px is 800 dp and
        // does not count, while 2560 px is 1280 dp and sets scale to 1.
        if (((int)((pixelsPerDpH)+0.5)>1000) || ((int)((pixelsPerDpW)+0.5)>1000))
            scale = 1;


        ImageView bkg = (ImageView) findViewById(R.id.splashBackground);


        // Looks up the system navigation bar height resource; 0 means it was not found.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && landscape){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bkg.getLayoutParams();
            // In landscape, a negative bottom margin of that height stretches the background past
            // the bottom edge by the bar's height.
            params.setMargins(0,0,0,-getResources().getDimensionPixelSize(resourceId));
            bkg.setLayoutParams(params);
        }

        /*Инициализация логотипа*/
        ImageView logoText = (ImageView) findViewById(R.id.splashLogoText);
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoText.getLayoutParams();
        // Logo text height is a share of screen height: 15% in landscape, 10% in portrait, so 1920
        // px in portrait gives 192 px.
        if (landscape)
          logoParams.height=(int) (screenHeight* 0.15);
        else
          logoParams.height=(int) (screenHeight* 0.1);

        logoText.setLayoutParams(logoParams);

        /*Инициализация логотипа разработчика*/
        ImageView logoCydelio = (ImageView) findViewById(R.id.splashCydelioLogo);
        RelativeLayout.LayoutParams logoCydelioParams = (RelativeLayout.LayoutParams) logoCydelio.getLayoutParams();
        // Landscape sets the height to screenHeight / 19, or / 8 on large screens, with a floor of
        // 80 dp. For example, 1080 px gives 56 px, which is raised to 160 px at density 2.
        // Portrait sets the width instead, to 80% or 40% of the screen.
        if (landscape){
            if (scale==0){
                logoCydelioParams.height= (screenHeight/ 19);
            }else {
                logoCydelioParams.height= (screenHeight/ 8);
            }
            if (logoCydelioParams.height < Utils.dp2px(80, this))
                logoCydelioParams.height = Utils.dp2px(80, this);
        }
        else
        if (scale==0){
                logoCydelioParams.width=(int)(screenWidth * 0.8);

            }else{
                logoCydelioParams.width=(int)(screenWidth * 0.4);
        }

        logoCydelio.setLayoutParams(logoCydelioParams);

        /*Установка версии приложения*/
        TextView versionText=null;
        // If the package info or the view is missing, the version text is hidden and the error is
        // logged, and the splash carries on.
        try{
            versionText = (TextView) findViewById(R.id.splashVersionText);
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getResources().getString(R.string.app_version_text)+" "+versionName);
        }catch (android.content.pm.PackageManager.NameNotFoundException e){
            findViewById(R.id.splashVersionText).setVisibility(View.INVISIBLE);
            Log.e("InformSplash",e.getMessage());
        }catch (NullPointerException e){
            findViewById(R.id.splashVersionText).setVisibility(View.INVISIBLE);
            Log.e("InformSplash",e.getMessage());
        }

        /*Инициализация точек*/
        dotsArray = new ImageView[totalDots];
        dotsArray[0] = ((ImageView) findViewById(R.id.splashDot1));
        dotsArray[1] = ((ImageView) findViewById(R.id.splashDot2));
        dotsArray[2] = ((ImageView) findViewById(R.id.splashDot3));
        /*Инициализация набора стикеров*/
        stickersArray = new ImageView[totalStickers];
        stickersArray[0]=  ((ImageView) findViewById(R.id.splashLogo1));
        stickersArray[1]=  ((ImageView) findViewById(R.id.splashLogo2));
        stickersArray[2]=  ((ImageView) findViewById(R.id.splashLogo3));
        stickersArray[3]=  ((ImageView) findViewById(R.id.splashLogo4));
        /*Появление надписи, изменение высоты стикеров*/
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ResizableRelativeLayout images = (ResizableRelativeLayout) findViewById(R.id.splashLogoLayout);
                setStickersHeight(images);
                images = (ResizableRelativeLayout) findViewById(R.id.splashLogoPusher);

                startPusherHeightAnimation(images);
                ImageView logo = (ImageView) findViewById(R.id.splashLogoText);
                TextView version = (TextView) findViewById(R.id.splashVersionText);
                ImageView cydelioImage = (ImageView) findViewById(R.id.splashCydelioLogo);
                startLogoTextAlphaAnimation(logo, version, cydelioImage);
            }
        }, INITIAL_DELAY);

        /*Через несколько тактов начинаем мигание точек и анимируем появление стикеров*/
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dotsFaded)
                    startDotsFadeIn();
                AlphaAnimation fadeIn = new AlphaAnimation( 0 , 1 );
                fadeIn.setFillAfter(true);
                fadeIn.setDuration( STICKERS_FADEIN_DELAY );

                // Visibility is set right after the fade starts, and fill-after keeps the views at
                // full opacity once the fade ends.
                stickersArray[currentSticker].startAnimation(fadeIn);
                stickersArray[currentSticker].setVisibility(View.VISIBLE);
                currentSticker++;

                if (currentSticker<totalStickers)
                    handler.postDelayed(this, STICKERS_FADEIN_DELAY);
            }
        }, INITIAL_DELAY*3);

        /*Через несколько секунд переходим в стартовое меню*/
        handler.postDelayed(startMainRunnable, Constants.TIME_SPLASH);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the portrait value counts as portrait; any other orientation is recorded as
        // landscape.
        if(this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT){
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }else{
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message: the endless dot loop, pending
        // sticker fades, blink steps and the delayed start of the main activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Requests the orientation recorded in onStart, which holds the screen to it after a
        // configuration change.
        setRequestedOrientation(screenOrientation);
    }

    /*Установка высоты стикеров*/
    private void setStickersHeight(ResizableRelativeLayout view){
        // Top margin and height are shares of screen height: a 1920 px portrait screen gives a 441
        // px margin and a 518 px height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (landscape){
            params.setMargins(0, (int) (screenHeight*0.11), 0, 0);
            params.height= (int) (screenHeight * 0.38);
            view.setLayoutParams(params);

        }else {
            params.setMargins(0, (int)(screenHeight*0.23), 0, 0);
            params.height=(int) (screenHeight*0.27);
            view.setLayoutParams(params);
        }

    }

    /*Установка позиции логотипа в бэкграунде*/
    private void startPusherHeightAnimation(ResizableRelativeLayout view){
        // Changes the top margin on the existing params object to 44% (landscape) or 46%
        // (portrait) of screen height, for example 883 px on a 1920 px portrait screen.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (landscape)
            params.setMargins(0, (int) (screenHeight*0.44), 0, 0);
        else
            params.setMargins(0, (int) (screenHeight*0.46), 0, 0);


    }

    /*Анимация появления точек*/
    public void startDotsFadeIn(){
        // Set first, so later calls from the sticker runnable are skipped.
        dotsFaded = true;
        AlphaAnimation fadeIn = new AlphaAnimation( 0 , 1 );
        fadeIn.setFillAfter(true);
        fadeIn.setDuration( LOGO_TEXT_SLIDE_TIME );

        findViewById(R.id.splashLoadingIndicatorHolder).startAnimation(fadeIn);

        findViewById(R.id.splashLoadingIndicatorHolder).setVisibility(View.VISIBLE);

        // Begins after the fade-in, then blinks one dot every 300 ms until the screen is destroyed,
        // cycling currentDot through 0, 1, 2.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick blinks only dotsArray[currentDot], then advances the index.
                for (int i=0;i<totalDots;i++)
                    if (i==currentDot)
                        blinkDot(dotsArray[i]);

                currentDot++;

                if (currentDot>=totalDots)
                    currentDot = 0;

                handler.postDelayed(this,DOTS_CHANGE_DELAY);
            }
        },LOGO_TEXT_SLIDE_TIME);
    }

    /*Анимация появления надписи логотипа*/
    private void startLogoTextAlphaAnimation(ImageView image, TextView version, ImageView cydelio){
        // One animation instance is shared by the three views, so they fade in together.
        AlphaAnimation fadeIn = new AlphaAnimation( 0 , 1 );
        fadeIn.setFillAfter(true);
        fadeIn.setDuration( LOGO_TEXT_SLIDE_TIME );

        image.startAnimation(fadeIn);
        version.startAnimation(fadeIn);
        cydelio.startAnimation(fadeIn);

        image.setVisibility(View.VISIBLE);
        version.setVisibility(View.VISIBLE);
        cydelio.setVisibility(View.VISIBLE);
    }

    /*Переход в стартовое меню*/
    private Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    /*Обработка нажатия на логотип разработчика*/
    public void digiClick(View v){
        // Opens the link in R.string.digi_link with ACTION_VIEW. The public method taking a View
        // is the form a layout onClick attribute requires.
        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.digi_link))));
    }

    /*Анимация мигания точек*/
    public void blinkDot(final View v) {
        // Splits one DOTS_CHANGE_DELAY across the grow and shrink steps: with 12 sizes, 300 / (2 *
        // 12) = 12 ms per step, so one blink lasts about one dot tick.
        int iterationTime = SplashActivity.DOTS_CHANGE_DELAY / (2 * dotLayouts.size());

        // Sets each size in ascending order, one per iterationTime, then hands the view over to
        // Shrink.
        class Grow implements Runnable {
            final int iterationTime;
            int cnt;
            View v;

            Grow(View v, int iterationTime) {
                this.iterationTime = iterationTime;
                cnt = 0;
                this.v = v;
            }

            public void run() {
                if (cnt < dotLayouts.size()) {
                    v.setLayoutParams(dotLayouts.get(cnt++));
                    handler.postDelayed(this, this.iterationTime);
                }
                else{
                    // After the last size, it posts a Shrink one step later instead of reposting
                    // itself.
                    handler.postDelayed(new Shrink(SplashActivity.this, v, iterationTime), iterationTime);
                }
            }
        }

        // Growing begins on the handler's next turn, and every later step of the blink runs on the
        // same handler.
        handler.post(new Grow(v, iterationTime));
    }
}
