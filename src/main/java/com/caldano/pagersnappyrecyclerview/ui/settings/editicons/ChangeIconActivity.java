/*
 * Runs a three-screen flow for choosing a replacement icon and hands the choice back to the caller
 * through the activity result. The caller's extras supply the icon id, package and alias. The id
 * is echoed in every result, and the package and alias go to the pack list so it can load the
 * current icon. The pack list is shown first. Picking an entry swaps in either the built-in icon
 * grid or a preview grid of one pack's drawables, and each of these is pushed on the back stack.
 * Each listener callback sets RESULT_OK and finishes the activity.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.editicons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.ui.settings.editicons.model.EditableIcon;
import com.nspace.launcher.os12.R;

public class ChangeIconActivity extends AppCompatActivity implements
        IconPackListFragment.OnIconPackSelectedListener,IconPreviewFragment.IosIconSetListener, IconListFragment.IconNameListener {

    /**
     * Package and alias of the icon being edited, read from the launching intent; both are null
     * when the extras are absent.
     */
    private String iconPackage,iconAlias;
    /**
     * Id of the icon being edited, put into each result so the caller can match it; stays -1 when
     * the intent carries no id.
     */
    private long iconId=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setContentView(R.layout.activity_change_icon);
        if (getIntent()!=null){
            // The extra keys must match the ones the caller wrote; a missing key leaves iconId at
            // -1 and the strings null.
            iconId=getIntent().getLongExtra("app_icon_id",-1);
            iconPackage=getIntent().getStringExtra("app_icon_pkg");
            iconAlias=getIntent().getStringExtra("app_icon_aa");
        }

        showIconPacks();
    }

    protected void hideSystemUi() {
        // Let the content extend behind the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }


    private void showIconPacks() {
        IconPackListFragment frag = IconPackListFragment.newInstance(iconPackage,iconAlias);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // This transaction adds no back-stack entry, so Back from the pack list leaves the
        // activity instead of showing an empty container.
        transaction.replace(R.id.a_change_icon_container, frag);
        transaction.commit();
    }

    private void showIconPreview(String packageName) {
        IconPreviewFragment frag = IconPreviewFragment.newInstance(packageName);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.a_change_icon_container, frag);
        // With a back-stack entry, Back pops this screen and restores the pack list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showIconList() {
        IconListFragment frag = IconListFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.a_change_icon_container, frag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onIconPackSelected(EditableIcon iconPack) {
        // A header entry opens the grid of built-in drawables. For any other entry, its title is
        // passed as the package name whose drawables the preview reads.
        if(iconPack.isHeader) {
            showIconList();
        }else{
            showIconPreview(iconPack.title);
        }
    }

    @Override
    public void onIconReset() {
        Log.e("ChangeIconActivity", "onIconResetToDefault");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("app_icon_id",iconId);
        // The reset result carries only the id and the flag, with no provider or drawable name.
        returnIntent.putExtra("icon_reset",true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onIconSelected(String packageName, String drawableName) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("app_icon_provider",packageName);
        returnIntent.putExtra("app_icon_name",drawableName);
        returnIntent.putExtra("app_icon_id",iconId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onIconNameSelected(String drawableName) {
        Intent returnIntent = new Intent();
        // A built-in drawable is reported with this app's own package as its provider, so the
        // result has the same extras as onIconSelected.
        returnIntent.putExtra("app_icon_provider","com.nspace.launcher.os12");
        returnIntent.putExtra("app_icon_name",drawableName);
        returnIntent.putExtra("app_icon_id",iconId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
