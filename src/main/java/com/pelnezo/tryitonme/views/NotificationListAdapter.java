/*
 * Shows a list of notifications from one reused row layout, each row displaying either a photo or
 * a text message. getView decodes the photo bytes again on every call. A decoded bitmap is
 * stretched to the parent's measured width, its height scaled to keep the bitmap's aspect ratio,
 * and the text view is hidden. Otherwise the message, if any, is shown and the image hidden.
 */
package com.pelnezo.tryitonme.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.TryItOnCore;
import com.pelnezo.tryitonme.service.dto.NotificationDTO;

import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

    //region Properties
    private Context _context;
    private TryItOnCore _core;
    private LayoutInflater _inflator;
    List<NotificationDTO> _notifications;
    //endregion

    public NotificationListAdapter(Activity context, List<NotificationDTO> notifications) {
        this._context = context;
        _inflator = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is stored as given, so changes to it show only after the adapter is
        // notified.
        _notifications = notifications;
        _core = TryItOnCore.getInstance(context);
    }

    @Override
    public int getCount() {
        return _notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return _notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row when one is given; its child views are looked up again on every
        // call.
        if (v == null) {
            v = _inflator.inflate(R.layout.notification_list_item, null);
        }

        ImageView imgNotification = v.findViewById(R.id.imgNotification);
        TextView txtNotification = v.findViewById(R.id.txtNotification);

        final NotificationDTO notification = _notifications.get(position);
        // A photo that decodes takes priority over Message.
        Bitmap bmp = notification.Photo != null && notification.Photo.length > 0
                ? BitmapFactory.decodeByteArray(notification.Photo, 0, notification.Photo.length) : null;
        if (bmp != null){
            Log.d("Notification", "========= Photo: " + notification.Photo.length);

            imgNotification.setImageBitmap(bmp);
            imgNotification.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = imgNotification.getLayoutParams();
            Log.d("Notification", "========= layoutParams before: " + layoutParams.width + ", " + layoutParams.height);
            layoutParams.width = parent.getMeasuredWidth();
            // Example: parent width 1080 and a 500 by 250 bitmap give an image of 1080 by 540.
            layoutParams.height = parent.getMeasuredWidth() * bmp.getHeight() / bmp.getWidth();
            Log.d("Notification", "========= layoutParams after: " + layoutParams.width + ", " + layoutParams.height);
            imgNotification.setLayoutParams(layoutParams);

            txtNotification.setVisibility(View.GONE);
        }
        else if (notification.Message != null){
            Log.d("Notification", "========= Message: " + notification.Message);
            txtNotification.setText(notification.Message);

            // Each branch sets the visibility of both views, since a recycled row may come from
            // the other kind of notification.
            imgNotification.setVisibility(View.GONE);
            txtNotification.setVisibility(View.VISIBLE);
        }
        else {
            // With neither a photo nor a message, a recycled row shows nothing of its last one.
            Log.d("Notification", "========= None");
            imgNotification.setVisibility(View.GONE);
            txtNotification.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // With one row type, any recycled row can show any notification.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return _notifications.isEmpty();
    }
}
