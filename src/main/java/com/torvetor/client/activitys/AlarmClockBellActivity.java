/*
 * Lets the user pick one of eight watch alarm bells, plays each one as a preview from the app
 * assets, and returns the choice to the caller. The starting choice comes from the "bell" bundle
 * extra and defaults to 2. It is kept in mTempBell, and each of the eight rows plays its sound,
 * moves the highlight and updates mTempBell. A single MediaPlayer is created in onCreate before
 * initViews and reset for each preview. It is stopped in onPause and released in onDestroy.
 * Confirm sends mTempBell back with result code 3.
 */
package com.torvetor.client.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import java.io.FileDescriptor;
import java.io.IOException;

import app.util.ToastHelper;

/**
 * 手表提醒铃声选择
 */
@SuppressLint("NewApi")
public class AlarmClockBellActivity extends NormalActivity implements View.OnClickListener {
    private ImageButton backButton;
    private Button mConfirm;
    /**
     * One shared player serves every preview. playBell resets it instead of creating a new one,
     * and it is released only in onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Set from getAssets in onCreate and used by playBell to open the bell files under music/.
     */
    private AssetManager am;
    /**
     * Holds the descriptor of the asset being previewed, so the branch chain in playBell can
     * assign it before the shared playback code runs.
     */
    AssetFileDescriptor fd;
    FileDescriptor mFileDescriptor;
    /**
     * The chosen bell number, 1 to 8 for the rows shown. It starts at 2, may be overwritten from
     * the launching intent, and is the value confirm returns.
     */
    private int mTempBell = 2;

    /**
     * onCreate must set the layout and create mp before this runs, because the row listeners use
     * mp when clicked.
     */
    private void initViews() {
        backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        mConfirm = (Button) this.findViewById(R.id.confirm);
        mConfirm.setOnClickListener(this);

        // setupBellSelectListeners makes the first indicator visible, so updateBellSelection must
        // come after it to hide all eight and mark only mTempBell's row. For example, with
        // mTempBell 5, only row 5 ends up marked.
        setupBellSelectListeners(mTempBell);
        updateBellSelection(mTempBell);
    }

    // 播放选中的铃声
    private void playBell(int posi) {

        // Maps position n to music/belln.mp3; for example, 3 opens music/bell3.mp3.
        try {
            if (posi == 1) {
                fd = am.openFd("music/bell1.mp3");
            } else if (posi == 2) {
                fd = am.openFd("music/bell2.mp3");
            } else if (posi == 3) {
                fd = am.openFd("music/bell3.mp3");
            } else if (posi == 4) {
                fd = am.openFd("music/bell4.mp3");
            } else if (posi == 5) {
                fd = am.openFd("music/bell5.mp3");
            } else if (posi == 6) {
                fd = am.openFd("music/bell6.mp3");
            } else if (posi == 7) {
                fd = am.openFd("music/bell7.mp3");
            } else if (posi == 8) {
                fd = am.openFd("music/bell8.mp3");
            }

            mFileDescriptor = fd.getFileDescriptor();

            // reset puts the player back to idle so a new data source can be set, even while it
            // still holds the previous preview.
            mp.reset();
            // The asset is stored inside the APK, so the player needs the descriptor plus its
            // start offset and length to read only this file's bytes.
            mp
                    .setDataSource(mFileDescriptor, fd
                            .getStartOffset(), fd.getLength());
            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns,
            // so closing it before prepare is allowed.
            fd.close();
            // prepare blocks until the player is ready, so start plays the bell at once.
            mp.prepare();
            mp.start();

        } catch (IOException e1) {

            // An IOException from opening or preparing is only logged. The row listeners still
            // update the highlight and mTempBell after this call.
            e1.printStackTrace();
        }
    }

    /**
     * Stores the choice only when it is zero or more. A negative value shows a toast and leaves
     * mTempBell unchanged. The rows pass only 1 to 8.
     */
    private void setSelectedBell(int bell) {

        if (bell < 0) {

            ToastHelper.showTextToast(this, "No bell selected",
                    Toast.LENGTH_SHORT);
            return;
        } else {

            mTempBell = bell;
        }
    }

