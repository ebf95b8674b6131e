// Stand-in for Facebook Audience Network's Ad, not served here: the type the listener callbacks name.
package com.facebook.ads;

public interface Ad {
}
