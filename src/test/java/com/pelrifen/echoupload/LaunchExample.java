package com.pelrifen.echoupload;

import android.app.Activity;
import android.widget.ListView;

import com.pelrifen.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app under Robolectric against the server stand-in,
 * signs in as the host would, and prints each screen it reaches (texts and a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        AppDriver.nativeRuntimeReady();
        StubServer.start();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(screen);
        screen = AppDriver.next(screen);
        show(screen);
        AppDriver.signIn((LoginActivity) screen, null);
        screen = AppDriver.next(screen);
        ListView courses = screen.findViewById(R.id.selectCourseList);
        AppDriver.idleUntil(() -> courses.getChildCount() > 0);
        show(screen);
    }

    private static void show(Activity screen) throws Exception {
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + " " + AppDriver.visibleTexts(screen)
                + " -> " + AppDriver.screenshot(screen, screen.getClass().getSimpleName()));
    }
}
