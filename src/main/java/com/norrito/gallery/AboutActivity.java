/*
 * Shows the about screen with system insets applied, and finishes when the back view is clicked,
 * if the layout has one.
 */
package com.norrito.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norrito.gallery.ui.SystemInsets;

public final class AboutActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_about_gallery); SystemInsets.apply(this); View back = findViewById(R.id.about_back); if (back != null) back.setOnClickListener(v -> finish()); }
}
