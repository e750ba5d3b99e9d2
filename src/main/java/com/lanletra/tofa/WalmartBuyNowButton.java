package com.lanletra.tofa;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;

/**
 * Front facing class for the Walmart BuyNow Button
 * <p>
 * For attribute definitions, see R.styleable#WalmartBuyNowButton
 *
 * <p> For creating BuyNow button with instant buy information from XML file, set the itemWalmartIds and
 * itemUPCs using xml attributes. Both are comma separated lists of item ids, each optionally followed
 * by a pipe and a quantity. </p>
 *
 * <pre>
 *  &lt;com.lanletra.tofa.WalmartBuyNowButton
 *      android:layout_width="wrap_content"
 *      android:layout_height="wrap_content"
 *      app:itemWalmartIds="415101|2,414898"
 *      app:itemUPCs="98380000|3,0442800433" /&gt;</pre>
 */
public class WalmartBuyNowButton extends FrameLayout {

    private static final String LOGTAG = WalmartBuyNowButton.class.getSimpleName();
    private BuyButton mBuyButton;

    /**
     * @param context required to create the button
     */
    public WalmartBuyNowButton(Context context) {
        super(context);
        // In the layout editor preview nothing is inflated, because initializeButton needs
        // WalmartSDK to be initialized first. mBuyButton then stays null.
        if (!isInEditMode()) {
            initializeButton(new WalmartButtonAttrs());
        }
    }

    /**
     * @param context   required to create the button
     * @param lineItems line items to be passed for pulling the CTA
     */
    public WalmartBuyNowButton(Context context, List<WalmartLineItem> lineItems) {
        super(context);
        // Defaults to the PRIMARY size and ORANGE color. There is no edit-mode check here.
        initializeButton(new WalmartButtonAttrs(WalmartButtonSize.PRIMARY, WalmartButtonColor.ORANGE, lineItems));
    }

    /**
     * @param context     required to create the button
     * @param lineItems   line items to be passed for pulling the CTA
     * @param size        defines the size of the button
     * @param clientColor defines the color of the button
     */
    public WalmartBuyNowButton(Context context, List<WalmartLineItem> lineItems, WalmartButtonSize size, WalmartButtonColor clientColor) {
        super(context);
        initializeButton(new WalmartButtonAttrs(size, clientColor, lineItems));
    }

    /**
     * @param context     required to create the button
     * @param size        defines the size of the button
     * @param clientColor defines the color of the button
     */
    public WalmartBuyNowButton(Context context, WalmartButtonSize size, WalmartButtonColor clientColor) {
        super(context);
        initializeButton(new WalmartButtonAttrs(size, clientColor));
    }

    /**
     * @param context required to create the button
     * @param attrs   xml file containing the attrs , if exists
     */
    public WalmartBuyNowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initializeButton(parseAttributes(context, attrs));
        }
    }

    /**
     * Parse the xml attributes that are passed as seen in the sample code above
     *
     * @param context required to create the button
     * @param attrs   xml file containing the attrs , if exists
     * @return button attributes described by the xml attributes
     */
    private WalmartButtonAttrs parseAttributes(Context context, AttributeSet attrs) {
        // A missing attribute yields code 0, which selects the first declared constant of each
        // enum.
        int sizeCode = 0;
        int colorCode = 0;
        String itemWalmartIds = "";
        String itemUPCs = "";

        if (attrs != null) {
            // The recycle in finally releases the TypedArray even if one of the getters throws.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.WalmartBuyNowButton, 0, 0);
            try {
                itemWalmartIds = typedArray.getString(R.styleable.WalmartBuyNowButton_itemWalmartIds);
                itemUPCs = typedArray.getString(R.styleable.WalmartBuyNowButton_itemUPCs);
                // The integer is used as an enum ordinal, so attribute values must follow the
                // declaration order of WalmartButtonSize and WalmartButtonColor.
                sizeCode = typedArray.getInteger(R.styleable.WalmartBuyNowButton_buttonSize2, 0);
                colorCode = typedArray.getInteger(R.styleable.WalmartBuyNowButton_buttonColor, 0);
            } finally {
                typedArray.recycle();
            }
        }
        // getString returns null for an absent attribute. The item parser calls trim() on both
        // strings, so they must not be null.
        if (itemWalmartIds == null) {
            itemWalmartIds = "";
        }
        if (itemUPCs == null) {
            itemUPCs = "";
        }
        return new WalmartButtonAttrs(WalmartButtonSize.values()[sizeCode],
                WalmartButtonColor.values()[colorCode], itemWalmartIds, itemUPCs);
    }

    /**
     * Intializes the button and sets up the button attributes for handling tracking etc.
     */
    private void initializeButton(WalmartButtonAttrs buttonAttrs) {
        // This throws WalmartException unless WalmartSDK.initialize has already run. A missing
        // permission is only logged.
        if (!WalmartSDK.isNetPermissionGiven()) {
            WalmartLogger.w(LOGTAG, "Internet Permission not given");
        }
        // Each layout must contain a BuyButton under R.id.com_walmart_buybutton for the lookup
        // below to work.
        switch (buttonAttrs.getSize()) {
            case PRIMARY:
                inflate(getContext(), R.layout.com_walmart_buybutton_primary, this);
                break;
            case COMPACT:
                inflate(getContext(), R.layout.com_walmart_buybutton_compact, this);
                break;
            case MINI:
                inflate(getContext(), R.layout.com_walmart_buybutton_mini, this);
                break;
        }
        mBuyButton = findViewById(R.id.com_walmart_buybutton);
        mBuyButton.setWalmartButtonAttrs(buttonAttrs);
    }

    /**
     * @return items present in the mini-cart
     */
    public List<WalmartLineItem> getLineItems() {
        return mBuyButton.getLineItems();
    }

    /**
     * @param lineItems List<WalmartLineItem>: Add list of Walmart Items
     */
    public void setLineItems(List<WalmartLineItem> lineItems) {
        mBuyButton.setLineItems(lineItems);
    }

    /**
     * @param item     WalmartItem to be added
     * @param quantity quantity of the item
     */
    public void addItem(WalmartItem item, int quantity) {
        mBuyButton.addItem(item, quantity);
    }

    /**
     * @param item WalmartItem to be removed
     */
    public void removeItem(WalmartItem item) {
        mBuyButton.removeItem(item);
    }

    public void removeItem(WalmartItem item, int quantity) {
        mBuyButton.removeItem(item, quantity);
    }

    public void updateItem(WalmartItem item, int quantity) {
        mBuyButton.updateItem(item, quantity);
    }

    /**
     * Removes all items from the mini-cart
     */
    public void removeAllItems() {
        mBuyButton.removeAllItems();
    }

    /**
     * Items are saved as grouped id strings rather than objects, so restore can reparse them with
     * the same format as the XML attributes.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Map<String, String> items = mBuyButton.getWalmartButtonAttrs().getItemsGrouped();
        Bundle bundle = new Bundle();
        // The superclass state is wrapped inside the Bundle and unwrapped again on restore.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("trackingId", mBuyButton.getTrackingId());
        bundle.putString("itemWalmartIds", items.get("items"));
        bundle.putString("itemUPCs", items.get("upcs"));
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle did not come from onSaveInstanceState above, so it goes to
        // super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mBuyButton.setTrackingId(bundle.getString("trackingId"));
            mBuyButton.setItemsFromItemsString(bundle.getString("itemWalmartIds"), bundle.getString("itemUPCs"));
            // super must get back the state it produced, not the wrapping Bundle.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

}
