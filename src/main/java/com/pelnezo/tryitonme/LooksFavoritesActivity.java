/*
 * Lists the user's favorite products from the core and keeps the product count and cart badge
 * current. onCreate passes the favorites to LooksFavoriteListAdapter with a listener. Deleting a
 * favorite removes its SKU from the core and refreshes the count, and clicking one opens the
 * preview screen for that SKU and finishes this one. An observer on the adapter closes the screen
 * once the core has no favorites left. onResume rechecks the session timeout and redraws the cart
 * badge, and the cart button opens the cart only when it holds items.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnezo.tryitonme.views.CustomToast;
import com.pelnezo.tryitonme.views.LooksFavoriteListAdapter;

import java.util.List;

public class LooksFavoritesActivity extends Activity {
    private static final String TAG = LooksFavoritesActivity.class.getName();
    private static final String SCREEN_NAME = "LooksFavorites screen";
    private static final String[] EVENT_HOME_CLICKED = new String[] { "LooksFavorites", "Home clicked" };
    private static final String[] EVENT_BACK_CLICKED = new String[] { "LooksFavorites", "Back clicked" };
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_FAVORITES = new String[] { "LooksFavorites", "Product removed" };
    private static final String[] EVENT_PAINT_FAVORITE = new String[] { "LooksFavorites", "Product clicked" };
    private static final String[] EVENT_CART_CLICKED = new String[] { "LooksFavorites", "Cart button clicked" };

    private TryItOnCore _core;
    private TextView _txtResultCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looks_favorites);
        _core = TryItOnCore.getInstance(this);
        _core.App.sendScreen(SCREEN_NAME);

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);
                Intent intent = new Intent(LooksFavoritesActivity.this, StartActivity.class);
                // Clears the whole back stack before logging out, so the start screen is the only
                // activity left.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom,R.anim.fade_out);

                _core.logOut();

                finish();
            }
        });

        _txtResultCount = findViewById(R.id.txtResultCount);

        findViewById(R.id.btnCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _core.App.sendScreen(EVENT_CART_CLICKED[0], EVENT_CART_CLICKED[1], "", _core.SessionId);
                // An empty cart shows a toast instead of opening the cart screen.
                if (!_core.isCartItemsEmpty()) {
                    Intent intent = new Intent(LooksFavoritesActivity.this, LooksCartActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom,R.anim.fade_out);
                } else {
                    CustomToast.show(LooksFavoritesActivity.this, getString(R.string.txt_no_cart_products), false);
                }
            }
        });

        ListView list = findViewById(R.id.lstFavorites);
        if (!_core.isFavoritesEmpty()) {
            List<ProductInfo> items = _core.getFavorites();
            // For three favorites the label reads "3 Products".
            _txtResultCount.setText(items.size() + " Products");
            // The adapter also gets the cart badge and cart button views, besides the items and
            // the click listener.
            BaseAdapter adapter = new LooksFavoriteListAdapter(
                    this,
                    items,
                    (TextView) findViewById(R.id.txtCartBadge),
                    findViewById(R.id.btnCart),
                    new LooksFavoriteListAdapter.OnFavoriteClickListener() {
                        @Override
                        public void favoriteDeleted(ProductInfo item) {
                            _core.removeFromFavorites(LooksFavoritesActivity.this, item.sku);
                            _core.App.sendScreen(EVENT_PRODUCT_REMOVED_FROM_FAVORITES[0], EVENT_PRODUCT_REMOVED_FROM_FAVORITES[1], item.sku, _core.SessionId);
                            // The count is read again from the core after the removal instead of
                            // from the list passed to the adapter.
                            _txtResultCount.setText(_core.getFavorites().size() + " Products");
                        }

                        @Override
                        public void favoriteClicked(ProductInfo item) {
                            _core.App.sendScreen(EVENT_PAINT_FAVORITE[0], EVENT_PAINT_FAVORITE[1], item.sku, _core.SessionId);
                            // CLEAR_TOP with SINGLE_TOP reuses a preview activity already in the
                            // stack, dropping the screens above it, and delivers the SKU to that
                            // instance.
                            Intent intent = new Intent(LooksFavoritesActivity.this, LooksPreviewActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("ScanSku", item.sku);
                            startActivity(intent);
                            finish();
                        }
                    }
            );
            // Close the screen once the last favorite has been removed
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (_core.isFavoritesEmpty()) {
                        // Uses the reverse of the slide-in animation this screen was opened with.
                        overridePendingTransition(R.anim.fade_in,R.anim.slide_out_bottom);
                        finish();
                    }
                }
            });
            list.setAdapter(adapter);
        } else {
            // With no favorites no adapter or observer is set, so the screen stays open showing
            // zero.
            _txtResultCount.setText("0 Products");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _core.restartAppIfTimeout(this);

        View btnCart = findViewById(R.id.btnCart);
        TextView txtCartBadge = findViewById(R.id.txtCartBadge);

        // Recomputed on every resume so cart changes made on other screens appear on return;
        // INVISIBLE keeps the badge's layout space.
        if (!_core.isCartItemsEmpty()) {
            txtCartBadge.setVisibility(View.VISIBLE);
            txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));
        } else {
            txtCartBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);
        super.onBackPressed();
    }
}
