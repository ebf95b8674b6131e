/*
 * Reads up to four phone rows of starred contacts, once at construction and ordered by display
 * name. Without the contacts permission, or with a null cursor, the list stays empty.
 */
package com.belvonex.controlcenter.service.panel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.belvonex.controlcenter.service.data.ContactInfo;

import java.util.ArrayList;

/**
 * The favourite (starred) contacts with a phone number.
 */
public class ContactsItem {
    private final ArrayList<ContactInfo> contacts = new ArrayList<>();

    ContactsItem(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        // Phone.CONTENT_URI returns one row per phone number, so a starred contact with two
        // numbers can fill two of the four places.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.STARRED + "=1", null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cursor == null) return;
        try {
            // Stops at four entries even if more starred rows remain. Indexes follow the
            // projection: name, photo URI, number.
            while (cursor.moveToNext() && contacts.size() < 4) {
                contacts.add(new ContactInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
    }

    public ArrayList<ContactInfo> getContacts() {
        return contacts;
    }
}
