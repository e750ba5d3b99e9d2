/*
 * Shows the looks (packages) held by the shared core in two switchable layouts, a grid and a feed
 * list, and sends a tapped look on to a preview or upload screen. onCreate wires the listeners and
 * reads a deep-link index. onResume fills both views, either straight from the packages the core
 * already holds or through a background LoadPackagesTask, then refreshes the cart badge and shows
 * pending notifications. Both adapters share the same package list, only one view is visible at a
 * time, and Back returns to the grid before leaving the screen. Analytics events are sent through
 * _core.App.sendScreen.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnezo.tryitonme.deeplink.DeepLink;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.service.dto.BrandDTO;
import com.pelnezo.tryitonme.service.dto.ColorFamilyDTO;
import com.pelnezo.tryitonme.service.dto.SubCategoryDetailsDTO;
import com.pelnezo.tryitonme.views.CustomToast;
import com.pelnezo.tryitonme.views.PackageListAdapter;
import com.pelnezo.tryitonme.views.PriceRangeInfo;
import com.pelnezo.tryitonme.views.SortByInfo;

import java.io.IOException;

public class LooksHomeActivity extends Activity {

    private static final int FLIPPER_INDEX_MENU = 0;
    private static final int FLIPPER_INDEX_SORT_BY = 1;
    private static final int FLIPPER_INDEX_CATEGORY = 2;
    private static final int FLIPPER_INDEX_SUB_CATEGORY = 3;
    private static final int FLIPPER_INDEX_BRAND = 4;
    private static final int FLIPPER_INDEX_COLOR = 5;
    private static final int FLIPPER_INDEX_PRICE_RANGE = 6;

    /**
     * The cart button is drawn at full alpha when the cart has items and at 0.6 when it is empty;
     * onResume picks between these values.
     */
    private static final float IMAGE_BUTTON_ALPHA_FULL = 1.0f;
    private static final float IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT = 0.6f;

    private static final String SCREEN_NAME = "LooksHome screen";
    private static final String TAG = LooksHomeActivity.class.getName();

    /**
     * Each event array holds the category at index 0 and the action at index 1, and these are
     * passed as the first two arguments of sendScreen.
     */
    private static final String[] EVENT_HOME_CLICKED = new String[] { "LooksHome", "Home clicked" };
    private static final String[] EVENT_BACK_CLICKED = new String[] { "LooksHome", "Back clicked" };
    private static final String[] EVENT_CART_CLICKED = new String[] { "LooksHome", "Cart button clicked" };
    private static final String[] EVENT_PRODUCT_ADDED_TO_CART = new String[] { "LooksHome", "Cart bar on" };
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = new String[] { "LooksHome", "Cart bar off" };
    private static final String[] EVENT_CLOSE_APP = new String[] { "LooksHome", "Close application" };
    private static final String[] EVENT_LOOKS_GRID_VIEW_CLICKED = new String[] { "LooksHome", "Looks grid view clicked" };
    private static final String[] EVENT_LOOKS_FEED_VIEW_CLICKED = new String[] { "LooksHome", "Looks feed view clicked" };
    private static final String[] EVENT_PRODUCT_CLICKED = new String[] { "LooksHome", "Look clicked" };

    private GridView                    _lstGrid;
    private ListView                    _lstList;
    private PackageListAdapter          _packageListAdapter;
    private PackageListAdapter          _packageGridAdapter;
    private TryItOnCore                 _core;
    private ProgressDialog              _progressDialog;
    private LoadPackagesTask            _loadPackagesTask;
    /**
     * Holds the position decoded from the launch URI by DeepLink.getIndex. loadGridView scrolls
     * the grid to it only when it is greater than 0, so 0 or a negative value leaves the grid at
     * the top.
     */
    private int                         _showLookIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_looks_home);

        // The core is fetched first because every listener and lifecycle method below reads it.
        _core = TryItOnCore.getInstance(this);
        _core.App.sendScreen(SCREEN_NAME);

        _core.restartAppIfTimeout(this);

        Intent intent = getIntent();
        Uri data = intent.getData();
        _showLookIndex = DeepLink.getIndex(this, data);

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

                Intent intent = new Intent(LooksHomeActivity.this, StartActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so StartActivity becomes the
                // only screen. logOut runs after the start request, and finish closes this
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

                _core.logOut(); // logout

                finish();
            }
        });

        _lstGrid = findViewById(R.id.lstGrid);
        _lstList = findViewById(R.id.lstList);

        // The grid and list listeners cast the clicked item to ProductInfo, so the adapters'
        // getItem must return ProductInfo objects or the cast throws.
        _lstGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ProductInfo product = (ProductInfo)_lstGrid.getItemAtPosition(i);
                productPressed(product);
            }
        });

        _lstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ProductInfo product = (ProductInfo)_lstList.getItemAtPosition(i);
                productPressed(product);
            }
        });

        // The user cannot cancel this dialog. Only LoadPackagesTask.onPostExecute or onDestroy
        // dismisses it.
        _progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(false);

        ImageButton btnGridView = findViewById(R.id.btnGridView);
        ImageButton btnFeedView = findViewById(R.id.btnFeedView);
        View btnCart = findViewById(R.id.btnCart);

        btnGridView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _core.App.sendScreen(EVENT_LOOKS_GRID_VIEW_CLICKED[0], EVENT_LOOKS_GRID_VIEW_CLICKED[1], "", _core.SessionId);
                loadGridView();
            }
        });
        btnFeedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _core.App.sendScreen(EVENT_LOOKS_FEED_VIEW_CLICKED[0], EVENT_LOOKS_FEED_VIEW_CLICKED[1], "", _core.SessionId);
                loadFeedView();
            }
        });

        // Cart.
        btnCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _core.App.sendScreen(EVENT_CART_CLICKED[0], EVENT_CART_CLICKED[1], "", _core.SessionId);

                // The cart screen opens only when the core's cart has items. With an empty cart, a
                // toast is shown instead.
                if (!_core.isCartItemsEmpty()) {
                    Intent intent = new Intent(LooksHomeActivity.this, LooksCartActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                } else {
                    CustomToast.show(LooksHomeActivity.this, getString(R.string.txt_no_cart_products), false);
                }
            }
        });
    }

    /**
     * Chooses the next screen by whether the core already holds a before image: preview when
     * ImageBefore is set, upload otherwise. The sku travels in the "ScanSku" extra. Clearing the
     * task and finishing means Back from the next screen does not return here.
     */
    private void productPressed(ProductInfo product) {
        _core.App.sendScreen(EVENT_PRODUCT_CLICKED[0], EVENT_PRODUCT_CLICKED[1], product.sku, _core.SessionId);

        Intent intent;

        if (_core.ImageBefore != null) {
            intent = new Intent(this, LooksPreviewActivity.class);

        } else {
            intent = new Intent(this, LooksUploadActivity.class);
        }

        intent.putExtra("ScanSku", product.sku);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageButton btnGridView = findViewById(R.id.btnGridView);
        ImageButton btnFeedView = findViewById(R.id.btnFeedView);

        // The toggle buttons stay disabled until loadPackages attaches the adapters. If loading
        // fails, they remain disabled for the rest of this resume.
        btnGridView.setEnabled(false);
        btnFeedView.setEnabled(false);

        // Packages already held by the core are bound at once. Otherwise a new task fetches them
        // on the thread-pool executor, and each such resume replaces the reference kept in
        // _loadPackagesTask.
        if (_core.Packages != null) {
            loadPackages();

        } else {
            _loadPackagesTask = new LoadPackagesTask();
            _loadPackagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        View btnCart = findViewById(R.id.btnCart);
        TextView txtCartBadge = findViewById(R.id.txtCartBadge);

        if (!_core.isCartItemsEmpty()) {
            btnCart.setAlpha(IMAGE_BUTTON_ALPHA_FULL);
            txtCartBadge.setVisibility(View.VISIBLE);
            // The badge shows the cart size as text, so three cart items display "3".
            txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));

        } else {
            btnCart.setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
            txtCartBadge.setVisibility(View.INVISIBLE);
        }

        // Runs whether or not loading has finished, so the grid is shown, possibly empty, while
        // the task is running. loadPackages calls it again once the adapters are set.
        loadGridView();

        // Show notifications dialog.
        if (_core.Notifications != null && !_core.Notifications.isEmpty()) {
            _core.showNotificationsDialog(this, _core.Notifications);
        }
    }

    /**
     * Each getText overload turns a null selection into the txt_all string, so a missing filter
     * reads as all and a chosen one shows its Name.
     */
    private String getText(SortByInfo item) {

        return item != null ? item.Name : getString(R.string.txt_all);
    }

    private String getText(SubCategoryDetailsDTO item) {

        return item != null ? item.Name : getString(R.string.txt_all);
    }

    private String getText(BrandDTO item) {

        return item != null ? item.Name : getString(R.string.txt_all);
    }

    private String getText(ColorFamilyDTO item) {

        return item != null ? item.Name : getString(R.string.txt_all);
    }

    private String getText(PriceRangeInfo item) {

        return item != null ? item.Name : getString(R.string.txt_all);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so its window is not left
        // attached. cancel(true) interrupts a running task, and AsyncTask then skips
        // onPostExecute, so loadPackages never touches views of a destroyed activity.
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }

        if (_loadPackagesTask != null) {
            _loadPackagesTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);

        // From the feed view, Back switches to the grid. The default Back handling, which finishes
        // the activity, runs only when the grid is already visible.
        if (_lstGrid.getVisibility() != View.VISIBLE) {
            loadGridView();
            //Exit from app.
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread. When the caller is already on
     * the UI thread, the runnable runs immediately.
     */
    private void loadGridView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton btnGridView = findViewById(R.id.btnGridView);
                ImageButton btnFeedView = findViewById(R.id.btnFeedView);

                btnGridView.setImageResource(R.drawable.grid_view_on);
                btnFeedView.setImageResource(R.drawable.feed_view_off);

                // The grid's visibility is what onBackPressed tests to decide between switching
                // views and leaving.
                _lstGrid.setVisibility(View.VISIBLE);
                _lstList.setVisibility(View.INVISIBLE);

                if (_showLookIndex > 0) {
                    _lstGrid.smoothScrollToPosition(_showLookIndex);
                }
            }
        });
    }

    private void loadFeedView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton btnGridView = findViewById(R.id.btnGridView);
                ImageButton btnFeedView = findViewById(R.id.btnFeedView);

                btnGridView.setImageResource(R.drawable.grid_view_off);
                btnFeedView.setImageResource(R.drawable.feed_view_on);

                _lstList.setVisibility(View.VISIBLE);
                _lstGrid.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds two adapters over the same package list: the package_feed_item adapter goes to the
     * ListView and the package_list_item adapter to the GridView. When Packages is null, nothing
     * changes and the toggles stay disabled.
     */
    private void loadPackages() {

        if (_core.Packages != null) {
            Log.d(TAG, "Start load packages");

            _packageListAdapter = new PackageListAdapter(this, _core, _core.Packages, R.layout.package_feed_item);
            _packageGridAdapter = new PackageListAdapter(this, _core, _core.Packages, R.layout.package_list_item);

            _lstGrid.setAdapter(_packageGridAdapter);
            _lstList.setAdapter(_packageListAdapter);

            Log.d(TAG, "End load packages");

            findViewById(R.id.btnGridView).setEnabled(true);
            findViewById(R.id.btnFeedView).setEnabled(true);

            loadGridView();
        }
    }

    /**
     * Fetches packages off the UI thread. The progress dialog is shown in onPreExecute and stays
     * up until onPostExecute.
     */
    private class LoadPackagesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "LoadPackagesTask.onPreExecute()");

            _progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.d(TAG, "LoadPackagesTask.onPostExecute()");

            // A failure to bind the adapters is logged rather than crashing the screen. The dialog
            // is dismissed afterwards in every case.
            if (success) {
                try {
                    loadPackages();
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
            }

            if (_progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.d(TAG, "LoadPackagesTask.doInBackground()");

            // Any exception leaves success false, so onPostExecute skips loadPackages and only
            // closes the dialog. The catches run from the specific exception types down to
            // Exception.
            boolean success = false;

            try {
                // loadPackages later reads _core.Packages, so it does nothing if that field is
                // still null after a true result.
                success = _core.getPackages(LooksHomeActivity.this);

            } catch (ServerException e) {
                Log.e(TAG, "Error", e);
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            } catch (StorageException e) {
                Log.e(TAG, "Error", e);
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }

            return success;
        }
    }
}
