/*
 * Holds one lazily created Retrofit client whose banner API proxy parses JSON responses with Gson
 * and delivers enqueued callbacks on the main thread.
 */
package com.belvonex.controlcenter.banner.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.belvonex.controlcenter.banner.api.service.BannerApi;

public class BannerApiClient {


	public BannerApi api;
	private static BannerApiClient instance;

	/**
	 * Synchronized so that concurrent first calls cannot each build their own client.
	 */
	public static synchronized BannerApiClient getInstance() {
		if(instance == null)
			instance = new BannerApiClient();
		return instance;
	}
	private BannerApiClient() {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://banner-host.example/inzynierka/")
				.addConverterFactory(GsonConverterFactory.create())
				.callbackExecutor(new Handler(Looper.getMainLooper())::post)
				.build();
		api = retrofit.create(BannerApi.class);
	}

}