    /**
     * Resets all eight rows to a hidden indicator and dark grey text, then marks only the row
     * matching select with a visible indicator and orange text. Any value outside 1 to 8 leaves
     * every row unmarked.
     */
    private void updateBellSelection(int select) {

        findViewById(R.id.bell_selectimg1).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg2).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg3).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg4).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg5).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg6).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg7).setVisibility(View.GONE);
        findViewById(R.id.bell_selectimg8).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.bell_selecttext1)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext2)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext3)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext4)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext5)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext6)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext7)).setTextColor(getResources().getColor(
                R.color.dark_grey));
        ((TextView) findViewById(R.id.bell_selecttext8)).setTextColor(getResources().getColor(
                R.color.dark_grey));

        if (select == 1) {
            findViewById(R.id.bell_selectimg1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext1)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 2) {
            findViewById(R.id.bell_selectimg2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext2)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 3) {
            findViewById(R.id.bell_selectimg3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext3)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 4) {
            findViewById(R.id.bell_selectimg4).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext4)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 5) {
            findViewById(R.id.bell_selectimg5).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext5)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 6) {
            findViewById(R.id.bell_selectimg6).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext6)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 7) {
            findViewById(R.id.bell_selectimg7).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext7)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        } else if (select == 8) {
            findViewById(R.id.bell_selectimg8).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bell_selecttext8)).setTextColor(getResources().getColor(
                    R.color.bg_color_orange));
        }
    }

    /**
     * Wires the eight rows. Each click stops a running preview, plays that row's bell, moves the
     * highlight and records the choice, in that order.
     */
    private void setupBellSelectListeners(int defaultSelect) {
        findViewById(R.id.bell_selectimg1).setVisibility(View.VISIBLE);

        findViewById(R.id.bell_select_view1).setClickable(true);
        findViewById(R.id.bell_select_view1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running preview is stopped before playBell resets the player for the new bell.
                if (mp.isPlaying()) {
                    mp.stop();
                }

                playBell(1);
                updateBellSelection(1);
                setSelectedBell(1);
            }
        });

        findViewById(R.id.bell_select_view2).setClickable(true);
        findViewById(R.id.bell_select_view2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                playBell(2);
                updateBellSelection(2);
                setSelectedBell(2);
            }
        });

        findViewById(R.id.bell_select_view3).setClickable(true);
        findViewById(R.id.bell_select_view3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                playBell(3);
                updateBellSelection(3);
                setSelectedBell(3);
            }
        });

        findViewById(R.id.bell_select_view4).setClickable(true);
        findViewById(R.id.bell_select_view4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.stop();
                }

                playBell(4);
                updateBellSelection(4);
                setSelectedBell(4);
            }
        });

        findViewById(R.id.bell_select_view5).setClickable(true);
        findViewById(R.id.bell_select_view5).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.stop();
                }

                playBell(5);
                updateBellSelection(5);
                setSelectedBell(5);
            }
        });

        findViewById(R.id.bell_select_view6).setClickable(true);
        findViewById(R.id.bell_select_view6).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.stop();
                }

                playBell(6);
                updateBellSelection(6);
                setSelectedBell(6);
            }
        });

        findViewById(R.id.bell_select_view7).setClickable(true);
        findViewById(R.id.bell_select_view7).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mp.isPlaying()) {
                    mp.stop();
                }

                playBell(7);
                updateBellSelection(7);
                setSelectedBell(7);
            }
        });

        findViewById(R.id.bell_select_view8).setClickable(true);
        findViewById(R.id.bell_select_view8).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp.isPlaying()) {
                    mp.stop();
                }

                playBell(8);
                updateBellSelection(8);
                setSelectedBell(8);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Back finishes without calling setResult, so the caller gets the default canceled result.
        if (backButton == view) {
            finish();
        } else if (mConfirm == view) {

            // The chosen number goes into a bundle under the int key "bell", which travels in the
            // extra "bell_select" with result code 3.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("bell", mTempBell);
            intent.putExtra("bell_select", bundle);
            AlarmClockBellActivity.this.setResult(3, intent);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The launcher may pass the current bell as a bundle extra "bell" holding an int "bell".
        // Without that extra, the default of 2 stays.
        if (intent.getBundleExtra("bell") != null) {
            mTempBell = intent.getBundleExtra("bell").getInt("bell");
        }

        setContentView(R.layout.activity_alarmclock_bell);

        final TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.bell_setting);
        // Centres the title container horizontally inside its RelativeLayout parent.
        RelativeLayout.LayoutParams tvLayoutParams = (RelativeLayout.LayoutParams) findViewById(
                R.id.ly_title).getLayoutParams();
        tvLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        findViewById(R.id.ly_title).setLayoutParams(tvLayoutParams);

        // am and mp must exist before initViews wires the listeners that use them.
        am = this.getAssets();
        mp = new MediaPlayer();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before release. After release frees the native player, mp must not
        // be used again.
        if (mp.isPlaying()) {
            mp.stop();
        }
        mp.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any preview when the screen leaves the foreground so the bell does not keep
        // sounding.
        if (mp.isPlaying()) {
            mp.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
