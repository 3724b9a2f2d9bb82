package com.norrito.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrito.gallery.albums.AlbumsFragment;
import com.norrito.gallery.favorites.FavoritesFragment;
import com.norrito.gallery.gallery.GalleryFragment;
import com.norrito.gallery.search.SearchActivity;
import com.norrito.gallery.smart.SmartFragment;
import com.norrito.gallery.trash.TrashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
    private static final int[] TABS = {R.id.tab_photos, R.id.tab_albums, R.id.tab_favorites, R.id.tab_smart};

    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
    }

    @Test
    public void tabsSwitchRestyleAndSurviveRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Class<?>[] fragments = {GalleryFragment.class, AlbumsFragment.class, FavoritesFragment.class, SmartFragment.class};
        for (int i = TABS.length - 1; i >= 0; i--) {
            controller.get().findViewById(TABS[i]).performClick();
            assertSelected(controller.get(), i, fragments[i]);
        }
        controller.get().findViewById(R.id.tab_favorites).performClick();
        controller.recreate();
        assertSelected(controller.get(), 2, FavoritesFragment.class);
    }

    @Test
    public void searchButtonAndMenuOpenSearchTrashAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.trash), menu.getMenu().getItem(0).getTitle().toString());
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        assertEquals(TrashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.more_button).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(1).getItemId(), 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        aboutScreen.findViewById(R.id.about_back).performClick();
        assertTrue(aboutScreen.isFinishing());
    }

    private static void assertSelected(MainActivity activity, int index, Class<?> fragment) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isInstance(activity.getFragmentManager().findFragmentById(R.id.content)));
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = activity.findViewById(TABS[i]);
            boolean selected = i == index;
            assertEquals(activity.getColor(selected ? R.color.gallery_text : R.color.gallery_text_secondary),
                    tab.getCurrentTextColor());
            assertEquals(activity.getDrawable(selected ? R.drawable.bg_tab_selected : R.drawable.bg_tab_unselected)
                    .getConstantState(), tab.getBackground().getConstantState());
        }
    }
}
