package com.obtezo.comicreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric against the stand-in; a run, not a test (the default test run
 * leaves it out): mvn -q test -Dtest=StartApp -Dredirect=false
 * It launches the manifest's launcher activity, writes the screen to target/screen.png and prints
 * the texts that it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ReaderTestBase
{
    /**
     * Runs the launcher activity, saves its screen as a PNG and prints its visible texts.
     */
    @Test
    public void start() throws Exception
    {
        View screen = launch().getWindow().getDecorView();
        // The decor view has its size here because setup() has already laid out the activity.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality argument is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        printTexts(screen);
    }

    private static void printTexts(View view)
    {
        // Only shown, non-empty texts are printed, so hidden views add no noise.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
