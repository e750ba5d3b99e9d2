/*
 * Shows the cart item currently selected in the core and then fetches that product's retailer
 * offers off the main thread. onCreate fills the price, name and photo from the selected item and
 * starts LoadOfferTask. The task shows a spinner the user can't dismiss and asks the core for
 * offers by SKU. It then writes per-retailer and min/max prices back onto the shared ProductInfo,
 * refreshes the header price and passes the list to loadOffers. loadOffers builds one view per
 * Amazon or Walmart offer, orders them by price and shows the cheapest two, or a not-available
 * frame when there are none.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.util.SortedList;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.lanletra.tofa.WalmartBuyNowButton;
import com.lanletra.tofa.WalmartItem;
import com.lanletra.tofa.WalmartItemIdType;
import com.lanletra.tofa.WalmartSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LooksCartProductActivity extends Activity {
    private static final String TAG = LooksCartProductActivity.class.getName();
    private static final String SCREEN_NAME = "LooksCartProduct screen";
    /**
     * Each event is a category/action pair; elements 0 and 1 are passed separately to sendScreen
     * along with a label and the session id.
     */
    private static final String[] EVENT_HOME_CLICKED = new String[] { "LooksCartProduct", "Home clicked" };
    private static final String[] EVENT_BACK_CLICKED = new String[] { "LooksCartProduct", "Back clicked" };
    private static final String[] EVENT_BUY_WALMART = new String[] { "LooksCartProduct", "Buy Walmart clicked" };
    private static final String[] EVENT_BUY_AMAZON = new String[] { "LooksCartProduct", "Buy Amazon clicked" };

    private TryItOnCore _core;
    /**
     * Shown by LoadOfferTask from onPreExecute until onPostExecute; onDestroy also dismisses it if
     * it is still showing when the activity goes away.
     */
    private ProgressDialog _progressDialog;

    private LoadOfferTask _loadOfferTask;
    /**
     * The selected cart item; the task gets the same object and overwrites its price fields, so
     * getPriceText reflects the fetched offers afterwards.
     */
    private ProductInfo _product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before any layout is inflated, including the Walmart offer views that
        // loadOffers builds later.
        WalmartSDK.initialize(this);
        setContentView(R.layout.activity_looks_cart_product);
        _core = TryItOnCore.getInstance(this);
        _core.App.sendScreen(SCREEN_NAME);

        _progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Neither outside touches nor the back key close the spinner, so the screen stays blocked
        // until the task dismisses it.
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(false);

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);
                Intent intent = new Intent(LooksCartProductActivity.this, StartActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack so the start screen becomes the
                // only activity; the session is then logged out and this screen finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom,R.anim.fade_out);

                _core.logOut();

                finish();
            }
        });

        TextView txtPrice = findViewById(R.id.txtPrice);
        TextView txtDetails = findViewById(R.id.txtDetails);
        ImageView imgProduct = findViewById(R.id.imgProduct);

        // The details line is assembled as "brand - superProductName, productName", e.g. "Brand -
        // Line, Shade"; an empty or null brand or product name drops its part and separator.
        _product = _core.getSelectedCartItem();
        String price = _product.getPriceText();
        String details = _product.superProductName;
        if (_product.brandName != null && _product.brandName.length() > 0) {
            details = _product.brandName+" - "+details;
        }
        if (_product.productName != null && _product.productName.length() > 0) {
            details = details+", "+_product.productName;
        }

        txtDetails.setText(details);
        // getPriceText can return null, which is shown as an empty label.
        if (price == null) price = "";
        txtPrice.setText(price);

        if (_product.photoUrl != null) {
            _product.loadImage(this, imgProduct);
        }

        _loadOfferTask = new LoadOfferTask(_product);
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        _loadOfferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to this screen goes through the core's timeout
        // handling.
        _core.restartAppIfTimeout(this);
    }

    @Override
    public void onBackPressed() {
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);
        super.onBackPressed();
    }

    /**
     * Runs on the main thread from onPostExecute; a null list or providers other than Amazon and
     * Walmart produce no views, which leads to the not-available frame.
     */
    public void loadOffers(List<OfferInfo> offers) {
        ViewGroup frameOffer1 = findViewById(R.id.frameOffer1);
        ViewGroup frameOffer2 = findViewById(R.id.frameOffer2);
        ViewGroup frameNotAvailable = findViewById(R.id.frameNotAvailable);

        // Offer views are kept ordered by the price stored in each view's tag
        SortedList<View> offerViews = new SortedList<View>(View.class, new SortedList.Callback() {
            @Override
            public int compare(Object item1, Object item2) {
                // Orders views by the integer price in their tags, lowest first: tags 1999 and
                // 1499 give 500, so the 1499 view comes before the 1999 one.
                return ((Integer) ((View) item1).getTag()) - ((Integer) ((View) item2).getTag());
            }

            @Override
            public void onInserted(int i, int i1) {}

            @Override
            public void onRemoved(int i, int i1) {}

            @Override
            public void onMoved(int i, int i1) {}

            @Override
            public void onChanged(int i, int i1) {}

            @Override
            public boolean areContentsTheSame(Object o, Object o1) {
                // Returning false from areItemsTheSame means two offers with equal prices are both
                // kept as separate entries rather than one replacing the other.
                return false;
            }

            @Override
            public boolean areItemsTheSame(Object o, Object o1) {
                return false;
            }
        });

        try {
            if(offers != null) {
                for (OfferInfo offer : offers) {
                    if ("Amazon".equals(offer.ProviderName)) {
                        // Copied into a final local so the click listener can open this offer's
                        // URL later.
                        final String url = offer.Url;
                        // Inflated without a parent; the view is attached when it is placed into
                        // one of the offer frames below.
                        View amazonView = getLayoutInflater().inflate(R.layout.amazon_offer, null);
                        amazonView.setTag(offer.Price);
                        TextView txtPrice = amazonView.findViewById(R.id.txtPrice);
                        txtPrice.setText(offer.getPriceText());
                        amazonView.findViewById(R.id.btnAmazon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                _core.App.sendScreen(EVENT_BUY_AMAZON[0], EVENT_BUY_AMAZON[1], _product.sku, _core.SessionId);
                                Intent intent = new Intent(LooksCartProductActivity.this, LooksWebActivity.class);
                                intent.putExtra("ProductUrl", url);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                            }
                        });
                        offerViews.add(amazonView);
                    } else if ("Walmart".equals(offer.ProviderName)) {
                        View walmartView = getLayoutInflater().inflate(R.layout.walmart_offer, null);
                        walmartView.setTag(offer.Price);
                        TextView txtPrice = walmartView.findViewById(R.id.txtPrice);
                        txtPrice.setText(offer.getPriceText());
                        WalmartBuyNowButton btnWalmart = walmartView.findViewById(R.id.btnWalmart);
                        // The offer's Sku is handed to the Walmart button as a UPC with quantity
                        // 1.
                        btnWalmart.addItem(new WalmartItem(offer.Sku, WalmartItemIdType.UPC), 1);
                        offerViews.add(walmartView);
                    }
                }
            }

            // At most the two cheapest offers are shown; a third or later one is ignored.
            if (offerViews.size() > 0) {
                frameNotAvailable.setVisibility(View.GONE);
                frameOffer1.addView(offerViews.get(0));
                frameOffer1.setVisibility(View.VISIBLE);

                if (offerViews.size() > 1) {
                    frameOffer2.addView(offerViews.get(1));
                    frameOffer2.setVisibility(View.VISIBLE);
                } else {
                    frameOffer2.setVisibility(View.GONE);
                }
            } else {
                frameOffer1.setVisibility(View.GONE);
                frameOffer2.setVisibility(View.GONE);
                frameNotAvailable.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure while building or placing views is only logged, so the frames can be
            // left partly updated.
            Log.e(TAG, "Error", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    private class LoadOfferTask extends AsyncTask<Void,Void,List<OfferInfo>> {
        private ProductInfo _product;

        public LoadOfferTask(ProductInfo product) {
            _product = product;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "LoadOfferTask.onPreExecute()");
            // Runs on the main thread before doInBackground starts.
            _progressDialog.show();
        }

        @Override
        protected void onPostExecute(List<OfferInfo> offers) {
            Log.d(TAG, "LoadOfferTask.onPostExecute()");
            Integer priceMin = null;
            Integer priceMax = null;
            for (OfferInfo offer : offers) {
                Integer price = null;
                // Prices of zero or below count as missing. Example: Amazon 1999 and Walmart 0
                // give priceAmazon 1999, priceWalmart null, and min = max = 1999.
                if (offer.Price > 0) {
                    price = offer.Price;
                }
                if ("Amazon".equals(offer.ProviderName)) {
                    _product.priceAmazon = price;
                } else if ("Walmart".equals(offer.ProviderName)) {
                    _product.priceWalmart = price;
                }

                if (price != null) {
                    if (priceMin == null || price.intValue() < priceMin.intValue()) {
                        priceMin = price;
                    }
                    if (priceMax == null || price.intValue() > priceMax.intValue()) {
                        priceMax = price;
                    }
                }
            }
            // Both stay null when no offer has a positive price.
            _product.priceMin = priceMin;
            _product.priceMax = priceMax;
            String price = _product.getPriceText();
            TextView txtPrice = findViewById(R.id.txtPrice);
            if (price == null) price = "";
            txtPrice.setText(price);

            loadOffers(offers);

            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }
        }

        @Override
        protected List<OfferInfo> doInBackground(Void... voids) {
            Log.d(TAG, "LoadOfferTask.doInBackground()");
            // Starts as an empty list, so any failure below yields no offers rather than a null
            // result; errors are logged and not rethrown.
            List<OfferInfo> offers = new ArrayList<OfferInfo>();
            try {
                offers = _core.getOffers(LooksCartProductActivity.this, _product.sku);
            } catch (ServerException e) {
                Log.e(TAG, "Error", e);
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            } catch (StorageException e) {
                Log.e(TAG, "Error", e);
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
            return offers;
        }
    }
}
