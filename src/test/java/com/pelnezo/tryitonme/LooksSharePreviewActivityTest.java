/*
 * Tests the screen that previews the seven share styles and passes the chosen one on. picture
 * builds patterned test bitmaps, and shareReady puts a before/after pair of them on a registered
 * user's core; LooksShareActivityTest also builds its share state with shareReady. The test waits
 * until the last tile is ready, checks each tile against the core's styled bitmaps and against
 * every other tile, then clicks one tile and follows the screen it opens.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import org.junit.Test;

public class LooksSharePreviewActivityTest extends AppTestBase {
    private static final int[] TILES = { R.id.imgShare1, R.id.imgShare2, R.id.imgShare3, R.id.imgShare4,
            R.id.imgShare5, R.id.imgShare6, R.id.imgShare7 };

    /** A picture with detail in it, so that each filter changes its pixels. */
    static Bitmap picture(int shift) {
        // A 60x80 bitmap whose channels vary with position. For example, pixel (10, 20) gets red
        // 40 (or 130 with shift 90), green 60 and blue (10^20)*8 = 240. The two shifts make the
        // before and after pictures differ.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                bitmap.setPixel(x, y, Color.rgb((x * 4 + shift) & 0xff, (y * 3) & 0xff, ((x ^ y) * 8) & 0xff));
            }
        }
        return bitmap;
    }

    /** The before/after pair that the try-on screen's Share button hands over (PreviewFragment.getShareInfo). */
    static TryItOnCore shareReady(AppTestBase test) {
        TryItOnCore core = TryItOnCore.getInstance(test.startRegistered());
        core.ShareInfo = new ShareInfo(picture(0), picture(90), test.app.getString(R.string.txt_before),
                test.app.getString(R.string.txt_after));
        return core;
    }

    @Test
    public void showsTheSevenStylesAndTheChosenOneOpensTheShareScreen() {
        TryItOnCore core = shareReady(this);
        LooksSharePreviewActivity screen = launch(LooksSharePreviewActivity.class,
                new Intent(app, LooksSharePreviewActivity.class));
        // Tiles are read only after the seventh one has a click listener.
        waitFor("seven styles", () -> screen.findViewById(TILES[6]).hasOnClickListeners());

        Bitmap[] shown = new Bitmap[7];
        for (int i = 0; i < 7; i++) {
            shown[i] = ((BitmapDrawable) ((ImageButton) screen.findViewById(TILES[i])).getDrawable()).getBitmap();
            // assertSame needs the tile to show the very object getStyledBitmap returns, not an
            // equal copy.
            assertSame(core.ShareInfo.getStyledBitmap(i, true), shown[i]);
            // Checking each tile against every earlier one covers all 21 pairs of styles.
            for (int j = 0; j < i; j++) {
                assertFalse("style " + i + " looks like style " + j, shown[i].sameAs(shown[j]));
            }
        }

        // The third tile is style index 2. It is marked chosen at alpha 0.7, and the screen opens
        // the share screen with CLEAR_TOP.
        click(screen, R.id.imgShare3);
        assertEquals(2, core.ShareInfo.getStyle());
        assertEquals(0.7f, screen.findViewById(R.id.imgShare3).getAlpha(), 0.001f);
        Intent share = nextStarted(screen);
        assertEquals(LooksShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, share.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
