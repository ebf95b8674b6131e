/*
 * Binds up to four contacts to tappable avatar slots. A contact's photo is used when it has one,
 * otherwise a generated initials avatar. Tapping a slot places a call to that contact, or opens
 * the dialer when the call is refused. The contacts list saved in bind is read later by onClick,
 * so a click always refers to the most recent bind.
 */
package com.belvonex.controlcenter.service.holders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.ContactsItem;
import com.belvonex.controlcenter.service.data.ContactInfo;
import com.belvonex.controlcenter.views.ImageViewWithText;

import java.util.ArrayList;

public class ContactsViewHolder extends BaseViewHolder<ContactsItem> implements View.OnClickListener {

    private ImageViewWithText[] contactViews;
    /**
     * Kept from the last bind so onClick can map a slot index back to its contact.
     */
    private ArrayList<ContactInfo> contacts;
    private final View emptyText;

    public ContactsViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(callbacks, itemView);
        emptyText = findView(R.id.no_contacts_text);

        contactViews = new ImageViewWithText[]{
                findView(R.id.vh_left_contact_1),
                findView(R.id.vh_left_contact_2),
                findView(R.id.vh_left_contact_3),
                findView(R.id.vh_left_contact_4),
        };
    }

    @Override
    public void bind(ContactsItem listItem) {
        contacts = listItem.getContacts();

        // The empty text only toggles here; the slots are hidden by the loop below because every
        // index is at or past size zero.
        if (contacts.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        for (int i = 0; i < contactViews.length; i++) {
            ImageViewWithText contactView = contactViews[i];
            if (i < contacts.size()) {
                contactView.setVisibility(View.VISIBLE);
                // Listeners are attached only to visible slots, so in onClick the matched index is
                // below the bound list's size.
                contactView.setOnClickListener(this);
                if (contacts.get(i).photoUri != null)
                    contactView.setImageUri(Uri.parse(contacts.get(i).photoUri));
                else {
                    contactView.setImageDrawable(createLetterAvatar(contacts.get(i).name));
                }
                contactView.setImageText(contacts.get(i).name);

            } else {
                // INVISIBLE keeps the remaining slots' positions, so filled slots do not shift.
                contactView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Draws a square ARGB bitmap whose side is the contacts_icon_size dimension. It paints a
     * circle filled with a vertical gradient from the light to the dark contact color, then the
     * initials in white at half the bitmap height.
     */
    public BitmapDrawable createLetterAvatar(String word) {
        String text = initials(word);
        Bitmap icon = Bitmap.createBitmap(
                itemView.getResources().getDimensionPixelSize(R.dimen.contacts_icon_size),
                itemView.getResources().getDimensionPixelSize(R.dimen.contacts_icon_size),
                Bitmap.Config.ARGB_8888
        );

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        // For a 96px icon the text size is 48px.
        textPaint.setTextSize(icon.getHeight() * .5f);
        textPaint.setAntiAlias(true);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        LinearGradient linearGradient = new LinearGradient(0,
                0,
                0,
                icon.getHeight(),
                ContextCompat.getColor(getContext(), R.color.contact_light),
                ContextCompat.getColor(itemView.getContext(), R.color.contact_dark),
                Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);
        Canvas canvas = new Canvas(icon);
        // The centre and radius use integer division; for a 96px icon the circle is centred at
        // (48,48) with radius 48, filling the square edge to edge.
        canvas.drawCircle((icon.getWidth() / 2),
                icon.getHeight() / 2,
                (icon.getHeight() / 2),
                paint);
        // The text is centred on its measured bounds: with bounds 40x34 in a 96px icon, x = 48-20
        // = 28 and the baseline y = 48+17 = 65.
        canvas.drawText(text,
                (icon.getWidth() / 2) - (bounds.width() / 2),
                (icon.getHeight() / 2) + (bounds.height() / 2),
                textPaint);
        return new BitmapDrawable(itemView.getResources(), icon);
    }

    /**
     * Takes the first letter of the first two whitespace-separated words, uppercased: "  ada
     * lovelace king" gives "AL" and "cher" gives "C".
     */
    private String initials(String name) {
        String initials = "";

        // A blank name leaves one empty token, so the result is the empty string and the avatar
        // has no text; a null name throws NullPointerException here.
        String[] names = name.trim().split("\\s+");
        if (names.length >= 2) {
            initials = initials + names[0].charAt(0);
            initials = initials + names[1].charAt(0);
        } else if (names[0].length() > 0) {
            initials = initials + names[0].charAt(0);
        }
        return initials.toUpperCase();
    }

    @Override
    public void onClick(View v) {
        for (int i=0; i <contactViews.length; i++) {
            // The clicked slot is found by reference, and its index picks the contact from the
            // list saved in bind.
            if (contactViews[i] == v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + contacts.get(i).phoneNumber));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(callIntent);
                } catch (SecurityException e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.app_name) + ": grant call permission to enable one click calls.", Toast.LENGTH_SHORT).show();
                    callIntent.setAction(Intent.ACTION_DIAL);
                    getContext().startActivity(callIntent);
                }
                // The host is notified in both cases, after the call or dial activity has been
                // started.
                callbacks.host.onActivityStarted();
            }
        }
    }
}
