/*
 * Tells BannerLoader whether to fetch banners online or reuse cached ones.
 */
package com.belvonex.controlcenter.banner.helpers;

enum Source {
    ONLINE,
    LOCAL
}
