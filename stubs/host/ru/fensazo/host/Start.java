/*
 * The start of the app in its host here: a stand-in for a device. It starts the replacement server,
 * launches the launcher activity in Robolectric as a device would, follows the screens it opens,
 * prints what the screen it reaches shows and writes a screenshot to target/start.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.fensazo.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.fensazo.android.AppTestCase;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {
    @Test
    public void start() throws Exception {
        Activity screen = launch();
        while (true) {
            try {
                screen = follow(screen);
            } catch (AssertionError settled) {
                break;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println(screenText(screen));
        View root = screen.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
        // height, which a root not yet laid out gives.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
