/*
 * Shows an editor for the launcher's widget list. A background AsyncTaskLoader builds a
 * WidgetEditorAdapter from the launcher's current widgets and the system's home-screen widget
 * providers. It hands the adapter to the RecyclerView through posted runnables while entries
 * stream in and the progress bar advances. Save and cancel both just pop the back stack, and only
 * cancel sets a flag. finishEditing runs at most once: unless cancelled, it writes the installed
 * list back to the widget controller and releases widget ids still held by available entries. Bind
 * and configure activity results, and package add or remove events, are forwarded to the adapter
 * once it exists.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldano.pagersnappyrecyclerview.MainLauncherActivity;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetEditorFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    public static String TAG = "WidgetEditorFragment";
    /**
     * Request codes matched in onActivityResult to route bind and configure results to the
     * adapter.
     */
    static int REQUEST_BIND_WIDGET = 11;
    static int REQUEST_CONFIGURE_WIDGET = 12;

    private View statusBackground;
    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private WidgetEditorAdapter adapter;
    private TextView saveButton, cancelButton;
    /**
     * finished is set by finishEditing and makes the package callbacks return early; cancelled is
     * set only by the cancel button and stops finishEditing from saving.
     */
    private boolean finished, cancelled;
    private ProgressBar loadingBar;
    private ItemTouchHelper itemTouchHelper;

    static WidgetEditorFragment newInstance(){
        Bundle args = new Bundle();
        WidgetEditorFragment f = new WidgetEditorFragment();
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_widget_edit_layout, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.widgetEditRecyclerView);
        cancelButton = (TextView) rootView.findViewById(R.id.widgetEditCancel);
        saveButton = (TextView) rootView.findViewById(R.id.widgetEditSave);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.widgetEditLoading);

        statusBackground = rootView.findViewById(R.id.widgetStatusBg);

        // Both buttons share onClick, which tells them apart by identity.
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any earlier loader with id -99, so each activity creation builds
        // a fresh adapter.
        getLoaderManager().restartLoader(-99, null, this);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // If the superclass supplies no animation but a resource id was given, the resource is
        // loaded here so a listener can be attached to it.
        if (anim == null && nextAnim != 0){
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (enter)
        {
            if (anim != null){
                // On enter, the status background starts one height above its slot and slides to y
                // 0 over 80 ms, 200 ms after the fragment animation starts; for a height of 24 it
                // moves from -24 to 0.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        statusBackground.setVisibility(View.VISIBLE);
                        statusBackground.setY(-statusBackground.getHeight());
                        statusBackground.animate().setStartDelay(200).y(0).setDuration(80);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        }
        else
        {
            // On exit, the background slides back up by its own height, whether or not an
            // animation was returned.
            statusBackground.animate().y(-statusBackground.getHeight()).setDuration(80);
        }

        return anim;
    }

    @Override
    public void onClick(View v) {
        // Save does not save here; both buttons leave through the back stack, and saving happens
        // in finishEditing.
        if(v == cancelButton) {
            cancelled = true;
        }

        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns true only when it wrote the widgets back; a repeated call, a cancel or an adapter
     * that was never bound returns false.
     */
    public boolean finishEditing(){
        if (finished){
            Log.e("WidgetEditorFragment", "finishEditing: Illegal state - was already finished");
            return false;
        }

        finished = true;
        if (!cancelled && adapter != null){
            getLauncherActivity().getWidgetController().setWidgets(adapter.installedWidgets);
            AppWidgetHost host = getLauncherActivity().getWidgetController().getWidgetHost();
            // After the installed list is handed over, any available entry that still holds a
            // widget id gives that id back to the host.
            for (WidgetEntry e : adapter.availableWidgets){
                if (e.hasWidgetId()){
                    host.deleteAppWidgetId(e.getWidgetId());
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Null until the posted runnable in bindAdapter has run.
     */
    ItemTouchHelper getItemTouchHelper(){
        return itemTouchHelper;
    }
    MainLauncherActivity getLauncherActivity() {
        // Throws ClassCastException if the hosting activity is not a MainLauncherActivity.
        return (MainLauncherActivity) getActivity();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the adapter is not bound yet, the result is logged and the method returns before
        // super.onActivityResult.
        if (requestCode == REQUEST_BIND_WIDGET){

            if (adapter == null){
                Log.e(TAG, "onActivityResult: received Bind activity result but this fragment is not initialized!!");
                return;
            }

            adapter.handleBindResult(resultCode, data);
        }

        if (requestCode == REQUEST_CONFIGURE_WIDGET){
            if (adapter == null){
                Log.e(TAG, "onActivityResult: received Configure activity result but this fragment is not initialized!!");
                return;
            }

            adapter.handleConfigureResult(resultCode, data);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<WidgetEditorAdapter> onCreateLoader(int id, Bundle args) {
        // The loader keeps the fragment so it can reach the launcher activity and post UI work to
        // its views.
        return new WidgetEditorLoader(this);
    }

    /**
     * Called from the loader's background thread, so every view change is posted to the
     * RecyclerView's UI thread. The adapter field is assigned only inside the runnable, so package
     * callbacks and finishEditing see null until it runs.
     */
    private void bindAdapter(final WidgetEditorAdapter adapter) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                WidgetEditorFragment.this.adapter = adapter;
                recyclerView.setAdapter(WidgetEditorFragment.this.adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                itemTouchHelper = new ItemTouchHelper(new WidgetTouchCallback(WidgetEditorFragment.this.adapter));
                itemTouchHelper.attachToRecyclerView(recyclerView);
                saveButton.setEnabled(true);
            }
        });
    }
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onAdapterLoaded(loader, (WidgetEditorAdapter) data);
    }

    /**
     * Only hides the loading bar, because the adapter field was already set by bindAdapter.
     */
    public void onAdapterLoaded(Loader<WidgetEditorAdapter> loader, WidgetEditorAdapter adapter) {
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clearing the adapter makes the package callbacks and finishEditing ignore the stale
        // list.
        adapter = null;
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one entry for each provider in the package, with no widget id (-1) and size 0x0.
     */
    public void addWidgetsForPackage(final String packageName){
        if (finished || adapter == null) return;
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(getContext()).getInstalledProviders())
        {
            if (info.provider.getPackageName().equals(packageName))
                adapter.addEntry(new WidgetEntry(-1,0,0, getContext(), info), true);
        }
    }

    public void removeWidgetsForPackage(String packageName) {
        if (finished || adapter == null) return;
        adapter.removePackage(packageName);
    }

    public void onPackageUpdated(String packageName) {
        if (finished || adapter == null) return;
    }

    /**
     * The constructor marks the content as changed, so the first onStartLoading forces a load;
     * later starts without a new change reload nothing.
     */
    private static class WidgetEditorLoader extends AsyncTaskLoader<WidgetEditorAdapter> {

        private final WidgetEditorFragment owner;
        private int progress = 0;
        private ProgressUpdater progressUpdater;
        public WidgetEditorLoader(WidgetEditorFragment owner) {
            super(owner.getContext());
            this.owner = owner;
            progressUpdater = new ProgressUpdater();
            onContentChanged();
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged())
                forceLoad();
        }

        @Override
        public WidgetEditorAdapter loadInBackground() {
            return loadAdapter();
        }

        public WidgetEditorAdapter loadAdapter(){
            return buildAdapter();
        }

        private WidgetEditorAdapter buildAdapter() {
            List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(getContext()).getInstalledProviders();
            List<WidgetEntry> availableWidgets = new ArrayList<>(), installedWidgets;
            installedWidgets = owner.getLauncherActivity().getWidgetController().getWidgets();
            final WidgetEditorAdapter adapter = new WidgetEditorAdapter(owner, installedWidgets, availableWidgets);

            // The empty adapter is bound before it is filled, so the list appears at once and
            // entries arrive through later posts.
            owner.bindAdapter(adapter);

            // drop providers that already have an installed widget
            for (WidgetEntry e : installedWidgets)
            {
                // Setting i past the size ends the scan after the first match, so each installed
                // widget removes at most one provider; two installed widgets from one provider
                // remove it once, and the second finds nothing.
                for (int i=0; i<providers.size(); i++)
                {
                    if (providers.get(i).provider.equals(e.getProviderInfo().provider))
                    {
                        providers.remove(i);
                        i = providers.size()+1;
                    }
                }

            }
            // The maximum counts every remaining provider, including any that the category check
            // below skips.
            final int total = providers.size();
            owner.loadingBar.post(new Runnable() {
                @Override
                public void run() {
                    owner.loadingBar.setIndeterminate(false);
                    owner.loadingBar.setMax(total);
                }
            });

            // Walks backward and returns null as soon as the loader is reset, so an abandoned load
            // stops early.
            for (int i=providers.size()-1; i>=0; i--)
            {
                final AppWidgetProviderInfo info = providers.get(i);
                if (isReset()) return null;

                // Keeps a provider only if its category bitmask contains the home-screen bit.
                if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
                {
                    final WidgetEntry entry = new WidgetEntry(-1,0,0, getContext(), info);
                    // Each addEntry is posted to the UI thread, and posts run in order, so entries
                    // are added in loop order.
                    owner.recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addEntry(entry, false);
                        }
                    });
                    // progress is written on this worker thread and read by the single shared
                    // ProgressUpdater on the UI thread.
                    progress++;
                    owner.loadingBar.post(progressUpdater);
                }
            }
            return adapter;
        }
        /**
         * Reads progress when it runs, not when it was posted, so several queued runs may all show
         * the latest count.
         */
        private class ProgressUpdater implements Runnable{
            @Override
            public void run() {
                owner.loadingBar.setProgress(progress);
            }
        }
    }
}
