/*
 * Feeds a RecyclerView with two lists shown as one. The first adapter positions cover
 * includedApps, which starts with the INCLUDE header; the rest cover otherApps, which starts with
 * the EXCLUDE header and is kept sorted. The constructor fills the first list from saved
 * preferences and the second from installed apps that have a launch intent. Tapping an app's
 * action button moves its entry to the other list, notifies the RecyclerView of the change and the
 * move, then broadcasts and saves the new selection. getEntry maps a position to an entry, and the
 * indexes passed to the notify calls follow the same layout.
 */
package com.belvonex.controlcenter.otherapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Apps that are not selected, led by the EXCLUDE header and re-sorted after each change.
     */
    private final List<AppEntry> otherApps;
    /**
     * Selected apps, led by the INCLUDE header; new picks are appended, not sorted.
     */
    private List<AppEntry> includedApps;
    private int pendingCount = 0;
    private Context context;
    private final AppEntry includeHeader;
    private final AppEntry excludeHeader;

    public AppListAdapter(Context context) {
        this.context = context;
        otherApps = new ArrayList<>();
        includedApps = new ArrayList<>();

        // The headers carry an empty package name, unlike any installed package.
        includeHeader = new AppEntry("INCLUDE", "");
        includeHeader.setShowDivider(true);
        excludeHeader = new AppEntry("EXCLUDE", "");
        excludeHeader.setShowDivider(false);
        includeHeader.setHeader(true);
        excludeHeader.setHeader(true);
        includedApps.add(includeHeader);
        includedApps.addAll(AppPreferences.getSelectedApps(context));
        
        otherApps.add(excludeHeader);
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (hasLaunchIntent(pm, packageInfo.packageName)) {
                AppEntry entry = new AppEntry(pm.getApplicationLabel(packageInfo).toString(), packageInfo.packageName);
                // contains matches by package name, so an app already saved as selected is not
                // added to the exclude list as well.
                if (includedApps.contains(entry)) {
                    entry.setChecked(true);
                } else {
                    otherApps.add(entry);
                }
            }
        }
        // Every non-header entry here is unchecked, so the comparator puts the EXCLUDE header
        // first and orders the rest by label.
        Collections.sort(otherApps, new AppComparator());
    }

    private static boolean hasLaunchIntent(PackageManager pm, String packageName) {
        // only add if app has a launch intent...
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        return launchIntent != null;
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;
        private final View headerTop;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
            headerTop = itemView.findViewById(R.id.header_top);

        }

        /**
         * Only the INCLUDE header is given a divider, so the top line is hidden above the EXCLUDE
         * header.
         */
        public void bind(AppEntry entry) {
            if (entry.isShowDivider()) {
                headerTop.setVisibility(View.VISIBLE);
            } else {
                headerTop.setVisibility(View.GONE);
            }
            headerText.setText(entry.getLabel());

        }
    }

    /**
     * Non-static so that the click handler can reach the enclosing adapter's onItemClicked.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private ImageView actionButton;
        private TextView nameText;
        private final PackageManager packageManager;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.otherAppsImage);
            actionButton = itemView.findViewById(R.id.otherApps_actionButton);
            nameText = itemView.findViewById(R.id.appName_text);
            packageManager = nameText.getContext().getPackageManager();
            actionButton.setOnClickListener(this);
        }

        public void bind(AppEntry entry) {
            nameText.setText(entry.getLabel());
            try {
                icon.setImageDrawable(packageManager.getApplicationIcon(entry.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (entry.isChecked()){
                actionButton.setImageResource(R.drawable.ic_remove_circle);
            }else {
                actionButton.setImageResource(R.drawable.ic_add_circle);
            }
        }

        @Override
        public void onClick(View v) {
            AppListAdapter.this.onItemClicked(getAdapterPosition());
        }
    }

    /**
     * The checked flag tells which list the entry sits in: checked entries go back to the others,
     * and unchecked ones join the included list.
     */
    private void onItemClicked(int position) {
        AppEntry entry = getEntry(position);
        if (entry.isChecked()) {
            moveToOthers(entry, position);
        } else {
            moveToIncluded(entry, position);
        }
    }

    private void moveToOthers(AppEntry entry, int position) {
        // Included entries occupy the first positions, so this list index is also the adapter
        // position before the move.
        int oldPosition = includedApps.indexOf(entry);
        entry.setChecked(false);
        // Rebinds the row first so that its button switches from the remove icon to the add icon.
        notifyItemChanged(position);
        includedApps.remove(entry);
        otherApps.add(entry);
        Collections.sort(otherApps, new AppComparator());
        // After removal the lookup falls through to otherApps. For example, with included [header,
        // A, B] and others [header, C, D], tapping B at 2 leaves included at size 2 and others as
        // [header, B, C, D], so B moves to 1 + 2 = 3.
        int newPosition = includedApps.indexOf(entry);
        if (newPosition == -1) {
            newPosition = otherApps.indexOf(entry) + includedApps.size();
        }
        notifyItemMoved(oldPosition, newPosition);
        notifySelectionChanged();
    }

    private void notifySelectionChanged(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(new Intent("SlideOutService.BROADCAST_ACTION_PREMIUM_APPS"));
        // Works on a copy so that dropping the header for saving leaves includedApps intact.
        final List<AppEntry> selectedApps = new ArrayList<>();
        selectedApps.addAll(includedApps);
        selectedApps.remove(includeHeader);
        AppPreferences.saveSelectedApps(context, selectedApps);
        // The premium flag stays on only while at least one app is selected.
        AppPreferences.setShowPremiumApps(context, !selectedApps.isEmpty());
    }

    private void moveToIncluded(AppEntry entry, int position) {
        // the included list also holds its header, so 5 entries means 4 apps
        if (includedApps.size() >= 5) {
            Toast.makeText(context, "Only 4 apps allowed", Toast.LENGTH_LONG).show();
        } else {
            entry.setChecked(true);
            notifyItemChanged(position);
            // Taken before removal, while the entry still sits in otherApps. For example, with
            // included [header, A] and others [header, C, D], tapping D gives 2 + 2 = 4.
            int oldPosition = includedApps.size() + otherApps.indexOf(entry);
            otherApps.remove(entry);
            includedApps.add(entry);
            Collections.sort(otherApps, new AppComparator());
            // The entry was appended, so it lands at the end of the included part; in the example
            // above it moves from 4 to 2.
            int newPosition = includedApps.indexOf(entry);
            if (newPosition == -1) {
                newPosition = otherApps.indexOf(entry) + includedApps.size();
            }
            notifyItemMoved(oldPosition, newPosition);
            notifySelectionChanged();
        }
    }

    private AppEntry getEntry(int position) {
        // Positions below the included size, header included, map into includedApps, and the rest
        // are offset into otherApps. For example, with 3 included entries, position 5 is otherApps
        // index 2.
        if (position < includedApps.size()){
            return includedApps.get(position);
        } else {
            return otherApps.get(position - includedApps.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // View type 0 is a header row and 1 is an app row, matching getItemViewType; any other type
       // throws.
       switch (viewType) {
           case 0:
               View viewHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_apps, parent, false);
               return new HeaderViewHolder(viewHeader);
           case 1:
               View viewApps = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_apps, parent, false);
               return new AppViewHolder(viewApps);
           default:
               throw new RuntimeException("No view holder for view type: " + viewType);
       }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof AppViewHolder) {
            ((AppViewHolder)holder).bind(getEntry(position));
        } else {
            ((HeaderViewHolder)holder).bind(getEntry(position));
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (!getEntry(position).isHeader()) {
            return 1; // app view holder
        } else {
            // header view holder
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // The count includes both header rows as well as all apps.
        return otherApps.size() + includedApps.size();
    }
}
