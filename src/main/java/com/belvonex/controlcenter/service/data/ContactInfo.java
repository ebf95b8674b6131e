/*
 * Immutable contact record; photoUri may be null, and the contacts row then draws an initials
 * avatar instead.
 */
package com.belvonex.controlcenter.service.data;

public class ContactInfo {
    public final String name;
    public final String photoUri;
    public final String phoneNumber;

    public ContactInfo(String name, String photoUri, String phoneNumber) {
        this.name = name;
        this.photoUri = photoUri;
        this.phoneNumber = phoneNumber;
    }
}
