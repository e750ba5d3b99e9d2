package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

/**
 * Share preview screen where user can preview the picture after TryItOn.
 */
public class LooksSharePreviewActivity extends Activity {
    private static final String TAG = LooksSharePreviewActivity.class.getName();
    private static final String SCREEN_NAME = "LooksSharePreview screen";
    private static final String[] EVENT_HOME_CLICKED = { "LooksSharePreview", "Home clicked" };
    private static final String[] EVENT_BACK_CLICKED = { "LooksSharePreview", "Back clicked" };

    /**
     * The core object used to track the app state.
     */
    private TryItOnCore _core;
    /**
     * One button per style index 0 to 6. The array length must match the 7 bitmaps and the loop
     * bound in LoadImagesTask.
     */
    private ImageButton[] _imgShares;
    /**
     * The task object for loading the styled share images.
     */
    private AsyncTask<Void, Integer, Void> _loadImagesTask;
    /**
     * The bitmap URI object of the share bitmap.
     */
    private Uri _bitmapUri;
    /**
     * The file object to store the file for sharing.
     */
    private File _file;

    /**
     * <p>Called when the activity is first created.</p>
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looks_share_preview);

        // Get the core object
        this._core = TryItOnCore.getInstance(this);
        this._core.App.sendScreen(SCREEN_NAME);

        // Button listener for home button to go home.
        this.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

                Intent startIntent = new Intent(LooksSharePreviewActivity.this, StartActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so back on the start
                // screen cannot return here.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

                _core.logOut();

                // Close current activity
                finish();
            }
        });

        // Get reference to style preview buttons.
        _imgShares = new ImageButton[] {
            (ImageButton)this.findViewById(R.id.imgShare1),
            (ImageButton)this.findViewById(R.id.imgShare2),
            (ImageButton)this.findViewById(R.id.imgShare3),
            (ImageButton)this.findViewById(R.id.imgShare4),
            (ImageButton)this.findViewById(R.id.imgShare5),
            (ImageButton)this.findViewById(R.id.imgShare6),
            (ImageButton)this.findViewById(R.id.imgShare7)
        };

        // Load the styled share images in the background.
        _loadImagesTask = new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback on resume activity to restart the app after a timeout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restart app after timeout.
        this._core.restartAppIfTimeout(this);
    }

    @Override
    public void onBackPressed() {
        // Send back clicked event.
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);

        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);

        super.onBackPressed();
    }

    /**
     * The style is stored in the shared core object before LooksShareActivity starts, because that
     * screen reads it in onCreate. CLEAR_TOP removes any activities above an existing
     * LooksShareActivity in the task.
     */
    private void showShare(int style) {
        this._core.ShareInfo.setStyle(style);
        Intent shareIntent = new Intent(LooksSharePreviewActivity.this, LooksShareActivity.class);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shareIntent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    /**
     * Called when this activity destroy.
     */
    @Override
    protected void onDestroy() {
        if (_loadImagesTask != null) {
            // cancel(true) interrupts the worker and stops further publishProgress calls, so no
            // more bitmaps are bound to the buttons of a destroyed screen.
            _loadImagesTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Styles are rendered one by one on a worker thread. Each is bound on the UI thread as soon as
     * it is ready, and a button gets its click listener only after its image arrives.
     */
    class LoadImagesTask extends AsyncTask<Void, Integer, Void> {
        private Bitmap[] _bitmaps = new Bitmap[7];

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The published value is the style index. It selects the bitmap, the button and the
            // style passed to showShare.
            final int i = values[0];
            final Bitmap bitmap = _bitmaps[values[0]];
            final ImageButton imgShare = _imgShares[i];

            imgShare.setImageBitmap(bitmap);
            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dims the tapped preview to show which style was chosen. The alpha is not
                    // reset here.
                    imgShare.setAlpha(0.7f);
                    showShare(i);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < 7; i++) {
                // The same second argument, true, is used when LooksShareActivity renders its own
                // preview.
                _bitmaps[i] = _core.ShareInfo.getStyledBitmap(i, true);
                publishProgress(i);
            }
            return null;
        }

    }
}
