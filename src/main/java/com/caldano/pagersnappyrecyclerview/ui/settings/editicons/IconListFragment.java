/*
 * Shows this app's bundled icons in a four-column grid and passes a tap to the host activity as a
 * drawable name. The host must implement IconNameListener, which is checked when the fragment
 * attaches. The listener taken there is handed to the adapter when the view is created.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldano.pagersnappyrecyclerview.appmanager.AppIcons;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;
import java.util.HashMap;

public class IconListFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private IconNameListener listener;

    public static IconListFragment newInstance(){
        return new IconListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v=inflater.inflate(R.layout.fragment_item_list, container, false);
        RecyclerView recyclerView=v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Only the map's values, the drawable ids, are shown. Their order follows the HashMap's
        // iteration order, not the order of the keys.
        HashMap<?, Integer> map= AppIcons.getIcons(getContext());
        ArrayList<Integer> iconResIds=new ArrayList<>(map.values());
        // onAttach runs before onCreateView, so the listener passed here is already set.
        recyclerView.setAdapter(new IconListAdapter(iconResIds ,listener));
        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IconNameListener) {
            listener = (IconNameListener) context;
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

    public interface IconNameListener {
        /**
         * Receives the resource entry name of the tapped drawable.
         */
        void onIconNameSelected(String drawableName);
    }

}
