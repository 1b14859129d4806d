/*
 * Holds a captured invoice signature as encoded image bytes, together with the signer's initials
 * and the capture time. It decodes the bytes into an Android Bitmap on request, and with no bytes,
 * as after the no-argument constructor, it returns null.
 */
package com.zalrafen.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;

public class InvoiceSignature {

    public byte[] signature;
    public String initials;
    public Date timestamp;

    public InvoiceSignature() {
        this.signature = null;
        this.initials = "";
        this.timestamp = null;
    }

    public InvoiceSignature(byte[] signature, String initials, Date timestamp) {
        this.signature = signature;
        this.initials = initials;
        this.timestamp = timestamp;
    }

    public Bitmap createBitmap() {
        if (this.signature != null) {
            return BitmapFactory.decodeByteArray(this.signature, 0, this.signature.length);
        } else {
            return null;
        }
    }
}
