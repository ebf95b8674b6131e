/*
 * Builds an overlay that redraws an app icon exactly over its grid cell and attaches a text bubble
 * to one of the icon's corners. The constructor stores the icon's id, package, alias, view holder
 * and grid layout. initViews then copies the bitmap, places the copy using the holder's on-screen
 * location, and chooses the bubble side from getEditBubblePosition. Any click on the root or the
 * bubble removes the overlay from its parent. A click on the bubble first starts
 * ChangeIconActivity for a result, passing the icon's identity.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caldano.pagersnappyrecyclerview.MainLauncherActivity;
import com.caldano.pagersnappyrecyclerview.recycler.RecyclerGridParams;
import com.caldano.pagersnappyrecyclerview.recycler.drag.AppData;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData;
import com.caldano.pagersnappyrecyclerview.ui.settings.editicons.ChangeIconActivity;
import com.nspace.launcher.os12.R;

public class EditBubbleView extends FrameLayout implements View.OnClickListener {

    private int position = Gravity.LEFT | Gravity.TOP;
    private ConstraintLayout bubbleRoot;
    /**
     * Starts empty and is filled from bubbleRoot in initViews, so the layout's own constraints
     * survive when the bubble connections are added and applied back.
     */
    private ConstraintSet constraints = new ConstraintSet();
    private BitmapImageView icon;
    private IconEditBubbleListener editListener;
    private IconData.IconViewHolder viewHolder;
    private View bubbleText;
    private RecyclerGridParams layoutInfo;
    private long iconId;
    private String iconPackage, iconAlias;

    /**
     * initViews runs from the constructor, so viewHolder and layoutInfo must be non-null and the
     * holder's item must already be measured.
     */
    public EditBubbleView(Context context, IconData.IconViewHolder viewHolder, RecyclerGridParams layoutInfo, long id, String packageName, String alias) {
        super(context);

        this.iconPackage = packageName;
        this.iconAlias = alias;
        this.iconId = id;
        this.viewHolder = viewHolder;
        this.layoutInfo = layoutInfo;
        initViews();

    }

    private void initViews() {
        inflate(getContext(), R.layout.v_bubble_icon, this);
        bubbleRoot = (ConstraintLayout) findViewById(R.id.v_bubble_root);
        bubbleRoot.setOnClickListener(this);
        icon = (BitmapImageView) findViewById(R.id.recyclerview_item_icon);
        findViewById(R.id.v_bubble_text).setOnClickListener(this);

        // The holder is cast to AppData.AppViewHolder; any other IconViewHolder throws
        // ClassCastException here.
        BitmapImageView drawingIcon = (BitmapImageView) ((AppData.AppViewHolder) viewHolder).itemView.findViewById(R.id.recyclerview_item_icon);

        bubbleText = findViewById(R.id.v_bubble_text);
        bubbleText.setOnClickListener(this);

        // Capping the copy at the original's measured size keeps it no larger than the grid icon;
        // both values are 0 if the original has not been measured yet.
        icon.setMaxWidth(drawingIcon.getMeasuredWidth());
        icon.setMaxHeight(drawingIcon.getMeasuredHeight());
        icon.copyBitmapFrom(drawingIcon);

        // place the copied icon exactly over the original one
        int[] locationOnScreen = new int[2];
        ((AppData.AppViewHolder) viewHolder).itemView.getLocationOnScreen(locationOnScreen);

        MarginLayoutParams lp = (MarginLayoutParams) icon.getLayoutParams();
        // Margin is the item view's screen position plus the icon's offset inside its parent, e.g.
        // item at (240, 600) and icon at (16, 8) gives margins 256 and 608. The copy lines up only
        // when this overlay's top-left is at the screen origin.
        lp.setMargins(locationOnScreen[0] + drawingIcon.getLeft(), locationOnScreen[1] + drawingIcon.getTop(), 0, 0);
        icon.setLayoutParams(lp);
        icon.requestLayout();
        // The clone must follow inflation and precede the connect calls, or applyTo would drop the
        // XML constraints or the bubble links.
        constraints.clone(bubbleRoot);
        applyBubbleConstraints();
        constraints.applyTo(bubbleRoot);
    }

    /**
     * TOP puts the bubble 20 px above the icon and BOTTOM puts it 20 px below. LEFT aligns it to
     * the icon's start and RIGHT to its end. getEditBubblePosition always returns one of the four
     * handled combinations.
     */
    private void applyBubbleConstraints() {
        int position = getEditBubblePosition();
        switch (position) {
            case Gravity.LEFT | Gravity.TOP:
                constraints.connect(R.id.v_bubble_text, ConstraintSet.START, R.id.recyclerview_item_icon, ConstraintSet.START);
                constraints.connect(R.id.v_bubble_text, ConstraintSet.BOTTOM, R.id.recyclerview_item_icon, ConstraintSet.TOP, 20);
                break;
            case Gravity.RIGHT | Gravity.TOP:
                constraints.connect(R.id.v_bubble_text, ConstraintSet.END, R.id.recyclerview_item_icon, ConstraintSet.END);
                constraints.connect(R.id.v_bubble_text, ConstraintSet.BOTTOM, R.id.recyclerview_item_icon, ConstraintSet.TOP, 20);
                break;
            case Gravity.RIGHT | Gravity.BOTTOM:
                constraints.connect(R.id.v_bubble_text, ConstraintSet.END, R.id.recyclerview_item_icon, ConstraintSet.END);
                constraints.connect(R.id.v_bubble_text, ConstraintSet.TOP, R.id.recyclerview_item_icon, ConstraintSet.BOTTOM, 20);
                break;
            case Gravity.LEFT | Gravity.BOTTOM:
                constraints.connect(R.id.v_bubble_text, ConstraintSet.START, R.id.recyclerview_item_icon, ConstraintSet.START);
                constraints.connect(R.id.v_bubble_text, ConstraintSet.TOP, R.id.recyclerview_item_icon, ConstraintSet.BOTTOM, 20);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A root click does nothing itself; like a bubble click, it falls through to the removal
        // at the end of the method.
        if(v==bubbleRoot){
            //just destroy it
        }else if(v==bubbleText){
            //open customise window
            Intent customiseIntent = new Intent(getContext(), ChangeIconActivity.class);
            // The cast below throws unless the view's context is an AppCompatActivity; the result
            // comes back to that activity under MainLauncherActivity.REQUEST_APP_ICON.
            customiseIntent.putExtra("app_icon_id", iconId);
            customiseIntent.putExtra("app_icon_pkg", iconPackage);
            customiseIntent.putExtra("app_icon_aa", iconAlias);
            ((android.support.v7.app.AppCompatActivity) getContext()).startActivityForResult(customiseIntent, MainLauncherActivity.REQUEST_APP_ICON);
        }
        ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Column index 0 or 1 gives LEFT, anything else RIGHT. The dock grid (app_bottom_params)
     * always gets TOP. Other grids get BOTTOM for rows below 3 and TOP otherwise. Example: column
     * 3, row 1 on a page grid gives RIGHT|BOTTOM, so the bubble hangs below the icon, aligned to
     * its end.
     */
    public int getEditBubblePosition() {
        int row = layoutInfo.getRow(viewHolder.getAdapterPosition());
        int gravity = (layoutInfo.getColumnIndex(viewHolder.getAdapterPosition()) <= 1 ? Gravity.LEFT : Gravity.RIGHT);

        if (layoutInfo.getResId() == R.array.app_bottom_params) {
            gravity |= Gravity.TOP;
        } else {
            gravity |= row < 3 ? Gravity.BOTTOM : Gravity.TOP;
        }

        return gravity;
    }

    public interface IconEditBubbleListener {

    }

    public void setIconEditBubbleListener(IconEditBubbleListener listener) {
        editListener = listener;
    }

}
