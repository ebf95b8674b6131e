/*
 * Declares the single GET endpoint that returns a list of banners for the user id sent as a query
 * parameter.
 */
package com.belvonex.controlcenter.banner.api.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.belvonex.controlcenter.banner.model.RemoteBanner;

import java.util.List;

public interface BannerApi {
	@GET("ads/banner1.1.php")
	Call<List<RemoteBanner>> fetchBanners(@Query("user") Integer user);
}
