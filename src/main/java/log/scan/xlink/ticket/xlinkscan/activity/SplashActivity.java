/*
 * Shows the app logo fading in and then out, and then opens the login screen and closes itself. A
 * java.util.Timer ticks every 20 ms on its own thread, and each tick posts work to the UI thread.
 * That work reads the logo's alpha, updates the direction field and moves the alpha by 0.01. The
 * direction field starts at -1 (rising), turns to 1 once alpha reaches 1 (falling), and when alpha
 * is back at 0 the login activity starts, the timer is cancelled and the activity finishes.
 */
package log.scan.xlink.ticket.xlinkscan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import log.scan.xlink.ticket.xlinkscan.R;

public class SplashActivity extends AppCompatActivity {

    private ImageView imgLogo;

    private Timer timer;
    /**
     * A value of -1 means the logo has not yet reached full opacity, 1 means it is fading out, and
     * 0 is set only at the moment the login screen is launched.
     */
    private int direction = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initUI();
        startAnimation();
    }


    private void initUI() {
        imgLogo = findViewById(R.id.img_icon);
        // The logo starts fully transparent, so the first ticks fade it in.
        imgLogo.setAlpha(0.0f);
        direction = -1;

        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff0c4f9c);
        }
    }


    private void startAnimation() {
        // Cancelling any earlier timer keeps two timers from stepping the same alpha.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fades the logo in, then out, then opens the login screen
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Views are changed on the main thread only
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        float nAlpha = imgLogo.getAlpha();
                        if (nAlpha >= 1.0f) {
                            direction = 1;
                        } else if (nAlpha <= 0.0f) {
                            // At alpha 0 with direction -1 the logo is at the start and not at the
                            // end of the fade-out, so nothing is launched.
                            if (direction != -1) {
                                direction = 0;
                                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                startActivity(intent);
                                timer.cancel();
                                finish();
                            }
                        }

                        // Direction -1 or 0 raises the alpha, and 1 lowers it.
                        if (direction != 1) {
                            imgLogo.setAlpha(nAlpha + 0.01f);
                        } else {
                            imgLogo.setAlpha(nAlpha - 0.01f);
                        }
                    }
                });
            }
        };

        // The first tick runs at once. At 20 ms per 0.01 step, each half of the fade takes about
        // 100 ticks, which is roughly 2 s.
        timer.schedule(timerTask, 0, 20);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks once the activity is gone, so none of them touches the logo or opens
        // the login screen.
        timer.cancel();
    }


}
