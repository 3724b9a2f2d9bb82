/*
 * Checks the search screen and SearchEngine against items in the media store. Typed words match
 * file names, folder names, month names, favourites, orientation, media type and file extension.
 * expect types a query and checks that nothing changes before the debounce delay ends, then waits
 * for the exact set of ids, which found reads back from the adapter. The second test also feeds
 * SearchEngine.filter a hand-built list and fills the store past the result cap.
 */
package com.norrito.gallery.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.norrito.gallery.MainActivity;
import com.norrito.gallery.R;
import com.norrito.gallery.TestPhone;
import com.norrito.gallery.Wait;
import com.norrito.gallery.model.MediaItem;
import com.norrito.gallery.model.MediaType;
import com.norrito.gallery.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void setUp() {
        TestPhone.withMediaAccess();
    }

    @Test
    public void typedTermsMatchNameFolderMonthAndKeywords() throws Exception {
        // This image is landscape at 64 by 48 and dated March 2021 in Camera; it is later marked
        // favourite, so it alone matches favorite.
        long beach = id(MediaStoreStandIn.addImage("Camera", "beach.jpg", 64, 48, Color.BLUE, date(2021, Calendar.MARCH)));
        // At 48 wide by 96 tall this image counts as portrait, and its folder name supplies the
        // screenshots match.
        long shot = id(MediaStoreStandIn.addImage("Pictures/Screenshots", "Screenshot_1.png", 48, 96, Color.GRAY,
                date(2021, Calendar.MAY)));
        File clipFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clipFile)) {
            // 64 zero bytes are enough for a row dated July 2021 in Camera.
            out.write(new byte[64]);
        }
        long clip = id(MediaStoreStandIn.add(clipFile, "Camera", date(2021, Calendar.JULY)));
        long page = id(MediaStoreStandIn.add(documentPage(), "Pictures/Notes", date(2022, Calendar.MARCH)));
        ContentValues favourite = new ContentValues();
        favourite.put(MediaStore.MediaColumns.IS_FAVORITE, 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach), favourite, null, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search_button).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View empty = search.findViewById(R.id.empty_state);
        Wait.until(() -> empty.getVisibility() == View.VISIBLE);
        // An empty query shows the empty state and lists nothing, not every item.
        assertEquals(0, search.adapter.getItemCount());

        expect(search, "beach", beach);
        expect(search, "notes", page);
        // Month words ignore the year: beach is March 2021 and page is March 2022.
        expect(search, "March", beach, page);
        // Every term must match: clip is in Camera but dated July, so only beach remains.
        expect(search, "camera march", beach);
        expect(search, "videos", clip);
        expect(search, "screenshots", shot);
        // camera matches only the Camera folder; Pictures/Screenshots and Pictures/Notes are left
        // out.
        expect(search, "camera", beach, clip);
        expect(search, "favorite", beach);
        // shot is 48 by 96 and page is 300 by 400, both taller than wide, while beach at 64 by 48
        // is not matched.
        expect(search, "portrait", shot, page);
        expect(search, "documents", page);
        assertEquals(View.GONE, empty.getVisibility());
        // A term that matches nothing empties the grid and brings the empty state back.
        expect(search, "zebra");
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void typeWordsExtensionsAndLimitNotice() throws Exception {
        List<MediaItem> items = List.of(item(1, "a.gif", "image/gif", MediaType.IMAGE),
                item(2, "b.dng", "image/x-adobe-dng", MediaType.IMAGE), item(3, "c.heic", "image/heic", MediaType.IMAGE),
                item(4, "d.mp4", "video/mp4", MediaType.VIDEO));
        String[] queries = {"gif", "raw", "dng", "heic", "photos", "video"};
        // raw and dng both find the DNG item, photos finds every image whatever its format and
        // keeps the input order, and the singular video finds the mp4.
        String[] expected = {"a.gif", "b.dng", "b.dng", "c.heic", "a.gif b.dng c.heic", "d.mp4"};
        for (int i = 0; i < queries.length; i++) {
            StringBuilder names = new StringBuilder();
            // Passes null for the two trailing arguments, so only the query narrows the list.
            for (MediaItem item : new SearchEngine().filter(items, queries[i], null, null)) {
                names.append(names.length() == 0 ? "" : " ").append(item.displayName);
            }
            assertEquals(queries[i], expected[i], names.toString());
        }

        ContentValues row = new ContentValues();
        // Inserts 2001 rows, with i running from 0 to 2000 inclusive, which is one more than the
        // cap.
        for (int i = 0; i <= 2000; i++) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + i + ".jpg");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("initial_query", "img")).setup().get();
        Wait.until(() -> search.findViewById(R.id.search_limit_notice).getVisibility() == View.VISIBLE);
        // Every row matches img, yet only 2000 are shown, and the notice tells that the list was
        // cut.
        assertEquals(2000, search.adapter.getItemCount());
    }

    private static MediaItem item(long id, String name, String mime, MediaType type) {
        return new MediaItem(id, Uri.parse("content://media/external/file/" + id), name, mime, 1000L, 1L, 10, 10, 10L,
                7L, "Pictures", 0L, false, false, type);
    }

    private static void expect(SearchActivity search, String query, long... ids) throws Exception {
        Set<Long> before = found(search);
        ((EditText) search.findViewById(R.id.search_input)).setText(query);
        // Debounced: nothing is searched until 180 ms after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, found(search));
        // Another 100 ms brings the total to 200 ms, past the delay, so the search runs now. When
        // no ids are given, the expected set is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Set<Long> want = new HashSet<>();
        for (long id : ids) want.add(id);
        Wait.until(() -> found(search).equals(want));
    }

    private static Set<Long> found(SearchActivity search) {
        Set<Long> ids = new HashSet<>();
        // Video ids carry a type bit in the adapter's stable ids.
        for (int i = 0; i < search.adapter.getItemCount(); i++) ids.add(search.adapter.getItemId(i) & ~0x4000000000000000L);
        return ids;
    }

    private static long id(Uri uri) {
        return ContentUris.parseId(uri);
    }

    private static long date(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Day 10 at noon keeps the time far from the month's edges, so a time-zone shift cannot
        // move it into another month.
        calendar.set(year, month, 10, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    /** A white page with rows of dark text-like strokes, as a phone photo of a letter. */
    private static File documentPage() throws Exception {
        // 300 by 400 also makes the page portrait.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(0xff222222);
        // Rows every 14 px from y 30 give 25 rows, and each row holds six 36 by 5 strokes starting
        // at x 24, 70, 116, 162, 208 and 254.
        for (int y = 30; y < 370; y += 14) {
            for (int x = 24; x < 270; x += 46) canvas.drawRect(x, y, x + 36, y + 5, ink);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
