// Stand-in for a Play-services internal interface (obfuscated name yz), not served here: the step that the project's afc/zx implement.
package com.google.android.gms.internal;

interface yz {
    void a(byte[] first, byte[] second);
}
