/*
 * Steps a view back down through SplashActivity.dotLayouts, last entry first, setting one entry
 * per iterationTime on the activity's handler. It stops once every entry has been used, and cnt is
 * never reset.
 */
package ru.cydelio.informprotect.ui;

import android.view.View;

class Shrink implements Runnable {
    final SplashActivity splashActivity;
    int cnt;
    final int iterationTime;
    View v;

    Shrink(SplashActivity sa, View v, int iterationTime) {
        splashActivity = sa;
        this.iterationTime = iterationTime;
        cnt = 0;
        this.v = v;
    }

    public void run() {
        if (cnt < splashActivity.dotLayouts.size()) {
            v.setLayoutParams(splashActivity.dotLayouts.get(splashActivity.dotLayouts.size()-1-cnt++));
            splashActivity.handler.postDelayed(this, iterationTime);
        }

    }
}
