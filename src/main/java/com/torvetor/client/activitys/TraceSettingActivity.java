/*
 * Lets the user choose how the current watch's trace is drawn (line or point) and a trace
 * intensity from four levels, and turn trace history off. Each choice is saved at once through the
 * application's int and boolean store, under a key that ends in the watch id. onCreate reads the
 * stored values, defaulting to line mode and middle intensity, then wires the views and paints the
 * selector icons and intensity label from those values. Clicks change the fields, write them back
 * and refresh the same views.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;

import app.model.WatchInfo;

import app.util.DialogFactory;
import app.util.ToastHelper;

public class TraceSettingActivity extends NormalActivity implements View.OnClickListener {
    /**
     * Display modes are stored as these raw numbers and compared back on load, so they must keep
     * the values 0 and 1 for saved settings to keep their meaning.
     */
    private static final int DISPLAY_LINE = 0;
    private static final int DISPLAY_POINT = 1;
    /**
     * Levels 1 to 4 serve as the stored value, the dialog's preselected value and the numbers the
     * dialog index is compared against in onClick.
     */
    private static final int INTENSITY_LOW = 1;
    private static final int INTENSITY_MIDDLE = 2;
    private static final int INTENSITY_HIGH = 3;
    private static final int INTENSITY_VERY_HIGH = 4;
    private View lineModeView, pointModeView, intensityLayout;
    private ImageView lineModeSelector, pointModeSelector;
    private TextView intensityText;
    private Button closeButton;
    private View backButton;
    private TorvetorApp app;
    private WatchInfo account;
    private int displayMode;
    /**
     * Mode last written to storage; onClick compares against it so that tapping the mode already
     * in force neither redraws nor rewrites it.
     */
    private int savedDisplayMode;
    private int intensity;

    /**
     * Maps intensity to its label. Any value outside 1..4 falls to default and leaves the text the
     * view already shows.
     */
    private void updateIntensityText() {
        switch (intensity) {
            case INTENSITY_LOW:
                intensityText.setText(getString(R.string.low_level));
                break;
            case INTENSITY_MIDDLE:
                intensityText.setText(getString(R.string.trace_intensity_middle));
                break;
            case INTENSITY_HIGH:
                intensityText.setText(getString(R.string.high_level));
                break;
            case INTENSITY_VERY_HIGH:
                intensityText.setText(getString(R.string.trace_intensity_very_high));
                break;
            default:
                break;
        }
    }

    /**
     * Must run after setContentView and before updateDisplayMode and updateIntensityText, which
     * use the views looked up here. Each mode's row and its selector icon share this listener, so
     * a tap on either one selects the mode.
     */
    private void initViews() {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.trace_setting));
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        lineModeView = (RelativeLayout) findViewById(R.id.line_mode_view);
        lineModeView.setOnClickListener(this);
        lineModeSelector = (ImageView) findViewById(R.id.select_line_mode);
        lineModeSelector.setOnClickListener(this);
        pointModeView = (RelativeLayout) findViewById(R.id.point_mode_view);
        pointModeView.setOnClickListener(this);
        pointModeSelector = (ImageView) findViewById(R.id.select_point_mode);
        pointModeSelector.setOnClickListener(this);
        intensityLayout = findViewById(R.id.trace_intensity_layout);
        intensityLayout.setOnClickListener(this);
        intensityText = (TextView) findViewById(R.id.tv_trace_intensity);
        closeButton = (Button) findViewById(R.id.btn_close_trace);
        closeButton.setOnClickListener(this);
    }

    /**
     * Swaps the selected and unselected drawables between the two icons and then saves
     * displayMode. A mode other than 0 or 1 changes neither icon but is still saved. Uses app and
     * account, so it may only run after onCreate has set them.
     */
    private void updateDisplayMode() {
        if (displayMode == DISPLAY_LINE) {
            lineModeSelector.setImageResource(R.drawable.select_0);
            pointModeSelector.setImageResource(R.drawable.select_item_2);
        } else if (displayMode == DISPLAY_POINT) {
            lineModeSelector.setImageResource(R.drawable.select_item_2);
            pointModeSelector.setImageResource(R.drawable.select_0);
        }
        app.setIntValue("trace_display_mode_value_" + account.getId(),
                displayMode);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == lineModeView || v == lineModeSelector) {
            displayMode = DISPLAY_LINE;
            // Example: the stored mode is 1 (point) and the user taps the line row. displayMode
            // becomes 0, which differs from the saved 1, so the icons swap, 0 is stored and
            // savedDisplayMode becomes 0. A second tap on line then does nothing.
            if (savedDisplayMode != DISPLAY_LINE) {
                updateDisplayMode();
                savedDisplayMode = displayMode;
            }
        } else if (v == pointModeView || v == pointModeSelector) {
            displayMode = DISPLAY_POINT;
            if (DISPLAY_POINT != savedDisplayMode) {
                updateDisplayMode();
                savedDisplayMode = displayMode;
            }
        } else if (v == intensityLayout) {
            // Labels are listed from low to high, matching the level order, and the current
            // intensity is passed as the dialog's preselected value.
            ArrayList<String> arynItem = new ArrayList<String>();
            arynItem.add(getString(R.string.low_level));
            arynItem.add(getString(R.string.trace_intensity_middle));
            arynItem.add(getString(R.string.high_level));
            arynItem.add(getString(R.string.trace_intensity_very_high));
            DialogFactory
                    .createTitledItemSelectDialog(this, getText(R.string.trace_intensity).toString(),
                            arynItem, new DialogFactory.IndexListener() {
                                @Override
                                public void onIndexSelected(View v, int index) {
                                    // The index is compared directly with the level constants
                                    // 1..4. An index that matches none of them leaves intensity
                                    // unchanged, but the value is still written and the label
                                    // refreshed.
                                    if (index == INTENSITY_LOW) {
                                        intensity = INTENSITY_LOW;
                                    } else if (index == INTENSITY_MIDDLE) {
                                        intensity = INTENSITY_MIDDLE;
                                    } else if (index == INTENSITY_HIGH) {
                                        intensity = INTENSITY_HIGH;
                                    } else if (index == INTENSITY_VERY_HIGH) {
                                        intensity = INTENSITY_VERY_HIGH;
                                    }
                                    app.setIntValue("trace_intensity_value_" +
                                            account.getId(), intensity);
                                    updateIntensityText();
                                }
                            }, intensity, new DialogFactory.InputListener() {

                                @Override
                                public void onInput(View v, String input) {

                                }
                            }, getText(R.string.cancel).toString()).show();
        } else if (v == closeButton) {
            // Only this watch's history flag is cleared; its display mode and intensity keys stay
            // stored.
            app.setBooleanValue("trace_history_state_" + account.getId(), false);
            ToastHelper.showTextToast(this, getString(R.string.trace_closed));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_setting);
        app = (TorvetorApp) getApplication();
        account = app.getWatchManager().getCurrentWatch();
        // getCurrentWatch must return a watch here, since its id is part of every key. This gives
        // each watch its own settings, and a missing key falls back to line mode.
        displayMode = app.getIntValue("trace_display_mode_value_" + account.getId(), DISPLAY_LINE);
        // Seeded from storage so that the first tap on the stored mode is ignored.
        savedDisplayMode = displayMode;
        intensity = app.getIntValue("trace_intensity_value_" + account.getId(), INTENSITY_MIDDLE);
        initViews();
        // updateDisplayMode also writes the mode, so opening the screen stores line mode for a
        // watch that had no saved value.
        updateDisplayMode();
        updateIntensityText();
    }
}
