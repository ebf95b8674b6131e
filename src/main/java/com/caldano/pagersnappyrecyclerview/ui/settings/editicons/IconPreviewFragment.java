/*
 * Second screen for a chosen pack: a loading indicator, then a four-column grid of the pack's
 * drawables. The package name arrives in the arguments. On each resume, a task is posted to the
 * list's queue. It keeps only the appfilter names that resolve to a drawable in the pack, hides
 * the loading views and sets a new IconPreviewAdapter. The host must implement IosIconSetListener,
 * which receives the chosen package and drawable name.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nspace.launcher.os12.R;

import java.util.ArrayList;

public class IconPreviewFragment extends Fragment {
    private String packageName;
    private IosIconSetListener listener;
    /**
     * Column count for the grid layout manager.
     */
    private int columns = 4;
    /**
     * Names that resolve to a drawable in the pack, rebuilt by each loadIcons call.
     */
    private ArrayList<String> iconNames;
    /**
     * The pack's Resources, used to filter the names; left null if the package is not found.
     */
    private Resources resources;
    private RecyclerView recycler;
    /**
     * Constraint group holding the loading views, hidden once the adapter is set.
     */
    private Group loadingGroup;
    private ProgressBar progressBar;

    public static IconPreviewFragment newInstance(String packageName){
        IconPreviewFragment fragment =new IconPreviewFragment();
        Bundle args=new Bundle();
        args.putString("package_name",packageName);
        fragment.setArguments(args);
        return fragment;
    }


    public IconPreviewFragment() {

    }

    // Reads the icon pack package name from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            packageName=getArguments().getString("package_name");
        }
    }

    /**
     * Runs inside the task that onResume posts. It reads the appfilter names and keeps only those
     * with a positive drawable id. For example, names [a, b] where only a exists in the pack give
     * [a].
     */
    private void loadIcons(){
        IconPackLoader loader=new IconPackLoader(getContext());
        ArrayList<String> iconNamesAll = loader.loadIconNames(packageName);
        iconNames=new ArrayList<>();
        PackageManager packageManager= getContext().getPackageManager();
        try {
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        for (String item: iconNamesAll) {
            int iconRes = resources.getIdentifier(item, "drawable", packageName);
            // getIdentifier returns 0 for a name the pack does not contain, so only positive ids
            // are kept.
            if (iconRes > 0){
                iconNames.add(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_preview, container, false);
        recycler = view.findViewById(R.id.list);
        recycler.setLayoutManager(new GridLayoutManager(getContext(), columns));
        progressBar=view.findViewById(R.id.f_item_preview_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        loadingGroup=view.findViewById(R.id.f_item_preview_loading);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("icon","onStart");
    }

    // Loads the icons once the list is laid out, then hides the loading views
    @Override
    public void onResume() {
        super.onResume();
        recycler.post(new Runnable() {
            @Override
            public void run() {
                loadIcons();
                loadingGroup.setVisibility(View.GONE);
                // A new adapter is built on every resume, with the listener as it stands at that
                // moment.
                recycler.setAdapter(new IconPreviewAdapter(getContext(), iconNames,listener,packageName));
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IosIconSetListener) {
            listener = (IosIconSetListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IosIconSetListener");
        }
    }

    // Drops the listener taken from the host
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity, which finishes with the chosen pack package and drawable
     * name as its result.
     */
    public interface IosIconSetListener {
        void onIconSelected(String packageName, String drawableName);
    }

}
