/*
 * A button that keeps a cart of line items through an attributes object and sends the user to
 * checkout in BuyActivity. A click with an empty cart shows a dialog; otherwise a checkout URL is
 * built from the current cart and opened. Attaching to a window, and each cart change the
 * attributes report as made, fires a background impression request. One tracking id per instance
 * goes into both the impression and the checkout URLs. The attributes must be set before the
 * button is attached or clicked, because both paths read them.
 */
package com.lanletra.tofa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BuyButton extends Button {

    private static final String BASE_CLICK_URL = "https://partner.shop.example/cart/buynow?";
    private static final String BASE_WMX_URL = "http://beacon.shop.example/vm/ttap.gif?";
    private static final String BASE_LS_URL = "http://links.shop.example/fs-bin/click?subid=&offerid=330437.1&type=10&tmpid=273";
    private static final String BASE_SAURON_URL = "https://c.partner.shop.example/t/affsdk?";

    private static final String LOGTAG = BuyButton.class.getSimpleName();

    private WalmartButtonAttrs mWalmartButtonAttrs;
    private String mTrackingId;

    public BuyButton(Context context) {
        super(context);

        init(context);
    }

    public BuyButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        init(context);
    }

    void init(final Context context){

        // Generated once per button; setTrackingId can replace it, and every URL built afterwards
        // uses the new value.
        mTrackingId = TrackingManager.generateTrackingId();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWalmartButtonAttrs.getLineItems().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getContext().getString(R.string.com_walmart_buybutton_cart_empty_dialog_message))
                            .setNegativeButton(getContext().getString(R.string.com_walmart_buybutton_cart_empty_dialog_dismiss_text), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    // Neither the back key nor a tap outside closes the dialog; only its dismiss
                    // button does.
                    alert.setCancelable(false);
                    alert.show();

                    WalmartLogger.i(LOGTAG, "No items in button to checkout");
                } else {
                    Intent intent = new Intent(getContext(), BuyActivity.class);
                    // The URL is built at click time, so it reflects the cart as it is at that
                    // moment.
                    intent.putExtra(BuyActivity.ADD_TO_CART_URL_KEY, getClickUrl());
                    getContext().startActivity(intent);
                }
            }
        });

        setText(WalmartButtonAttrs.BUY_NOW_TEXT);

        Drawable icon = ContextCompat.getDrawable(getContext(), WalmartButtonAttrs.WM_SPARK);
        // A square icon as tall as the text is drawn to the left of the label.
        icon.setBounds(0, 0, (int)getTextSize(), (int)getTextSize());
        setCompoundDrawables(icon, null, null, null);
        setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.com_walmart_buybutton_text_drawable_padding));
    }

    /**
     * Parameter order is items, upcs, color, size, tracking id, component tag, then the SDK
     * tracking parameters. A later key equal to an earlier one overwrites its value but keeps its
     * position. The publisher check on the SDK side picks which of the two wrappers is used.
     */
    private String getClickUrl() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        params.putAll(mWalmartButtonAttrs.getItemsGrouped());

        params.putAll(mWalmartButtonAttrs.getAttrsMap());

        params.put("affsdktrack", mTrackingId);
        params.put("affsdkcomp", "buynowbutton");
        params.putAll(WalmartSDK.getTrackingParams());

        String clickUrl = BASE_CLICK_URL + toQueryParam(params);
        WalmartLogger.i(LOGTAG, "Base click url " + clickUrl);
        String url;

        if (WalmartSDK.isLinksharePublisher()) {
            // Encoded twice for this wrapper: a click URL containing 'a=b&c' becomes
            // 'a%253Db%2526c', where a single pass gives 'a%3Db%26c'.
            String clickUrlEncoded = urlEncode(urlEncode(clickUrl));
            url = BASE_LS_URL + "&RD_PARM1=" + clickUrlEncoded + "&id=" + WalmartSDK.getPublisherId();
        } else {
            // The publisher id is passed in the querystring as "wmlspartner"
            String clickUrlEncoded = urlEncode(clickUrl + "&wmlspartner=" + WalmartSDK.getPublisherId());
            // The publisher id was added before the single encoding pass, so it travels inside the
            // encoded 'l' value rather than as its own parameter.
            url = BASE_SAURON_URL + "l=" + clickUrlEncoded;
        }

        return url;
    }

    /**
     * Sets WalmartButton attributes for this {@link BuyButton} instance.
     *
     * @param walmartButtonAttrs  the WalmartButton attributes. Should not be null !
     */
    void setWalmartButtonAttrs(WalmartButtonAttrs walmartButtonAttrs) {
        // A null argument fails in initializeColor, which reads the color right away.
        mWalmartButtonAttrs = walmartButtonAttrs;
        initializeColor();
    }

    private void initializeColor() {
        if (mWalmartButtonAttrs.getColor() == WalmartButtonColor.ORANGE) {
            setBackgroundResource(R.drawable.com_walmart_buybutton_orange);
        } else {
            setBackgroundResource(R.drawable.com_walmart_buybutton_blue);
        }
    }

    /**
     * Gets Walmart button attributes for this {@link BuyButton} instance.
     */
    public WalmartButtonAttrs getWalmartButtonAttrs() {
        return mWalmartButtonAttrs;
    }

    String getTrackingId() {
        return mTrackingId;
    }

    void setTrackingId(String trackingId) {
        this.mTrackingId = trackingId;
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // Runs on every attach, so a button that is detached and attached again reports a display
        // impression each time.
        impressionCall(WalmartButtonActions.DISPLAY_BUTTON);
    }

    private void impressionCall(WalmartButtonActions action) {
        String impressionUrl = getImpressionUrl(action);
        WalmartLogger.i(LOGTAG, "Impression url " + impressionUrl);
        // A new task is made per call because an AsyncTask instance can run only once; the request
        // runs off the main thread, and its result is only logged.
        ImpressionPost impressionPost = new ImpressionPost(impressionUrl);
        impressionPost.execute();
    }

    /**
     * Same parameters as the checkout URL, plus the action and the publisher id, with the tracking
     * id first.
     */
    private String getImpressionUrl(WalmartButtonActions action) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        params.put("affsdktrack", mTrackingId);
        params.put("affsdkaction", action.getActionDesc());
        params.put("affpublisherid", WalmartSDK.getPublisherId());

        params.putAll(mWalmartButtonAttrs.getItemsGrouped());

        params.putAll(mWalmartButtonAttrs.getAttrsMap());

        params.put("affsdkcomp", "buynowbutton");
        params.putAll(WalmartSDK.getTrackingParams());

        return (BASE_WMX_URL + toQueryParam(params));
    }

    /**
     * Joins the entries in map order as key=value pairs separated by '&', with each key and value
     * form-encoded; an empty map gives an empty string.
     */
    private String toQueryParam(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(String.format("%s=%s", urlEncode(entry.getKey()), urlEncode(entry.getValue())));
        }
        return result.toString();
    }

    private String urlEncode(String val) {
        try {
            // Form encoding turns a space into '+', and turns '|' and ',' in the item lists into
            // %7C and %2C.
            return URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this wrap into an unchecked exception
            // is not expected to run.
            throw new WalmartException("Cannot encode URL", e);
        }
    }

    List<WalmartLineItem> getLineItems() {
        return mWalmartButtonAttrs.getLineItems();
    }

    void setLineItems(List<WalmartLineItem> lineItems) {
        // Always reports SET_ITEMS, even when the new list equals the old one.
        mWalmartButtonAttrs.setLineItems(lineItems);
        impressionCall(WalmartButtonActions.SET_ITEMS);
    }

    void addItem(WalmartItem walmartItem, int quantity) {
        // An impression is sent only when the attributes report the change as made; for example,
        // none is sent for quantity 0.
        if (mWalmartButtonAttrs.addItem(walmartItem, quantity))
            impressionCall(WalmartButtonActions.ADD_ITEM);
    }

    void removeItem(WalmartItem walmartItem) {
        if (mWalmartButtonAttrs.removeItem(walmartItem))
            impressionCall(WalmartButtonActions.REMOVE_ITEM);
    }

    void removeItem(WalmartItem walmartItem, int quantity) {
        if (mWalmartButtonAttrs.removeItem(walmartItem, quantity))
            impressionCall(WalmartButtonActions.REMOVE_ITEM);
    }

    void updateItem(WalmartItem walmartItem, int quantity) {
        if (mWalmartButtonAttrs.updateItem(walmartItem, quantity))
            impressionCall(WalmartButtonActions.UPDATE_ITEM);
    }

    /**
     * Unlike the other cart changes, clearing and string-based replacement send no impression.
     */
    void removeAllItems(){
        mWalmartButtonAttrs.removeAllItems();
    }

    void setItemsFromItemsString(String items, String upcs) {
        mWalmartButtonAttrs.setItemsFromItemsString(items, upcs);
    }
}
