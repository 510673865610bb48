/*
 * Common base for the app's activities. After super.onCreate it calls a_2.i().b(this) when
 * applyThemeOverlays returns true, registers the activity in ActivityCollector, and removes it on
 * destroy.
 */
package com.heytap.widgetengine.home.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.widget.card.ActivityCollector;

import com.garberex.appcompat.theme.a_2;
import com.heytap.widgetengine.home.WidgetEditActivity;

public abstract class BaseActivity extends AppCompatActivity {

    protected boolean applyThemeOverlays() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (applyThemeOverlays()) {
            a_2.i().b(this);
        }
        if (this instanceof WidgetEditActivity) {
            Intent intent = getIntent();
            // A WidgetEditActivity opened with the edit action first finishes every collected
            // activity. It is pushed only afterwards, so it isn't among those finished.
            if (intent != null && "oplus.widgetengine.action.edit".equalsIgnoreCase(intent.getAction())) {
                ActivityCollector.finishAll();
            }
        }

        ActivityCollector.push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
