/*
 * Hosts four tabs (photos, albums, favorites, smart) in one content container and swaps fragments
 * when a tab is tapped, gated on media access. The current field holds the selected tab: it is
 * restored from the saved bundle, updated by show, and written back in onSaveInstanceState.
 * updatePermissionState switches between the permission panel and the content, and installs the
 * current tab's fragment when access exists but nothing is shown yet. A MediaObserver registered
 * for image and video changes calls refreshCurrent, and it is unregistered and closed in
 * onDestroy.
 */
package com.norrito.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrito.gallery.albums.AlbumsFragment;
import com.norrito.gallery.data.MediaObserver;
import com.norrito.gallery.favorites.FavoritesFragment;
import com.norrito.gallery.gallery.GalleryFragment;
import com.norrito.gallery.search.SearchActivity;
import com.norrito.gallery.smart.SmartFragment;
import com.norrito.gallery.trash.TrashActivity;
import com.norrito.gallery.ui.SystemInsets;
import com.norrito.gallery.util.PermissionUtils;

public final class MainActivity extends Activity {
    private TextView photos;
    private TextView albums;
    private TextView favorites;
    private TextView smart;
    private View content;
    private View permissionPanel;
    private int current;
    private MediaObserver observer;

    @Override
    public void onCreate(Bundle b) {
        // A restored tab index is clamped to 0..3, so a saved 7 becomes 3 and -1 becomes 0; a
        // fresh start uses tab 0.
        super.onCreate(b); setContentView(R.layout.activity_main); SystemInsets.apply(this); current = b == null ? 0 : Math.max(0, Math.min(3, b.getInt("selected_tab", 0)));
        photos = findViewById(R.id.tab_photos);
        albums = findViewById(R.id.tab_albums);
        favorites = findViewById(R.id.tab_favorites);
        smart = findViewById(R.id.tab_smart);
        content = findViewById(R.id.content);
        permissionPanel = findViewById(R.id.permission_panel);
        photos.setOnClickListener(v -> show(0));
        albums.setOnClickListener(v -> show(1));
        favorites.setOnClickListener(v -> show(2));
        smart.setOnClickListener(v -> show(3));
        findViewById(R.id.search_button).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.more_button).setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, v);
            menu.getMenu().add(0, 1, 0, R.string.trash);
            menu.getMenu().add(0, 2, 1, R.string.about_menu);
            menu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) { startActivity(new Intent(this, TrashActivity.class)); return true; }
                if (item.getItemId() == 2) { startActivity(new Intent(this, AboutActivity.class)); return true; }
                return false;
            });
            menu.show();
        });
        findViewById(R.id.permission_button).setOnClickListener(v -> PermissionUtils.requestMediaAccess(this));
        updatePermissionState();
        // updatePermissionState calls show only when no fragment exists, so after recreation with
        // a restored fragment this call is what recolors the tabs.
        if (PermissionUtils.hasMediaAccess(this)) updateTabVisuals(current);
        // The observer is built with a main-looper handler, so its change callbacks are delivered
        // on the UI thread; registering with descendants true also covers changes to individual
        // item URIs.
        observer = new MediaObserver(new Handler(Looper.getMainLooper()), this::refreshCurrent);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    /**
     * Rechecks access on every resume, covering access granted or revoked in system settings while
     * the activity was paused.
     */
    @Override protected void onResume() { super.onResume(); updatePermissionState(); }

    private void updatePermissionState() {
        boolean granted = PermissionUtils.hasMediaAccess(this);
        permissionPanel.setVisibility(granted ? View.GONE : View.VISIBLE);
        content.setVisibility(granted ? View.VISIBLE : View.GONE);
        // The null check keeps an existing or restored fragment from being replaced on each
        // resume.
        if (granted && getFragmentManager().findFragmentById(R.id.content) == null) show(current);
    }

    private void show(int index) {
        if (!PermissionUtils.hasMediaAccess(this)) { updatePermissionState(); return; }
        Fragment existing = getFragmentManager().findFragmentById(R.id.content);
        // Tapping the already selected tab only recolors the tabs; with no fragment present, for
        // example on the first show after access is granted, it falls through and creates one.
        if (index == current && existing != null) { updateTabVisuals(index); return; }
        current = index;
        // Index 0 gives GalleryFragment, 1 AlbumsFragment, 2 FavoritesFragment, and any other
        // value SmartFragment.
        Fragment next = index == 0 ? new GalleryFragment() : index == 1 ? new AlbumsFragment() : index == 2 ? new FavoritesFragment() : new SmartFragment();
        getFragmentManager().beginTransaction().replace(R.id.content, next).commit();
        updateTabVisuals(index);
    }

    private void updateTabVisuals(int index) {
        int selectedColor = getColor(R.color.gallery_text);
        int mutedColor = getColor(R.color.gallery_text_secondary);
        // The order of this array must match the indices passed to show.
        TextView[] tabs = new TextView[]{photos, albums, favorites, smart};
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == index;
            tabs[i].setTextColor(selected ? selectedColor : mutedColor);
            tabs[i].setBackgroundResource(selected ? R.drawable.bg_tab_selected : R.drawable.bg_tab_unselected);
            tabs[i].setSelected(selected);
        }
    }

    /**
     * Runs on media store changes; only gallery, albums and favorites fragments are refreshed, and
     * a smart fragment is left as is.
     */
    private void refreshCurrent() {
        if (!PermissionUtils.hasMediaAccess(this)) { updatePermissionState(); return; }
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof GalleryFragment) ((GalleryFragment) fragment).refresh();
        else if (fragment instanceof AlbumsFragment) ((AlbumsFragment) fragment).refresh();
        else if (fragment instanceof FavoritesFragment) ((FavoritesFragment) fragment).refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for request code 4101 rechecks access; other codes are left to the base
        // class.
        if (requestCode == 4101) updatePermissionState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected_tab", current);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so the resolver stops delivering changes, then closes the observer.
        if (observer != null) { getContentResolver().unregisterContentObserver(observer); observer.close(); observer = null; }
        super.onDestroy();
    }
}
