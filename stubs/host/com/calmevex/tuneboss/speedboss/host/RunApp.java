// The app's start command under its host, Robolectric (mvn test -Dtest=RunApp): starts the
// TuneBoss unit stand-in (in radio range) and the mode server stand-in, launches the app from the
// manifest's launcher with BtApp as its application, accepts the terms and grants the permissions
// as a user would, reaches the main screen and saves a picture of it as target/app-start.png.
package com.calmevex.tuneboss.speedboss.host;

import android.app.Activity;

import com.calmevex.tuneboss.speedboss.MainActivity;
import com.calmevex.tuneboss.speedboss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class RunApp {

    @Test
    public void start() throws Exception {
        TuneBossUnit unit = new TuneBossUnit("TB21A0042", false, 3, true);
        unit.powerOn();
        ModeServer server = new ModeServer(RuntimeEnvironment.getApplication().getString(R.string.url_upload_modefile)).start();
        try {
            Activity splash = AppHost.launch();
            AppHost.acceptTerms();
            AppHost.grantRequested(splash);
            MainActivity main = (MainActivity) AppHost.next(splash);
            AppHost.grantRequested(main);
            File png = new File("target/app-start.png");
            AppHost.savePng(main, png);
            System.out.println("Main screen reached: " + main.getTitle() + ", picture at " + png.getAbsolutePath());
        } finally {
            server.stop();
            unit.powerOff();
        }
    }
}
