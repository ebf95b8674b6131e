package com.belvonex.controlcenter.banner.api.service;

import b.b.f;
import b.b.t;
import b.b_2;

import com.belvonex.controlcenter.banner.model.RemoteBanner;

import java.util.List;

public interface BannerApi {
	@f(a = "ads/banner1.1.php")
	b_2<List<RemoteBanner>> fetchBanners(@t(a = "user") Integer user);
}
