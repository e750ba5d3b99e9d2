/*
 * Shows a filterable product grid with a left drawer that is locked open; the drawer holds a
 * ViewFlipper wizard of five filter pages (sub-category, attribute, brand, color, price range),
 * and finishing the last page runs a background search whose results fill the grid. The filter
 * option lists live in the shared TryItOnCore object. On each resume the activity either builds a
 * list adapter from a cached list or starts an AsyncTask that fetches the list and then builds the
 * adapter on the UI thread. Each filter's selection summary is mirrored into two labels, one on
 * the main screen and one in the drawer. After onCreate, goTo is the only method that moves the
 * flipper and updates _filtersPage.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelnezo.tryitonme.exceptions.ProductNotFoundException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.views.CustomToast;
import com.pelnezo.tryitonme.views.FilterBrandListAdapter;
import com.pelnezo.tryitonme.views.FilterColorListAdapter;
import com.pelnezo.tryitonme.views.FilterPriceRangeListAdapter;
import com.pelnezo.tryitonme.views.FilterProductAttributeListAdapter;
import com.pelnezo.tryitonme.views.FilterProductListAdapter;
import com.pelnezo.tryitonme.views.FilterSubCategoryExpandableListAdapter;
import com.pelnezo.tryitonme.views.PackageListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LooksProductsActivity extends Activity
{
    private static final String TAG = LooksProductsActivity.class.getName();

    /**
     * Screen names passed alone to the one-argument sendScreen: the filters name is sent when the
     * drawer opens, and the products name when it closes onto results.
     */
    private static final String SCREEN_NAME_FILTERS = "LooksFilters screen";
    private static final String SCREEN_NAME_PRODUCTS = "LooksProducts screen";
    /**
     * Each EVENT_ array is a two-element pair; element 0 and element 1 are passed as the first two
     * sendScreen arguments, followed by a label (often empty, the sku for product clicks, the
     * filter summary for searches) and the session id.
     */
    private static final String[] EVENT_HOME_CLICKED = { "LooksProducts", "Home clicked" };
    private static final String[] EVENT_BACK_CLICKED = { "LooksProducts", "Back clicked" };
    private static final String[] EVENT_FAVORITES_CLICKED = { "LooksProducts", "Favorites button clicked" };
    private static final String[] EVENT_CART_CLICKED = { "LooksProducts", "Cart button clicked" };
    private static final String[] EVENT_FILTER_CLICKED = { "LooksProducts", "Filter clicked" };
    private static final String[] EVENT_PRODUCT_ADDED_TO_CART = { "LooksProducts", "Cart bar on" };
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = { "LooksProducts", "Cart bar off" };
    private static final String[] EVENT_CLOSE_APP = { "LooksProducts", "Close application" };
    private static final String[] EVENT_LOOKS_GRID_VIEW_CLICKED = { "LooksProducts", "Looks grid view clicked" };
    private static final String[] EVENT_LOOKS_FEED_VIEW_CLICKED = { "LooksProducts", "Looks feed view clicked" };
    private static final String[] EVENT_APPLY_FILTERS = { "LooksFilters", "Apply filters" };
    private static final String[] EVENT_PRODUCT_CLICKED = { "LooksProducts", "Product clicked" };

    private static final float IMAGE_BUTTON_ALPHA_FULL = 1.0f;
    private static final float IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT = 0.6f;

    // Filter flipper indices
    private static final int FLIPPER_INDEX_SUB_CATEGORY = 0;
    /**
     * These values are the child positions handed to ViewFlipper.setDisplayedChild, so they must
     * follow the order of the flipper's children; the Next and Back handlers also step by plus or
     * minus one, which relies on the values running consecutively from 0 to 4.
     */
    private static final int FLIPPER_INDEX_ATTRIBUTE = 1;
    private static final int FLIPPER_INDEX_BRAND = 2;
    private static final int FLIPPER_INDEX_COLOR = 3;
    private static final int FLIPPER_INDEX_PRICE_RANGE = 4;

    /**
     * Shared state this screen reads and writes: cached filter lists, the last search results and
     * grid position, product attributes, favorites and cart, the analytics sender and the session
     * id.
     */
    private TryItOnCore _core;

    /**
     * Its item count serves as the "results are on screen" test in onBackPressed and
     * flipperFilterBackPressed.
     */
    private GridView _lstGrid;

    private DrawerLayout _drawerLayout;
    private LinearLayout _drawerFrame;
    private ViewFlipper _flipperFilters;
    private ListView _lstProductAttributes;
    /**
     * Created in loadSubCategories right after _subCategoryListAdapter, so whenever the
     * sub-category adapter is non-null this one is too; flipperFilterNextPressed dereferences it
     * on that basis.
     */
    private FilterProductAttributeListAdapter _productAttributeListAdapter;
    private ExpandableListView _lstSubCategories;
    /**
     * Stays null until the categories are available; every "is a sub-category selected" check
     * treats null as nothing selected.
     */
    private FilterSubCategoryExpandableListAdapter _subCategoryListAdapter;
    private ListView _lstBrands;
    private FilterBrandListAdapter _brandListAdapter;
    private ListView _lstColors;
    private FilterColorListAdapter _colorListAdapter;
    private ListView _lstPriceRanges;
    private FilterPriceRangeListAdapter _priceRangeListAdapter;

    /**
     * Each filter has a pair of summary labels, one for the main screen and one ending in Drawer;
     * every selection change, reset and adapter rebuild writes the adapter's getSummary() into
     * both so the two never disagree.
     */
    private TextView _txtSelectedSubCategory;
    private TextView _txtSelectedSubCategoryDrawer;
    private TextView _txtSelectedProductAttribute;
    private TextView _txtSelectedProductAttributeDrawer;
    private TextView _txtSelectedBrand;
    private TextView _txtSelectedBrandDrawer;
    private TextView _txtSelectedColor;
    private TextView _txtSelectedColorDrawer;
    private TextView _txtSelectedPriceRange;
    private TextView _txtSelectedPriceRangeDrawer;
    private TextView _txtResultCount;

    /**
     * Main-screen shortcuts that open the drawer directly on one filter page.
     */
    View _btnSelectedSubCategory;
    View _btnSelectedBrand;
    View _btnSelectedColor;
    View _btnSelectedPriceRange;

    /**
     * Drawer-side counterparts of the shortcuts above; the drawer is already open, so these only
     * switch the flipper page.
     */
    View _btnSelectedSubCategoryDrawer;
    View _btnSelectedBrandDrawer;
    View _btnSelectedColorDrawer;
    View _btnSelectedPriceRangeDrawer;

    /**
     * Spinner shown only while LoadProductsTask runs.
     */
    private ProgressDialog _progressDialog;

    private PackageListAdapter _packageGridAdapter;
    private PackageListAdapter _packageListAdapter;

    /**
     * Replaced by a new adapter on every loadProducts call.
     */
    private FilterProductListAdapter _productGridAdapter;

    /**
     * Index of the flipper child currently displayed; goTo compares the target page with it to
     * pick the slide direction and then overwrites it.
     */
    private int _filtersPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_looks_products);

        _core = TryItOnCore.getInstance(this);

        _core.restartAppIfTimeout(this);

        // Matches the ViewFlipper's default first child, so a first
        // goTo(FLIPPER_INDEX_SUB_CATEGORY) sees equal pages and runs without animation.
        _filtersPage = 0;

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

                // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so
                // back from the start screen cannot return here; the core is logged out after the
                // new activity is requested and before this one finishes.
                Intent intent = new Intent(LooksProductsActivity.this, StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                LooksProductsActivity.this.startActivity(intent);
                LooksProductsActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                _core.logOut();
                LooksProductsActivity.this.finish();
            }
        });

        findViewById(R.id.btnFavorites).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _core.App.sendScreen(EVENT_FAVORITES_CLICKED[0], EVENT_FAVORITES_CLICKED[1], "", _core.SessionId);

                // Navigation happens only when there is something to list; an empty favorites set
                // gives a short toast instead.
                if (!_core.isFavoritesEmpty())
                {
                    Intent intent = new Intent(LooksProductsActivity.this, LooksFavoritesActivity.class);
                    LooksProductsActivity.this.startActivity(intent);
                    LooksProductsActivity.this
                            .overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                }
                else
                    CustomToast.show(LooksProductsActivity.this,
                            LooksProductsActivity.this.getString(R.string.txt_no_favorite_products), false);
            }
        });

        findViewById(R.id.btnCart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _core.App.sendScreen(EVENT_CART_CLICKED[0], EVENT_CART_CLICKED[1], "", _core.SessionId);

                // Same guard as for favorites: an empty cart produces a toast rather than opening
                // the cart screen.
                if (!_core.isCartItemsEmpty())
                {
                    Intent intent = new Intent(LooksProductsActivity.this, LooksCartActivity.class);
                    LooksProductsActivity.this.startActivity(intent);
                    LooksProductsActivity.this
                            .overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                }
                else
                    CustomToast.show(LooksProductsActivity.this,
                            LooksProductsActivity.this.getString(R.string.txt_no_cart_products), false);
            }
        });

        // Grid view
        _lstGrid = findViewById(R.id.lstGrid);

        // Recommendation mode
        final Switch switchRecommendationMode = findViewById(R.id.switchRecommendationMode);
        final View frameRecommendationMode = findViewById(R.id.frameRecommendationMode);
        // The switch frame is shown only when the core enables the feature; the switch starts from
        // _core.RecommendationMode and each toggle writes straight back to that field, so the
        // value lives in the core rather than in this activity.
        if (_core.RecommendationModeEnabled)
        {
            frameRecommendationMode.setVisibility(View.VISIBLE);

            switchRecommendationMode.setChecked(_core.RecommendationMode);
            switchRecommendationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    _core.RecommendationMode = isChecked;
                }
            });
        }
        else
        {
            frameRecommendationMode.setVisibility(View.GONE);
        }

        _drawerLayout = findViewById(R.id.drawer_layout);
        // Locking stops the user from swiping the drawer shut; the code below still opens and
        // closes it with openDrawer and closeDrawer, for example when a search starts or when
        // cached results are shown.
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

        _drawerFrame = findViewById(R.id.left_drawer);

        // Filter lists
        _lstSubCategories = findViewById(R.id.lstSubCategories);
        _lstProductAttributes = findViewById(R.id.lstProductAttributes);
        _lstBrands = findViewById(R.id.lstBrands);
        _lstColors = findViewById(R.id.lstColors);
        _lstPriceRanges = findViewById(R.id.lstPriceRanges);

        _btnSelectedSubCategory = findViewById(R.id.btnSelectedSubCategory);
        _btnSelectedBrand = findViewById(R.id.btnSelectedBrand);
        _btnSelectedColor = findViewById(R.id.btnSelectedColor);
        _btnSelectedPriceRange = findViewById(R.id.btnSelectedPriceRange);

        _btnSelectedSubCategoryDrawer = findViewById(R.id.btnSelectedSubCategoryDrawer);
        _btnSelectedBrandDrawer = findViewById(R.id.btnSelectedBrandDrawer);
        _btnSelectedColorDrawer = findViewById(R.id.btnSelectedColorDrawer);
        _btnSelectedPriceRangeDrawer = findViewById(R.id.btnSelectedPriceRangeDrawer);

        _txtSelectedSubCategory = findViewById(R.id.txtSelectedSubCategory);
        _txtSelectedSubCategoryDrawer = findViewById(R.id.txtSelectedSubCategoryDrawer);
        _txtSelectedBrand = findViewById(R.id.txtSelectedBrand);
        _txtSelectedBrandDrawer = findViewById(R.id.txtSelectedBrandDrawer);
        _txtSelectedColor = findViewById(R.id.txtSelectedColor);
        _txtSelectedColorDrawer = findViewById(R.id.txtSelectedColorDrawer);
        _txtSelectedPriceRange = findViewById(R.id.txtSelectedPriceRange);
        _txtSelectedPriceRangeDrawer = findViewById(R.id.txtSelectedPriceRangeDrawer);
        _txtSelectedProductAttribute = findViewById(R.id.txtSelectedProductAttribute);
        _txtSelectedProductAttributeDrawer = findViewById(R.id.txtSelectedProductAttributeDrawer);
        _txtResultCount = findViewById(R.id.txtResultCount);

        _flipperFilters = findViewById(R.id.flipperFilters);

        findViewById(R.id.btnFiltersBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                flipperFilterBackPressed();
            }
        });

        findViewById(R.id.btnFiltersNext).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                flipperFilterNextPressed();
            }
        });

        findViewById(R.id.btnFiltersReset).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears every loaded filter selection and returns the flipper to the first page;
                // filters whose adapters are not built yet are left untouched by resetFilters.
                resetFilters();
                goTo(FLIPPER_INDEX_SUB_CATEGORY);
            }
        });

        _progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Neither a tap outside nor the back key dismisses the spinner, so it stays up until
        // LoadProductsTask.onPostExecute or onDestroy dismisses it.
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(false);

        final View btnFilters = findViewById(R.id.btnFilters);

        _btnSelectedSubCategory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only when the drawer is closed does this open it and jump to the sub-category
                // page; if it is already open the tap does nothing.
                if (!_drawerLayout.isDrawerOpen(Gravity.LEFT))
                {
                    _drawerLayout.openDrawer(Gravity.LEFT);

                    _core.App.sendScreen(SCREEN_NAME_FILTERS);

                    goTo(FLIPPER_INDEX_SUB_CATEGORY);
                }
            }
        });

        _btnSelectedBrand.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Brand, color and price pages apply only after a sub-category is chosen; a null
                // adapter (categories still loading) counts as no selection, so the user gets a
                // toast instead of the page.
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty())
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_select_category),
                            false);
                }
                else
                {
                    _drawerLayout.openDrawer(Gravity.LEFT);

                    _core.App.sendScreen(SCREEN_NAME_FILTERS);

                    goTo(FLIPPER_INDEX_BRAND);
                }
            }
        });

        _btnSelectedColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty())
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_select_category),
                            false);
                }
                else
                {
                    _drawerLayout.openDrawer(Gravity.LEFT);

                    _core.App.sendScreen(SCREEN_NAME_FILTERS);

                    goTo(FLIPPER_INDEX_COLOR);
                }
            }
        });

        _btnSelectedPriceRange.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty())
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_select_category),
                            false);
                }
                else
                {
                    _drawerLayout.openDrawer(Gravity.LEFT);

                    _core.App.sendScreen(SCREEN_NAME_FILTERS);

                    goTo(FLIPPER_INDEX_PRICE_RANGE);
                }
            }
        });

        _btnSelectedSubCategoryDrawer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The sub-category page is the wizard's first step, so it needs no selection
                // check.
                goTo(FLIPPER_INDEX_SUB_CATEGORY);
            }
        });

        _btnSelectedBrandDrawer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same selection guard as the main-screen brand button, but without opening the
                // drawer, which is already showing.
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty())
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_select_category),
                            false);
                }
                else
                {
                    goTo(FLIPPER_INDEX_BRAND);
                }
            }
        });

        _btnSelectedColorDrawer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty())
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_select_category),
                            false);
                }
                else
                {
                    goTo(FLIPPER_INDEX_COLOR);
                }
            }
        });

        _btnSelectedPriceRangeDrawer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty())
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_select_category),
                            false);
                }
                else
                {
                    goTo(FLIPPER_INDEX_PRICE_RANGE);
                }
            }
        });

        btnFilters.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _core.App.sendScreen(SCREEN_NAME_FILTERS);

                // Opens the drawer on whatever page _filtersPage already shows; no goTo is called
                // here.
                _drawerLayout.openDrawer(_drawerFrame);
            }
        });

        resetFilters();
    }

    /**
     * Shows flipper page `page` and records it in _filtersPage. The direction comes from comparing
     * with the current page: going from 3 (color) to 1 (attribute) slides the new page in from the
     * left, and going from 0 to 2 slides it in from the right. Equal pages clear both animations,
     * so re-selecting the shown page produces no transition.
     */
    private void goTo(int page)
    {
        if (page < _filtersPage) {
            // This will be used to slide new view from our left,
            // and  current view from left to right out of the screen.
            _flipperFilters.setInAnimation(this, R.anim.flipper_in_from_left);
            _flipperFilters.setOutAnimation(this, R.anim.flipper_out_to_right);
        } else if (page > _filtersPage) {
            // This will be used to slide new view from our right,
            // and  current view from right to left out of the screen.
            _flipperFilters.setInAnimation(this, R.anim.flipper_in_from_right);
            _flipperFilters.setOutAnimation(this, R.anim.flipper_out_to_left);
        } else {
            _flipperFilters.setInAnimation(null);
            _flipperFilters.setOutAnimation(null);
        }

        // This is where we actually show the given child.
        _flipperFilters.setDisplayedChild(page);

        _filtersPage = page;
    }

    /**
     * Logs the product's sku, then leaves this screen: if the core already holds a before image
     * the product opens in the preview screen, otherwise in the upload screen. The sku travels as
     * the ScanSku extra, and the clear-task flags plus finish() mean this activity is not kept on
     * the back stack; a later instance rebuilds itself from the core in onResume.
     */
    private void productPressed(ProductInfo product)
    {
        _core.App.sendScreen(EVENT_PRODUCT_CLICKED[0], EVENT_PRODUCT_CLICKED[1], product.sku, _core.SessionId);

        Intent intent;

        if (_core.ImageBefore != null) {
            intent = new Intent(LooksProductsActivity.this, LooksPreviewActivity.class);

        } else {
            intent = new Intent(LooksProductsActivity.this, LooksUploadActivity.class);
        }

        intent.putExtra("ScanSku", product.sku);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        LooksProductsActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        LooksProductsActivity.this.finish();
    }

    /**
     * Resets each filter in turn; each helper skips its filter while its adapter is still null, so
     * this can run before the lists finish loading. Product attributes have no separate reset
     * because resetSubCategories clears them.
     */
    private void resetFilters()
    {
        Log.d(TAG, "resetFilters start");

        resetSubCategories();

        resetBrands();

        resetColors();

        resetPriceRanges();
    }

    /**
     * Clears sub-category selections and collapses every group, then empties the product
     * attributes, which belong to the selected sub-category. Both halves check their own adapter,
     * and loadSubCategories always creates the two adapters together.
     */
    private void resetSubCategories()
    {
        if (_subCategoryListAdapter != null)
        {
            _subCategoryListAdapter.resetSelections();

            final int count = _subCategoryListAdapter.getGroupCount();
            for (int i = 0; i < count; i++)
                _lstSubCategories.collapseGroup(i);

            _txtSelectedSubCategory.setText(_subCategoryListAdapter.getSummary());
            _txtSelectedSubCategoryDrawer.setText(_subCategoryListAdapter.getSummary());
        }

        if (_productAttributeListAdapter != null)
        {
            // Clear the product attributes
            _core.ProductAttributes = new ArrayList<>();

            // The adapter gets the new empty list, so the attribute page and both labels show no
            // attributes until a sub-category is picked again; flipperFilterNextPressed then skips
            // the empty attribute page.
            _productAttributeListAdapter.setItems(_core.ProductAttributes);
            _txtSelectedProductAttribute.setText(_productAttributeListAdapter.getSummary());
            _txtSelectedProductAttributeDrawer.setText(_productAttributeListAdapter.getSummary());
        }
    }

    /**
     * Same pattern as the other resets: clear the selections, then refresh both labels from
     * getSummary(); nothing happens while brands are still loading.
     */
    private void resetBrands()
    {
        if (_brandListAdapter != null) {
            _brandListAdapter.resetSelections();

            _txtSelectedBrand.setText(_brandListAdapter.getSummary());
            _txtSelectedBrandDrawer.setText(_brandListAdapter.getSummary());
        }    }

    private void resetColors()
    {
        if (_colorListAdapter != null) {
            _colorListAdapter.resetSelections();

            _txtSelectedColor.setText(_colorListAdapter.getSummary());
            _txtSelectedColorDrawer.setText(_colorListAdapter.getSummary());
        }
    }

    private void resetPriceRanges()
    {
        if (_priceRangeListAdapter != null) {
            _priceRangeListAdapter.resetSelections();

            _txtSelectedPriceRange.setText(_priceRangeListAdapter.getSummary());
            _txtSelectedPriceRangeDrawer.setText(_priceRangeListAdapter.getSummary());
        }
    }

    /**
     * Rebuilds the screen from the core each time it comes to the front. For each of the four
     * filter sources it either builds the adapter at once from the cached list or starts a task
     * that fetches the list and builds the adapter in onPostExecute. It then shows pending
     * notifications, chooses between the results view and the filter wizard, and refreshes the
     * favorites and cart badges.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (_core.Categories != null)
        {
            loadSubCategories();
        }
        else
        {
            _loadSubCategoryTask = new LoadSubCategoriesTask();

            // On HONEYCOMB and later a plain execute() runs tasks one at a time on a single
            // thread, so the thread pool is named explicitly to let the fetches overlap; the
            // execute() fallback covers older levels, where executeOnExecutor does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                _loadSubCategoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                _loadSubCategoryTask.execute();
        }

        if (_core.BrowseBrands != null)
        {
            loadBrands();
        }
        else
        {
            _loadBrandsTask = new LoadBrandsTask();
            _loadBrandsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (_core.ColorFamilies != null)
        {
            loadColors();
        }
        else
        {
            _loadColorsTask = new LoadColorsTask();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                _loadColorsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                _loadColorsTask.execute();
        }

        if (_core.PriceRanges != null)
        {
            loadPriceRanges();
        }
        else
        {
            _loadPriceRangesTask = new LoadPriceRangesTask();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                _loadPriceRangesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                _loadPriceRangesTask.execute();
        }

        // Notifications held by the core are shown in a dialog on every resume for as long as the
        // list is non-empty.
        if ((_core.Notifications != null) && !_core.Notifications.isEmpty())
        {
            _core.showNotificationsDialog(this, _core.Notifications);
        }

        // Cached results from an earlier search are shown at the saved scroll position and the
        // drawer is closed; the products screen is logged only if the drawer was actually open.
        if ((_core.BrowseProducts != null) && !_core.BrowseProducts.isEmpty())
        {
            loadProducts(_core.BrowseProducts,
                    _core.BrowseProductsPosition,
                    "Found " + _core.BrowseProducts.size() + " products");

            // Products are shown, close the drawer layout
            if(_drawerLayout.isDrawerOpen(Gravity.LEFT)){
                _drawerLayout.closeDrawer(Gravity.LEFT);

                // Send screen
                _core.App.sendScreen(SCREEN_NAME_PRODUCTS);
            }
        }
        else
        {
            // With no results yet, the drawer opens on the first filter page so the user starts by
            // choosing filters.
            _drawerLayout.openDrawer(Gravity.LEFT);

            // Filters screen
            _core.App.sendScreen(SCREEN_NAME_FILTERS);

            goTo(FLIPPER_INDEX_SUB_CATEGORY);
        }

        final View btnFavorites = findViewById(R.id.btnFavorites);
        final TextView txtFavoritesBadge = findViewById(R.id.txtFavoritesBadge);

        // The badges are recomputed on every resume, so returning from another screen shows the
        // current counts; an empty set hides the badge but keeps its space (INVISIBLE rather than
        // GONE).
        if (!_core.isFavoritesEmpty())
        {
            txtFavoritesBadge.setVisibility(View.VISIBLE);
            txtFavoritesBadge.setText(String.valueOf(_core.getFavorites().size()));
        }
        else
        {
            txtFavoritesBadge.setVisibility(View.INVISIBLE);
        }

        final View btnCart = findViewById(R.id.btnCart);
        final TextView txtCartBadge = findViewById(R.id.txtCartBadge);

        if (!_core.isCartItemsEmpty())
        {
            txtCartBadge.setVisibility(View.VISIBLE);
            txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));
        }
        else
        {
            txtCartBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        // Saves the first visible grid position so the next onResume can pass it to loadProducts
        // and scroll back; for example, if item 12 is at the top it is later restored with
        // setSelection(12).
        _core.BrowseProductsPosition = _lstGrid.getFirstVisiblePosition();

        Log.d(TAG, "_lstGrid.getFirstVisiblePosition() = " + _lstGrid.getSelectedItemPosition());

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed first.
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }

        // Each task field is null if that list was already cached. cancel(true) interrupts a
        // running fetch, and a cancelled AsyncTask receives onCancelled instead of onPostExecute,
        // so none of the load methods then touches this activity's views.
        if (_loadColorsTask != null) {
            _loadColorsTask.cancel(true);
        }

        if (_loadBrandsTask != null) {
            _loadBrandsTask.cancel(true);
        }

        if (_loadSubCategoryTask != null) {
            _loadSubCategoryTask.cancel(true);
        }

        if (_loadProductsTask != null) {
            _loadProductsTask.cancel(true);
        }

        if (_loadPriceRangesTask != null) {
            _loadPriceRangesTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Advances the wizard from the page stored in _filtersPage; pages outside 0 to 4 are ignored.
     */
    private void flipperFilterNextPressed() {

        switch (_filtersPage) {

            case FLIPPER_INDEX_SUB_CATEGORY:
                // The sub-category page requires a selection. When one exists,
                // _productAttributeListAdapter is non-null because it is built alongside the
                // sub-category adapter; if the selected sub-category has no attributes, the
                // attribute page is skipped and the wizard goes straight from 0 to 2.
                if (_subCategoryListAdapter == null || _subCategoryListAdapter.getSelected().isEmpty()) {
                    CustomToast.show(this, getString(R.string.txt_select_category), false);
                } else {
                    // Product attribute fragment view
                    if (_productAttributeListAdapter.isEmpty()) {
                        goTo(FLIPPER_INDEX_BRAND);
                    } else {
                        goTo(FLIPPER_INDEX_ATTRIBUTE);
                    }
                }
                break;

            // Middle pages simply step forward by one: 1 to 2, 2 to 3, 3 to 4.
            case FLIPPER_INDEX_ATTRIBUTE:
            case FLIPPER_INDEX_BRAND:
            case FLIPPER_INDEX_COLOR:
                goTo(_filtersPage + 1);
                break;

            // The price page ends the wizard. The flipper is put back on page 0 before the drawer
            // closes so the next opening starts there, and the search then runs in a new
            // LoadProductsTask.
            case FLIPPER_INDEX_PRICE_RANGE:
                // Close drawer
                goTo(FLIPPER_INDEX_SUB_CATEGORY);
                _drawerLayout.closeDrawer(Gravity.LEFT);

                // Send screen
                _core.App.sendScreen(SCREEN_NAME_PRODUCTS);

                // Load products
                _loadProductsTask = new LoadProductsTask();
                _loadProductsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            default:
                break;
        }
    }

    /**
     * Steps the wizard back. From page 0 it closes the drawer when results are on the grid and
     * otherwise finishes the activity. Attribute and brand both return to 0, so backing out of
     * brand skips the attribute page even when it was visited; color and price step back by one.
     */
    private void flipperFilterBackPressed() {

        switch (_filtersPage) {

            case FLIPPER_INDEX_SUB_CATEGORY:
                if (_lstGrid.getCount() > 0) {
                    _drawerLayout.closeDrawer(Gravity.LEFT);

                    // Products screen
                    _core.App.sendScreen(SCREEN_NAME_PRODUCTS);
                } else {
                    finish();
                }
                break;
            case FLIPPER_INDEX_ATTRIBUTE:
            case FLIPPER_INDEX_BRAND:
                goTo(FLIPPER_INDEX_SUB_CATEGORY);
                break;
            case FLIPPER_INDEX_COLOR:
            case FLIPPER_INDEX_PRICE_RANGE:
                goTo(_filtersPage - 1);
                break;
            default:
                break;
        }
    }

    /**
     * The system back key walks the filter pages only when the drawer is open and results exist;
     * with no results, or with the drawer closed, the default behaviour finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);

        if (_drawerLayout.isDrawerOpen(Gravity.LEFT) && _lstGrid.getCount() > 0)
        {
            flipperFilterBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Puts a product list into the grid with a new adapter, shows the title in the result-count
     * label and restores the scroll. The adapter receives the core and the favorites and cart
     * badges and buttons, and its paint callback stores the tapped position before opening the
     * product. A position of 0 needs no setSelection because the grid starts at the top after
     * setAdapter.
     */
    private void loadProducts(List<ProductInfo> products, int currentPosition, String title)
    {
        Log.d(TAG, "=========== loadProducts()");

        _txtResultCount.setText(title);

        _productGridAdapter = new FilterProductListAdapter(this,
                products,
                _core,
                (TextView) findViewById(R.id.txtFavoritesBadge),
                findViewById(R.id.btnFavorites),
                (TextView) findViewById(R.id.txtCartBadge),
                findViewById(R.id.btnCart),
                new FilterProductListAdapter.OnPaintListener()
                {
                    @Override
                    public void paintProduct(ProductInfo product, int position)
                    {
                        _core.BrowseProductsPosition = position;
                        productPressed(product);
                    }
                });

        _lstGrid.setAdapter(_productGridAdapter);

        if (currentPosition > 0) {
            _lstGrid.setSelection(currentPosition);
        }

        Log.d(TAG, "End load products");

        // The grid and feed view buttons are enabled here, once a list (possibly empty) has been
        // set.
        findViewById(R.id.btnGridView).setEnabled(true);
        findViewById(R.id.btnFeedView).setEnabled(true);
    }

    /**
     * Builds the analytics label for a search. An adapter whose list failed to load gives a null
     * list, or null prices. A null list prints as "null", and so does a null price under %.2f.
     * Example: sub-categories 3 and 7, no brands, min 10 and max null give
     * "SubCategories:3,7, Brands:, Colors:..., MinPrice:10.00, MaxPrice:null".
     */
    private String createFiltersLabel()
    {
        List<Integer> subCategoryIDs = _subCategoryListAdapter != null ? _subCategoryListAdapter.getSelected() : null;
        List<Integer> brandIDs = _brandListAdapter != null ? _brandListAdapter.getSelected() : null;
        List<String> colors = _colorListAdapter != null ? _colorListAdapter.getSelected() : null;
        // A missing price adapter yields a pair of nulls, so minMax.first and minMax.second can be
        // read below without a null check.
        Pair<Double, Double> minMax = _priceRangeListAdapter != null ? _priceRangeListAdapter.getSelected() : new Pair<Double, Double>(null, null);

        // This runs on the search task's worker thread; %.2f formats with the default locale, so
        // the decimal separator may be a comma.
        String label = String.format("SubCategories:%s, Brands:%s, Colors:%s, MinPrice:%.2f, MaxPrice:%.2f",
                subCategoryIDs != null ? TextUtils.join(",", subCategoryIDs) : "null",
                brandIDs != null ? TextUtils.join(",", brandIDs) : "null",
                colors != null ? TextUtils.join(",", colors) : "null",
                minMax.first,
                minMax.second);

        Log.d(TAG, label);

        return label;
    }

    /**
     * When both ends are null the result is the localized "all" text. Otherwise a missing minimum
     * prints as 0 and a missing maximum as a space: min 10 and max null give "10.00$ -  $", and
     * min null and max 25.5 give "0$ - 25.50$".
     */
    private String formatPriceRangeSummary(Double minPrice, Double maxPrice)
    {
        String summary;
        if ((minPrice == null) && (maxPrice == null))
        {
            summary = getString(R.string.txt_all);
        }
        else
        {
            String min = minPrice != null ? toDollarsString(minPrice) : "0";
            String max = maxPrice != null ? toDollarsString(maxPrice) : " ";

            summary = min + "$ - " + max + "$";
        }

        return summary;
    }

    /**
     * Formats with two decimals in the default locale, so 7.5 becomes "7.50"; null gives an empty
     * string.
     */
    private String toDollarsString(Double price)
    {
        String priceStr;

        if (price != null)
        {
            priceStr = String.format("%.2f", price);
        }
        else
        {
            priceStr = "";
        }

        return priceStr;
    }

    /**
     * Builds the sub-category and product-attribute adapters from the core and wires their click
     * handlers. It does nothing while _core.Categories is null, which lets LoadSubCategoriesTask
     * call it whatever the fetch returned.
     */
    private void loadSubCategories()
    {
        if (_core.Categories != null)
        {
            Log.d(TAG, "Start load sub categories");

            _subCategoryListAdapter = new FilterSubCategoryExpandableListAdapter(this, _core.Categories);
            _txtSelectedSubCategory.setText(_subCategoryListAdapter.getSummary());
            _txtSelectedSubCategoryDrawer.setText(_subCategoryListAdapter.getSummary());

            _lstSubCategories.setAdapter(_subCategoryListAdapter);
            _lstSubCategories.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Toggles the tapped child, then replaces the core's attribute list with the
                    // one from getSelectedSubCategory(), or with an empty list if it has none, so
                    // the attribute page always matches the current sub-category.
                    _subCategoryListAdapter.toggleSelected(groupPosition, childPosition);

                    _txtSelectedSubCategory.setText(_subCategoryListAdapter.getSummary());
                    _txtSelectedSubCategoryDrawer.setText(_subCategoryListAdapter.getSummary());

                    // Load product attributes for new sub-category
                    _core.ProductAttributes = _subCategoryListAdapter.getSelectedSubCategory().ProductAttributes;
                    if (_core.ProductAttributes == null) {
                        _core.ProductAttributes = new ArrayList<>();
                    }
                    _productAttributeListAdapter.setItems(_core.ProductAttributes);
                    _txtSelectedProductAttribute.setText(_productAttributeListAdapter.getSummary());
                    _txtSelectedProductAttributeDrawer.setText(_productAttributeListAdapter.getSummary());

                    // Go to next
                    flipperFilterNextPressed();

                    // Just before this, the wizard advances through flipperFilterNextPressed, so
                    // the same selection check and empty-attribute skip apply as for the Next
                    // button; if the toggle left nothing selected, the toast appears and the page
                    // stays. Returning false reports the click to the ExpandableListView as not
                    // handled.
                    return false;
                }

            });

            // Product attributes
            if (_core.ProductAttributes == null) {
                _core.ProductAttributes = new ArrayList<>();
            }
            // Attributes already in the core are reused; the adapter is recreated on every call,
            // right after the sub-category adapter, which keeps the two non-null together.
            _productAttributeListAdapter = new FilterProductAttributeListAdapter(this, _core.ProductAttributes, true);

            _lstProductAttributes.setAdapter(_productAttributeListAdapter);
            _txtSelectedProductAttribute.setText(_productAttributeListAdapter.getSummary());
            _txtSelectedProductAttributeDrawer.setText(_productAttributeListAdapter.getSummary());

            _lstProductAttributes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggles one attribute and refreshes both summary labels; the attribute
                    // choice is only read when the search runs.
                    _productAttributeListAdapter.toggleSelected(position);

                    _txtSelectedProductAttribute.setText(_productAttributeListAdapter.getSummary());
                    _txtSelectedProductAttributeDrawer.setText(_productAttributeListAdapter.getSummary());
                }
            });
        }
    }

    /**
     * Builds the brand adapter from _core.BrowseBrands with no null check of its own;
     * LoadBrandsTask calls it only after a successful fetch and catches and logs anything it
     * throws.
     */
    private void loadBrands()
    {
        Log.d(TAG, "=========== loadBrands()");

        _brandListAdapter = new FilterBrandListAdapter(this, _core.BrowseBrands, true);

        _txtSelectedBrand.setText(_brandListAdapter.getSummary());
        _txtSelectedBrandDrawer.setText(_brandListAdapter.getSummary());

        _lstBrands.setAdapter(_brandListAdapter);
        _lstBrands.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap toggles the brand and refreshes both labels; the color and price lists
                // below follow the same toggle-then-refresh pattern.
                _brandListAdapter.toggleSelected(position);

                _txtSelectedBrand.setText(_brandListAdapter.getSummary());
                _txtSelectedBrandDrawer.setText(_brandListAdapter.getSummary());
            }
        });
    }

    /**
     * Unlike loadBrands, this and loadPriceRanges guard against a null source list and then leave
     * the adapter null, which the reset helpers tolerate.
     */
    private void loadColors()
    {
        Log.d(TAG, "=========== loadColors()");

        if (_core.ColorFamilies != null)
        {
            Log.d(TAG, "Start load sub categories");

            _colorListAdapter = new FilterColorListAdapter(this, _core.ColorFamilies, true);

            _txtSelectedColor.setText(_colorListAdapter.getSummary());
            _txtSelectedColorDrawer.setText(_colorListAdapter.getSummary());

            _lstColors.setAdapter(_colorListAdapter);
            _lstColors.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    _colorListAdapter.toggleSelected(position);

                    _txtSelectedColor.setText(_colorListAdapter.getSummary());
                    _txtSelectedColorDrawer.setText(_colorListAdapter.getSummary());
                }
            });
        }
    }

    private void loadPriceRanges()
    {
        Log.d(TAG, "=========== loadPriceRanges()");

        if (_core.PriceRanges != null) {

            _priceRangeListAdapter = new FilterPriceRangeListAdapter(this, _core.PriceRanges, true);

            _txtSelectedPriceRange.setText(_priceRangeListAdapter.getSummary());
            _txtSelectedPriceRangeDrawer.setText(_priceRangeListAdapter.getSummary());
            _lstPriceRanges.setAdapter(_priceRangeListAdapter);
            _lstPriceRanges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    _priceRangeListAdapter.toggleSelected(position);

                    _txtSelectedPriceRange.setText(_priceRangeListAdapter.getSummary());
                    _txtSelectedPriceRangeDrawer.setText(_priceRangeListAdapter.getSummary());
                }
            });
        }
    }

    /**
     * Kept so onDestroy can cancel whichever tasks were started; each new search replaces
     * _loadProductsTask with a fresh task.
     */
    private LoadBrandsTask _loadBrandsTask;
    private LoadColorsTask _loadColorsTask;
    private LoadSubCategoriesTask _loadSubCategoryTask;
    private LoadProductsTask _loadProductsTask;
    private LoadPriceRangesTask _loadPriceRangesTask;

    /**
     * Fetches brands through _core.getBrands on a worker thread. Any exception is logged and
     * reported as false, and onPostExecute builds the brand list on the UI thread only when the
     * result is true.
     */
    private class LoadBrandsTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "LoadBrandsTask.onPreExecute()");
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            Log.d(TAG, "LoadBrandsTask.onPostExecute()");

            // doInBackground returns a primitive boolean, boxed and never null, so unboxing
            // success here cannot throw.
            if (success)
            {
                try
                {
                    loadBrands();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error", e);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "LoadBrandTask.doInBackground()");

            boolean success = false;

            try
            {
                success = _core.getBrands(LooksProductsActivity.this);
            }
            catch (ServerException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (StorageException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }

            return success;
        }
    }

    /**
     * Same flow as LoadBrandsTask, fetching color families through _core.getColorFamilies and
     * building the list with loadColors.
     */
    private class LoadColorsTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "LoadColorsTask.onPreExecute()");
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            Log.d(TAG, "LoadColorsTask.onPostExecute()");

            if (success)
            {
                try
                {
                    loadColors();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error", e);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "LoadColorsTask.doInBackground()");

            boolean success = false;

            try
            {
                success = _core.getColorFamilies(LooksProductsActivity.this);
            }
            catch (ServerException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (StorageException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }

            return success;
        }
    }

    /**
     * Fetches categories through _core.getCategories. Unlike the other fetch tasks, onPostExecute
     * ignores success and calls loadSubCategories anyway; that method does nothing while
     * _core.Categories is null.
     */
    private class LoadSubCategoriesTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "LoadSubCategoriesTask.onPreExecute()");
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            Log.d(TAG, "LoadSubCategoriesTask.onPostExecute()");

            loadSubCategories();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "LoadSubCategoriesTask.doInBackground()");

            boolean success = false;

            try
            {
                success = _core.getCategories(LooksProductsActivity.this);
            }
            catch (ProductNotFoundException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (StorageException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (ServerException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }

            return success;
        }
    }

    /**
     * Runs one search. onPreExecute shows the spinner on the UI thread, doInBackground reads every
     * filter selection and calls _core.searchProducts, and onPostExecute shows the results or an
     * empty grid and hides the spinner.
     */
    private class LoadProductsTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "LoadProductsTask.onPreExecute()");

            _progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            Log.d(TAG, "LoadProductsTask.onPostExecute()");

            try
            {
                // On failure, or when no result list exists, the grid is still replaced with an
                // empty list titled "Found 0 products". The results of the previous search
                // therefore disappear and _lstGrid.getCount() drops to 0, which makes back on the
                // first filter page finish the activity.
                if (success && (_core.BrowseProducts != null))
                {
                    loadProducts(_core.BrowseProducts,
                            _core.BrowseProductsPosition,
                            "Found " + _core.BrowseProducts.size() + " products");
                }
                else
                {
                    CustomToast.show(LooksProductsActivity.this,
                            getString(R.string.txt_no_products_found),
                            false);

                    loadProducts(new ArrayList<ProductInfo>(), 0, "Found 0 products");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }

            // This runs outside the try, so the spinner is dismissed even if building the grid
            // threw.
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "LoadProductsTask.doInBackground()");

            boolean success = false;

            try
            {
                // All five adapters are read; if one is still null, the resulting exception falls
                // to the last catch and success stays false.
                List<Integer> subCategoryIDs = _subCategoryListAdapter.getSelected();
                List<Integer> productAttributeIDs = _productAttributeListAdapter.getSelected();
                List<Integer> brandIDs = _brandListAdapter.getSelected();
                List<String> colors = _colorListAdapter.getSelected();
                Pair<Double, Double> minMax = _priceRangeListAdapter.getSelected();

                success = _core.searchProducts(LooksProductsActivity.this,
                        subCategoryIDs,
                        productAttributeIDs,
                        brandIDs,
                        colors,
                        minMax.first,
                        minMax.second);
            }
            catch (ServerException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (StorageException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }

            // The apply-filters event is sent whether or not the search succeeded, labelled with
            // createFiltersLabel's summary of the selections.
            _core.App.sendScreen(EVENT_APPLY_FILTERS[0],
                    EVENT_APPLY_FILTERS[1],
                    createFiltersLabel(),
                    _core.SessionId);

            return success;
        }
    }

    /**
     * Same flow as LoadBrandsTask, fetching price ranges through _core.getPriceRanges and building
     * the list with loadPriceRanges.
     */
    private class LoadPriceRangesTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "LoadPriceRangesTask.onPreExecute()");
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            Log.d(TAG, "LoadPriceRangesTask.onPostExecute()");

            if (success) {
                try {
                    loadPriceRanges();

                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(TAG, "LoadPriceRangesTask.doInBackground()");

            boolean success = false;

            try
            {
                success = _core.getPriceRanges(LooksProductsActivity.this);
            }
            catch (ServerException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (StorageException e)
            {
                Log.e(TAG, "Error", e);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }

            return success;
        }
    }
}
