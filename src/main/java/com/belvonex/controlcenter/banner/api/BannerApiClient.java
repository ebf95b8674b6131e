package com.belvonex.controlcenter.banner.api;

import b.m;

import com.belvonex.controlcenter.banner.api.service.BannerApi;

public class BannerApiClient {


	public BannerApi api;
	private static BannerApiClient instance;

	public static synchronized BannerApiClient getInstance() {
		if(instance == null)
			instance = new BannerApiClient();
		return instance;
	}
	private BannerApiClient() {
		m retrofit = new m.a_2()
				.a("http://banner-host.example/inzynierka/")
				.a(b.a.a.a_2.a())
				.a();
		api = retrofit.a(BannerApi.class);
	}

}
