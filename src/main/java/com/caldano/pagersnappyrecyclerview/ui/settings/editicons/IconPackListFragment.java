/*
 * Builds and shows the first screen of the icon picker. It lists the installed icon packs found by
 * IconPackLoader. A reset entry is put on top when the edited app's current icon can be loaded,
 * and an entry for the built-in icon set goes at the end. The list is built in onCreate and given
 * to IconPackAdapter in onCreateView, together with the host listener that onAttach has already
 * set.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.caldano.pagersnappyrecyclerview.ui.settings.editicons.model.EditableIcon;
import com.caldano.pagersnappyrecyclerview.util.IconHolder;
import com.nspace.launcher.os12.R;

import java.util.ArrayList;

public class IconPackListFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnIconPackSelectedListener listener;
    /**
     * Package and alias of the icon being edited, taken from the arguments and used only to load
     * the current icon for the reset entry.
     */
    private String packageName;
    private String alias;

    public static IconPackListFragment newInstance(String packageName,String alias){
        IconPackListFragment fragment =new IconPackListFragment();
        Bundle args=new Bundle();
        args.putString("app_icon_pkg",packageName);
        args.putString("app_icon_aa",alias);
        fragment.setArguments(args);
        return fragment;
    }

    public IconPackListFragment() {
    }
    private RecyclerView recycler;
    /**
     * Entries in display order: the optional reset entry, then the installed packs, then the
     * built-in set's entry.
     */
    private ArrayList<EditableIcon> packs;

    // Reads the arguments and builds the list of icon packs
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            packageName=getArguments().getString("app_icon_pkg");
            alias=getArguments().getString("app_icon_aa");
        }
        // loadIconPacks builds a new list on each call, so the list kept below is the one that
        // call returns.
        IconPackLoader loader=new IconPackLoader(getContext());
        IconHolder iconHolder=null;
        try {
            // If the lookup throws NameNotFoundException, iconHolder stays null and no reset entry
            // is added.
            iconHolder=IconHolder.loadIcon(getContext().getPackageManager(),packageName,alias);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        packs=new ArrayList<>();
        packs=loader.loadIconPacks();
        if(iconHolder!=null){
            // Index 0 places the reset entry above every pack, showing the foreground of the app's
            // current icon.
            packs.add(0,new EditableIcon("Reset icon to default",iconHolder.getForeground(),true ));
        }
        // Adding at packs.size() appends the built-in set's entry after the packs and any reset
        // entry.
        packs.add(packs.size(),new EditableIcon(true,"iOS Icon Pack",getResources().getDrawable(R.drawable.ic_launcher) ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_iconpack_list, container, false);
        recycler=v.findViewById(R.id.f_icon_packs_pick_recycler);
        TextView title=v.findViewById(R.id.f_icon_packs_pick_title);
        title.setText("Pick an icon");
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter shares this list, so the entries appear in the order built in onCreate.
        recycler.setAdapter(new IconPackAdapter(packs,listener));

        if(packs.isEmpty()){
            showNoPacksDialog();
        }
        Log.e("Icon","onCreateView");
        return v;
    }

    /**
     * Offers to search an app store for icon packs through a market search URI, and shows a toast
     * when no activity can open it. The dialog's buttons dismiss it. Every dismissal, including
     * after Install or Cancel, finishes the host activity.
     */
    private void showNoPacksDialog() {

        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Blue)
        .setTitle("No icon packs found")
        .setMessage("Install icon pack to change custom icons?")
        .setPositiveButton("Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=Icon pack&c=apps")));
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getContext(),"Play store missing!",Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Cancel",null).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().finish();
            }
        })
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnIconPackSelectedListener) {
            listener = (OnIconPackSelectedListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnIconPacksSelectedListener");
        }
    }

    // Drops the listener taken from the host
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host: onIconPackSelected for a pack or header entry, onIconReset for a
     * checked entry.
     */
    public interface OnIconPackSelectedListener {
         void onIconPackSelected(EditableIcon iconPack);
         void onIconReset();
    }

}
