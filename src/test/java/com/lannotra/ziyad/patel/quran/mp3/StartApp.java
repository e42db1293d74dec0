/*
 * Launches the Audio438891 activity and uses Host.waitFor to run its looper and started services
 * until the artwork is drawn and the track list shows every adapter item. It then prints the title
 * and each row's track title, and draws the laid-out decor view into a PNG.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start: launches the playlist screen under Robolectric, the host's stand-in, runs the
 * services it starts, prints what the screen shows and writes target/screen.png. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setupActivity takes the activity through create, start, resume and visible, so views
        // exist and have been laid out.
        Audio438891 activity = Robolectric.setupActivity(Audio438891.class);
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        ImageView artwork = activity.findViewById(R.id.artwork);
        // Requires a drawable and an adapter, then as many row views as the adapter has items, so
        // every printed row is bound.
        Host.waitFor(() -> artwork.getDrawable() != null && tracks.getAdapter() != null
                && tracks.getChildCount() == tracks.getAdapter().getItemCount());
        System.out.println("Playlist: " + activity.getTitle());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after layout; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory has to exist already, or opening
        // the stream fails.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
