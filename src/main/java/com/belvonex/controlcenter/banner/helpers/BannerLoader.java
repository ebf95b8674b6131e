/*
 * Picks which cached or downloaded banner to show and hands it to a caller through BannerCallback.
 * load reads the stored impression count. It then fetches a fresh list when the cached one is more
 * than six hours old, or otherwise reuses the saved list. A fetched list replaces the saved one
 * only when it differs, and that resets the selection to the first banner and the count to zero.
 * After repeated loads the selection moves to the next banner, with the selection flags and the
 * count persisted in BannerPrefs.
 */
package com.belvonex.controlcenter.banner.helpers;

import android.content.Context;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import com.belvonex.controlcenter.banner.api.BannerApiClient;
import com.belvonex.controlcenter.banner.model.RemoteBanner;
import com.belvonex.controlcenter.banner.items.BannerSelection;
import com.belvonex.controlcenter.banner.prefs.BannerPrefs;

public class BannerLoader {

	private Context context;

	private String TAG=BannerLoader.class.getSimpleName();

	/**
	 * Copy of the stored count, read at the start of each load and written back whenever it
	 * changes.
	 */
	private int impressionCount;

	private BannerLoader(Context context) {
		this.context = context;
	}

	public interface BannerCallback {
		void onBannerSelected(BannerSelection banner);
	}

	private BannerCallback callback;

	/**
	 * Returns a fresh loader each time, so no state carries over between calls except what
	 * BannerPrefs stores.
	 */
	public static BannerLoader getInstance(Context context) {
		return new BannerLoader(context);
	}

	/**
	 * The callback is stored before the source is chosen, since the cached path reports
	 * synchronously within this call. The returned object is a new empty RemoteBanner; the real
	 * result arrives only through the callback, and not at all when no banner is available.
	 */
	public RemoteBanner load(BannerCallback callback) {
		this.callback = callback;

		impressionCount = BannerPrefs.getImpressionCount(context);

		switch (getSource()) {
			case ONLINE:
				fetchOnline();
				break;
			case LOCAL:
				showCurrent(BannerPrefs.loadBanners(context));
				break;
		}

		return new RemoteBanner();
	}

	private void fetchOnline() {
		BannerApiClient.getInstance().api.fetchBanners(115).

				enqueue(new Callback<List<RemoteBanner>>() {

					@Override
					public void onResponse(Call<List<RemoteBanner>> call, final Response<List<RemoteBanner>> response) {
						// A null body or an unsuccessful status falls through to showing the saved
						// list, as a failed call does.
						List<RemoteBanner> remote = response.body();
						if (remote != null) {
							List<BannerSelection> current = new ArrayList<>();
							if (response.isSuccessful()) {
								for (RemoteBanner banner : remote) {
									current.add(new BannerSelection(banner, false));
								}
								// The update time is saved only after a successful fetch, so a
								// failure keeps the cache expired and the next load tries online
								// again.
								BannerPrefs.saveUpdateTime(context,System.currentTimeMillis());
								handleData(current);
								return;
							}
						}
						showLocal();
					}

					@Override
					public void onFailure(Call<List<RemoteBanner>> call, Throwable throwable) {
						showLocal();
					}
				});
	}

	private void handleData(List<BannerSelection> current) {
		Log.e(TAG,"handleData");
		checkNewDataIsAvailable(current);
	}

	private void checkNewDataIsAvailable(List<BannerSelection> remote) {

		Log.e(TAG,"checkNewDataIsAvailable");

		List<BannerSelection> list = new ArrayList<>();
		boolean resetCurrent = false;
		List<BannerSelection> saved = BannerPrefs.loadBanners(context);
		// A remote list that matches the saved one element by element, as judged by
		// BannerSelection.equals, keeps the saved selection; a size change or any differing
		// element resets it.
		if (saved != null && !saved.isEmpty()) {
			if (saved.size() == remote.size()) {
				for (int i = saved.size() - 1; i >= 0; i--) {
					if (!saved.get(i).equals(remote.get(i))) {
						resetCurrent = true;
					}
				}
			} else {
				resetCurrent = true;
			}
		} else {
			// With no saved list, the first remote banner is selected, shown and saved; if the
			// remote list is also empty, showLocal later finds nothing to show.
			if(remote.size()>0){
				BannerSelection selected = remote.get(0);
				selected.setSelected(true);
				showCurrent(remote);
				BannerPrefs.saveBanners(context,remote);
				return;
			}

		}

		if (resetCurrent) {
			resetAndSave(remote);
		} else {
			showLocal();
		}
	}

	private void showLocal() {
		showCurrent(BannerPrefs.loadBanners(context));
	}

	private void resetAndSave(List<BannerSelection> remote) {
		if (remote != null) {
			for (int i = 0; i < remote.size(); i++) {
				BannerSelection current = remote.get(i);
				if (i == 0) {
					current.setSelected(true);
				} else {
					current.setSelected(false);
				}
			}
			// The count is reset before showing, so the first banner of a new list starts a fresh
			// run of impressions.
			BannerPrefs.setImpressionCount(context,(impressionCount = 0));
			saveList(remote);
			showCurrent(remote);
		}
	}

	private void showCurrent(List<BannerSelection> saved) {
		// A null or empty list produces no callback, so the banner view stays hidden.
		if (saved != null && !saved.isEmpty()) {
			// Trace: count 0 shows the selected banner and stores 1, count 1 shows it again and
			// stores 2, and count 2 advances to the next banner and stores 0.
			if (impressionCount > 1) {
				advance(saved);
			} else {
				int selected = findSelectedIndex(saved);
				BannerSelection banner = saved.get(selected);
				callback.onBannerSelected(banner);

				incrementImpression();
			}
		}
	}

	// Moves the selection to the next banner, wrapping around to the first one
	private void advance(List<BannerSelection> saved) {
		int selected = findSelectedIndex(saved);
		int newSelected = selected + 1;
		// With three banners and index 2 selected, newSelected is 3, which is not below 3, so
		// index 2 is cleared and index 0 is selected.
		if (newSelected < saved.size()) {
			saved.get(selected).setSelected(false);
			saved.get(newSelected).setSelected(true);

			callback.onBannerSelected(saved.get(newSelected));

			saveList(saved);
		} else {
			saved.get(saved.size() - 1).setSelected(false);
			saved.get(0).setSelected(true);

			callback.onBannerSelected(saved.get(0));

			saveList(saved);
		}
		resetImpression();
	}

	private void incrementImpression() {
		BannerPrefs.setImpressionCount(context,impressionCount+=1);
	}

	private void resetImpression() {
		BannerPrefs.setImpressionCount(context,(impressionCount = 0));
	}

	private int findSelectedIndex(List<BannerSelection> saved) {
		// Defaults to 0 when no flag is set; if several flags are set, the last one wins.
		int selected = 0;
		for (int i = 0; i < saved.size(); i++) {
			BannerSelection current = saved.get(i);
			if (current.isSelected()) {
				selected = i;
			}
		}
		return selected;
	}

	private void saveList(List<BannerSelection> saved) {
		BannerPrefs.saveBanners(context, saved);
	}

	private Source getSource() {
		if (isCacheExpired(context)) {
			return Source.ONLINE;
		} else {
			return Source.LOCAL;
		}
	}

	// Cached banners are refreshed after six hours
	private boolean isCacheExpired(Context context) {
		// Six hours is 21,600,000 ms. With no saved time, the stored default of 0 makes the cache
		// count as expired, so the first load goes online.
		return (System.currentTimeMillis() - BannerPrefs.getUpdateTime(context)) > (3600 * 1000 * 6);
	}

}
