// The start command's driver (README, "Start"), not a test: Robolectric is the app's host here. It
// starts the backend stand-in, launches Splash, follows it into MainActivity and the group list, prints
// what the screen shows and saves a screenshot to target/screenshot.png.
package com.belnonex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        System.out.println("Splash shown; waiting for it to open the main screen...");
        final Intent next = waitFor("the splash", () -> shadowOf(splash.get()).getNextStartedActivity());

        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        ListView list = waitFor("the group list", () -> {
            ListView l = activity.findViewById(R.id.group_list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });

        System.out.println("== " + activity.getActionBar().getTitle());
        for (String text : adapterTexts(list.getAdapter(), list)) {
            System.out.println("  * " + text);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
