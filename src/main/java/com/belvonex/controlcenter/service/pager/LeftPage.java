/*
 * The left pager page: a RecyclerView of cards whose weather card is fed by a bound
 * WeatherService. start builds a fresh AdapterCallbacks, sets it on the list, starts and binds the
 * service, then takes the weather item from the adapter; stop detaches the adapter and unbinds. On
 * connection the page registers as a listener and pushes the result of loadAll into the weather
 * item, and later current-weather callbacks update it again. Group and forecast callbacks do
 * nothing.
 */
package com.belvonex.controlcenter.service.pager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.WeatherService;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.GenericWeatherList;
import com.belvonex.controlcenter.service.NotificationView;
import com.belvonex.controlcenter.service.SlideOutLifecycle;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.WeatherItem;

public class LeftPage extends FrameLayout implements ServiceConnection, WeatherService.WeatherListener, SlideOutLifecycle {
    private RecyclerView recycler;
    private PagerAdapter pagerAdapter;
    private final NotificationView host;
    private WeatherService weatherService;
    private WeatherItem weatherItem;
    private AdapterCallbacks cardsAdapter;
    /**
     * True from a successful bindService until unbindService is called, so stop unbinds only a
     * binding that actually exists.
     */
    private boolean bound;

    public LeftPage(PagerAdapter pagerAdapter, NotificationView host) {
        super(host.getContext());
        this.pagerAdapter = pagerAdapter;

        this.host = host;
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.v_viewpager_left, this);
        setupRecycler();
    }

    private void setupRecycler() {
        recycler = (RecyclerView) findViewById(R.id.lefPageRecycler);
        recycler.setLayoutManager(new LinearLayoutManager((getContext())));
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any scroll of this list snaps the clock controller to page 0.
                host.clockController.snapToPage(0);
            }
        });
    }

    @Override
    public void start() {
        cardsAdapter = new AdapterCallbacks(host, getContext());
        recycler.setAdapter(cardsAdapter);
        bindWeatherService();
        // Connection callbacks arrive after bindService returns, so when start runs on the main
        // thread, this is set before onServiceConnected reads it.
        weatherItem = cardsAdapter.getWeatherItem();

    }

    @Override
    public void stop() {
        recycler.setAdapter(null);
        unbindWeatherService();
    }

    private void bindWeatherService() {
        Intent intent = new Intent(getContext(), WeatherService.class);
        // Because the service is started as well as bound, it keeps running after unbind until it
        // is stopped.
        getContext().startService(intent);
        if (getContext().bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            bound = true;
        } else {
            bound = false;
            com.debug.log.DebugLog.log("onDeviceScreenOn: failed to bind to weather service");
        }
    }

    private void unbindWeatherService() {
        // Removes this page from the service's listeners before dropping the reference.
        if (weatherService != null) {
            weatherService.removeListener(this);
            weatherService = null;
        }
        if (bound) {
            getContext().unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        com.debug.log.DebugLog.log("on service connected");
        // Casting to LocalBinder requires the service to run in this process.
        weatherService = ((WeatherService.LocalBinder) binder).getService();
        weatherService.addListener(this);
        weatherItem.update(weatherService.loadAll());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // This leaves bound true, so a later stop still calls unbindService.
        weatherService = null;
    }

    @Override
    public void onCurrentWeather(CurrentWeather currentWeather) {
        com.debug.log.DebugLog.log("onCurrentWeatherUpdated");
        weatherItem.update(currentWeather);
    }

    @Override
    public void onGroupWeather(CurrentWeatherList groupWeather) {
    }

    @Override
    public void onForecast(GenericWeatherList forecast) {
    }

    public void refresh() {
        cardsAdapter.refresh();
    }
}
