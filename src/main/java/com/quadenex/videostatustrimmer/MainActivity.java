/*
 * Picks a phone video, checks that it is a supported MP4 or 3GP clip of 10 s to 30 min, and cuts
 * it with FFmpeg into numbered clips of a chosen length, each saved with a thumbnail in its own
 * timestamped folder under the app's Movies directory. onActivityResult accepts a video,
 * reloadStatus turns the preset buttons and slider into status_duration, and trimVideoDo writes a
 * thumbnail and then the clips before processDone opens the new folder. showGallery and
 * showGalleryStatus rebuild two-column thumbnail grids from the files on disk, and tiles can be
 * played, shared through a FileProvider chooser or deleted. Overlapping panels are tracked by the
 * is* flags, which onBackPressed closes from the topmost layer down.
 */
package com.quadenex.videostatustrimmer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.xw.repo.BubbleSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Every screen is a panel inside one layout, shown or hidden by visibility, and the boolean flags
 * record which ones are open so onBackPressed and onDestroy know what to close or release.
 */
public class MainActivity extends AppCompatActivity {

    // Firebase
    private FirebaseAnalytics a3FirebaseAnalytics;

    // General
    private final String APP_DIR = "Video Status Trimmer";
    /**
     * File name of the single JPEG frame that marks a folder as a finished status and supplies its
     * gallery tile.
     */
    private final String APP_STATUS_THUMB_NAME = ".vst_thumb.jpg";
    /**
     * Used both as the folder prefix (followed by a millisecond timestamp) and as the clip prefix,
     * so the gallery checks prefixes on directories and on files separately.
     */
    private final String APP_STATUS_ITEM_NAME_START = ".vst_item_";
    private final String APP_STATUS_ITEM_NAME_END = ".mp4";
    /**
     * printf pattern handed to the FFmpeg segment muxer, which fills in a three-digit index:
     * segment 7 is written as .vst_item_007.mp4.
     */
    private final String APP_STATUS_ITEM_NAME = APP_STATUS_ITEM_NAME_START + "%03d" + APP_STATUS_ITEM_NAME_END;
    /**
     * Used both as the video picker request code and as the permission request code.
     */
    private final int CHOOSER_CODE = 1;
    private AdView bannerAdView;
    /**
     * Set only when a picked video passes every check in onActivityResult, and cleared again at
     * the start of every activity result.
     */
    private Uri SELECTED_VIDEO_URI = null;
    /**
     * Folder created by the latest trim, read by processDone through the no-argument
     * showGalleryStatus.
     */
    private File SELECTED_STATUS_DIR = null;
    /**
     * Duration of the accepted video in milliseconds, which reloadStatus converts to whole seconds
     * for the slider range.
     */
    private long SELECTED_VIDEO_DURATION = 0;
    /**
     * Margin in pixels used as grid padding, the gap between the two columns and the space under
     * each tile.
     */
    private final int GALLERY_MARGIN_SIZE = 20;
    /**
     * Side of a square tile, two per row. With a width of 1080 px it is (1080 - 3 * 20) / 2 = 510.
     */
    private int GALLERY_THUMB_SIZE = 0;
    /**
     * Upper limit on status folders listed in the main gallery; older valid folders past it are
     * deleted during listing.
     */
    private final int GALLERY_STATUS_COUNT = 100;
    /**
     * Caps the clips listed per folder and is also passed to FFmpeg as -segment_wrap, so clip
     * indexes restart at 000 after 50.
     */
    private final int STATUS_MAX_COUNT = 50;
    /**
     * 0 means a free duration from the slider; 1, 2 and 3 select the fixed presets of 15, 26 and
     * 30 seconds in reloadStatus.
     */
    private int current_status_duration = 0;
    /**
     * Clip length in seconds passed to FFmpeg as -segment_time.
     */
    private long status_duration = 30;
    /**
     * Accepted video length in milliseconds: at least 10 s, at most 30 min.
     */
    private final long MIN_DURATION = 10000;
    private final long MAX_DURATION = 1800000;
    /**
     * True until the first reloadStatus after a new video, so that first call starts the slider at
     * 15 s or the whole video if shorter, instead of the old slider position.
     */
    private boolean status_progress_def = true;
    /**
     * True while the trim panel and its player are open.
     */
    private boolean isStatus = false;
    private boolean isPerm = false;
    private boolean isProcess = false;
    private boolean isLoading = false;
    /**
     * isAppGallery, isAppGalleryStatus and isAppGalleryStatusPlayer mark the gallery, a folder's
     * clip grid and the clip player, which are stacked in that order.
     */
    private boolean isAppGallery = false;
    private boolean isAppGalleryStatus = false;
    private boolean isAppGalleryStatusPlayer = false;
    /**
     * Language code of the default locale; "ar" mirrors the grid columns, icon sides and dialog
     * button alignment.
     */
    private final String APP_LOCAL = Locale.getDefault().getLanguage().toLowerCase();

    // Main
    private BubbleSeekBar status_progress_time;
    private FrameLayout app_status_bar;
    private FrameLayout app_status_bar_overlay;
    private FrameLayout app_banner_ad;
    private Button gallery;
    private Button choose_video;
    private FrameLayout app_status;
    private PlayerView app_video_player;
    private SimpleExoPlayer app_video_player_player;
    private RadioGroup status_time_cont;
    private RadioButton status_time_1;
    private RadioButton status_time_2;
    private RadioButton status_time_3;
    private Button status_start;

    // Gallery
    private FrameLayout app_gallery;
    private TextView app_gallery_title;
    private LinearLayout app_gallery_cont;
    private FrameLayout app_gallery_error;
    private FrameLayout app_gallery_status;
    private FrameLayout app_gallery_status_header;
    private LinearLayout app_gallery_status_cont;
    private FrameLayout app_status_player;
    private PlayerView status_video_player;
    private SimpleExoPlayer status_video_player_player;
    private FrameLayout status_share;

    // Permission
    private FrameLayout app_perm;
    private Button perm_ok;
    private Button perm_cancel;

    // Dialog
    private boolean isDialog;
    private FrameLayout app_dialog;
    private LinearLayout app_dialog_buttons;
    private Button dialog_cancel;
    private Button dialog_delete;

    // Loading
    private FrameLayout app_loader;

    // Progress loading
    private FrameLayout process_loader;
    private TextView process_loader_text;

    // Delete item
    private File FILE_TO_DELETE = null;

    // App configuration
    private final boolean APP_SHOW_ADS = true;
    private final boolean APP_TEST_ADS = false;
    private final String APP_ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    private final String APP_ADMOB_BANNER_ID_TEST = "ca-app-pub-0000000000000000/1111111111";

    // Splash
    private ConstraintLayout app_splash_screen;

    // Timer
    private A3Timer statusTimer = null;

    // Icons
    private Drawable shareAllIcon;
    private Drawable shareIcon;

    // Supported video types
    private final List<String> SUPPORTED_VIDEO_TYPES = Arrays.asList("video/mp4", "video/3gpp");


    /**
     * Wires every view and listener, then runs loadApp after a 1500 ms delay, during which the
     * splash screen stays visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Replaces the VM policy with an empty one, so no VM checks are active for the rest of the
        // process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Display
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Three margins are removed from the width: left padding, right padding and the gap
        // between the two columns.
        GALLERY_THUMB_SIZE = ((metrics.widthPixels - (GALLERY_MARGIN_SIZE * 3)) / 2);

        // Set status bar as transparent
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lets the layout draw behind the status bar, which is why a spacer of the status bar's
        // height is sized below.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Status bar
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Reads the platform's status_bar_height dimension so app_status_bar covers exactly the
        // area under the transparent bar.
        int statusBarHeight = getResources().getDimensionPixelSize(resourceId);

        // Icons
        shareAllIcon = getDrawable(R.drawable.ic_share_all);
        shareIcon = getDrawable(R.drawable.ic_share);

        // Main
        app_status_bar = findViewById(R.id.app_status_bar);
        app_status_bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
        app_status_bar_overlay = findViewById(R.id.app_status_bar_overlay);
        gallery = findViewById(R.id.gallery);
        choose_video = findViewById(R.id.choose_video);
        app_status = findViewById(R.id.app_status);
        app_video_player = findViewById(R.id.app_video_player);
        status_time_cont = findViewById(R.id.status_time_cont);
        status_time_1 = findViewById(R.id.status_time_1);
        status_time_2 = findViewById(R.id.status_time_2);
        status_time_3 = findViewById(R.id.status_time_3);
        status_progress_time = findViewById(R.id.status_progress_time);
        status_start = findViewById(R.id.status_start);

        // Permission
        app_perm = findViewById(R.id.app_perm);
        perm_ok = findViewById(R.id.perm_ok);
        perm_cancel = findViewById(R.id.perm_cancel);

        // Gallery
        app_gallery = findViewById(R.id.app_gallery);
        app_gallery_title = findViewById(R.id.app_gallery_title);
        app_gallery_cont = findViewById(R.id.app_gallery_cont);
        app_gallery_error = findViewById(R.id.app_gallery_error);
        // Only the top padding is set, because every tile adds its own bottom margin.
        app_gallery_cont.setPadding(GALLERY_MARGIN_SIZE, GALLERY_MARGIN_SIZE, GALLERY_MARGIN_SIZE, 0);
        app_gallery_status = findViewById(R.id.app_gallery_status);
        app_gallery_status_header = findViewById(R.id.app_gallery_status_header);
        app_gallery_status_cont = findViewById(R.id.app_gallery_status_cont);
        app_gallery_status_cont.setPadding(GALLERY_MARGIN_SIZE, GALLERY_MARGIN_SIZE, GALLERY_MARGIN_SIZE, 0);
        app_status_player = findViewById(R.id.app_status_player);
        status_video_player = findViewById(R.id.status_video_player);
        status_share = findViewById(R.id.status_share);

        // Loading
        app_loader = findViewById(R.id.app_loader);

        // Process loading
        process_loader = findViewById(R.id.process_loader);
        process_loader_text = findViewById(R.id.process_loader_text);

        // Dialog
        app_dialog = findViewById(R.id.app_dialog);
        app_dialog_buttons = findViewById(R.id.app_dialog_buttons);
        dialog_cancel = findViewById(R.id.dialog_cancel);
        dialog_delete = findViewById(R.id.dialog_delete);

        // Ads
        app_banner_ad = findViewById(R.id.app_banner_ad);

        // Splash
        app_splash_screen = findViewById(R.id.app_splash_screen);

        // Gallery
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGallery();
            }
        });

        // Choose video
        choose_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both storage permissions must be granted before the picker opens; otherwise the
                // explanation panel is shown, and its OK button asks for them.
                if (checkReadPerm() && checkWritePerm()) {
                    // The result comes back to onActivityResult under CHOOSER_CODE.
                    Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    videoPickerIntent.setType("video/*");
                    startActivityForResult(videoPickerIntent, CHOOSER_CODE);
                } else {
                    isPerm = true;
                    app_perm.setVisibility(View.VISIBLE);
                }
            }
        });

        // Instagram time
        status_time_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed separates a real tap from setChecked calls made in
                // changeRadioCheckStatus, so the code's own checking does not rerun reloadStatus.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        current_status_duration = 1;
                        reloadStatus();
                    }
                }
                // Runs for both checking and unchecking, so the icon tint follows the checked
                // state whatever caused the change.
                changeRadioBG(buttonView, R.drawable.ic_instagram, isChecked);
            }
        });

        // Facebook time
        status_time_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        current_status_duration = 2;
                        reloadStatus();
                    }
                }
                changeRadioBG(buttonView, R.drawable.ic_facebook, isChecked);
            }
        });

        // Whatsapp time
        status_time_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        current_status_duration = 3;
                        reloadStatus();
                    }
                }
                changeRadioBG(buttonView, R.drawable.ic_whatsapp, isChecked);
            }
        });

        // Start video status
        status_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview is paused before the progress timer starts; trimVideoDo pauses it
                // again before FFmpeg runs.
                app_video_player_player.pause();
                trimVideo();
            }
        });

        // Permission dialog
        perm_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only asks for what is missing; the panel hides in onRequestPermissionsResult
                // once both are granted.
                checkPerm();
            }
        });

        perm_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPerm = false;
                app_perm.setVisibility(View.GONE);
            }
        });

        // Dialog
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDialog();
            }
        });
        dialog_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FILE_TO_DELETE != null) {
                    // The folder is removed before showGallery, so the rebuilt grid no longer
                    // lists it.
                    deleteItem(FILE_TO_DELETE);
                    FILE_TO_DELETE = null;
                    showGallery();
                }
                // hideDialog also clears FILE_TO_DELETE, which covers the case where nothing was
                // selected.
                hideDialog();
            }
        });

        // Time progress
        status_progress_time.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only a drag by the user switches to a free duration (0). The setProgress call in
                // reloadStatus arrives with fromUser false and does not recurse.
                if (fromUser) {
                    current_status_duration = 0;
                    reloadStatus();
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }
        });

        // Delay
        new A3Timer(new Runnable() {
            @Override
            public void run() {
                // Analytics and ads start only after the delay, so a3FirebaseAnalyticsLog must not
                // be called before this runs.
                loadApp();
            }
        }, 1500);
    }

    /**
     * Creates the analytics instance, hides the splash screen and starts ads, then places one
     * banner.
     */
    private void loadApp() {
        // Firebase
        a3FirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Splash
        app_splash_screen.setVisibility(View.GONE);
        // Ads
        MobileAds.initialize(this);
        loadBannerAd();
    }

    /**
     * Logs an event with an empty parameter bundle; a3FirebaseAnalytics is set in loadApp.
     */
    private void a3FirebaseAnalyticsLog(String str) {
        Bundle bundle = new Bundle();
        a3FirebaseAnalytics.logEvent(str, bundle);
    }

    /**
     * Builds a smart banner with APP_ADMOB_BANNER_ID and adds it to the app_banner_ad container
     * once its load request has been made.
     */
    private void loadBannerAd() {
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);
        bannerAdView.setAdUnitId(APP_ADMOB_BANNER_ID);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        app_banner_ad.addView(bannerAdView);
    }

    /**
     * Works out the clip length and syncs the preset buttons and slider with it. For a 40 s video
     * with current_status_duration 2, total_time is 40, status_duration and current_time become
     * 26, all three presets are enabled, button 2 is checked, and the slider gets a maximum of 40
     * with 35 sections and progress 26.
     */
    private void reloadStatus() {
        // The cast binds to the long before the division, so this is whole seconds rounded down:
        // 95 400 ms gives 95.
        int total_time = (int) SELECTED_VIDEO_DURATION / 1000;
        // Duration checks guarantee at least 10 s, so this is at least 5.
        int sectionCount = total_time - 5;
        int current_time = 0;
        // In the first call after a pick the slider still holds the old video's value, so a
        // default is used instead.
        if (status_progress_def) {
            if (total_time > 15) {
                current_time = 15;
            } else {
                current_time = total_time;
            }
        } else {
            current_time = status_progress_time.getProgress();
        }

        // Clears the group before the preset branch; changeRadioCheckStatus checks the right
        // button again afterwards.
        status_time_cont.clearCheck();

        // clearCheck only fires listeners for a button that was checked, so on a first load all
        // three icons are reset to the unchecked tint here.
        if (status_progress_def) {
            changeRadioBG(status_time_1, R.drawable.ic_instagram, false);
            changeRadioBG(status_time_2, R.drawable.ic_facebook, false);
            changeRadioBG(status_time_3, R.drawable.ic_whatsapp, false);
        }

        // A preset overrides the slider: both the clip length and the slider position take the
        // preset value.
        if (current_status_duration == 1) {
            status_duration = 15;
            current_time = 15;
        } else if (current_status_duration == 2) {
            status_duration = 26;
            current_time = 26;
        } else if (current_status_duration == 3) {
            status_duration = 30;
            current_time = 30;
        } else {
            status_duration = current_time;
        }

        // A preset longer than the video is disabled so it cannot be tapped.
        if (total_time < 15) {
            status_time_1.setEnabled(false);
        } else {
            status_time_1.setEnabled(true);
        }

        if (total_time < 26) {
            status_time_2.setEnabled(false);
        } else {
            status_time_2.setEnabled(true);
        }

        if (total_time < 30) {
            status_time_3.setEnabled(false);
        } else {
            status_time_3.setEnabled(true);
        }

        // Only the slider position is clamped to the video length; status_duration keeps the value
        // set above.
        current_time = current_time > total_time ? total_time : current_time;

        // Checks the preset button whose value equals the slider position, so dragging the slider
        // to exactly 26 checks the second preset.
        changeRadioCheckStatus(current_time);

        // Sets the slider range to 0 to total_time seconds, with sectionCount set to total_time -
        // 5.
        status_progress_time
                .getConfigBuilder()
                .sectionCount(sectionCount)
                .max(total_time)
                .build();
        status_progress_time.setProgress(current_time);
        // Later calls keep the user's slider position.
        status_progress_def = false;
    }

    /**
     * Matches only 15, 26 or 30; any other value leaves every preset unchecked.
     */
    private void changeRadioCheckStatus(int current_time) {
        status_time_cont.clearCheck();
        if (current_time == 15) {
            status_time_1.setChecked(true);
        } else if (current_time == 26) {
            status_time_2.setChecked(true);
        } else if (current_time == 30) {
            status_time_3.setChecked(true);
        }
    }

    /**
     * Uses a fresh drawable on each call, tinted white when checked and the primary color
     * otherwise, and places it on top of the button text.
     */
    private void changeRadioBG(CompoundButton radioButton, int image, boolean status) {
        // These are color resource ids, resolved to real colors with getColor below.
        int color = status ? R.color.white : R.color.colorPrimary;
        Drawable img = getDrawable(image);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        img.setTint(getColor(color));
        radioButton.setCompoundDrawables(null, img, null, null);
    }

    /**
     * Shows one delete entry for a long-pressed gallery tile; the tile's file was stored in
     * FILE_TO_DELETE by its long-click listener first.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item id is the view's id, but onContextItemSelected does not read it.
        menu.add(0, v.getId(), 0, getString(R.string.delete));
        // Every menu item title is wrapped in a span that paints it red.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString string = new SpannableString(item.getTitle().toString());
            string.setSpan(new ForegroundColorSpan(Color.RED), 0, string.length(), 0);
            item.setTitle(string);
        }
    }

    /**
     * Opens the confirmation dialog rather than deleting at once; dialog_delete does the removal.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        showDialog();
        return true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete removes a
     * directory only once it is empty.
     */
    private void deleteItem(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteItem(child);
            }
        }
        file.delete();
    }

    /**
     * Sets the flag that makes back close the dialog first, and aligns its buttons to the end side
     * of the reading direction.
     */
    private void showDialog() {
        isDialog = true;
        // In Arabic the buttons go left, in every other language right.
        app_dialog_buttons.setGravity("ar".equals(APP_LOCAL) ? Gravity.LEFT : Gravity.RIGHT);
        app_dialog.setVisibility(View.VISIBLE);
        app_status_bar_overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the dialog and drops the pending file, so a later menu selection cannot delete a
     * stale item.
     */
    private void hideDialog() {
        isDialog = false;
        app_dialog.setVisibility(View.GONE);
        app_status_bar_overlay.setVisibility(View.GONE);
        FILE_TO_DELETE = null;
    }

    /**
     * Pauses and releases the preview player; a new one is built on the next accepted pick.
     */
    private void hideStatus() {
        isStatus = false;
        app_video_player_player.pause();
        app_video_player_player.release();
        app_status.setVisibility(View.GONE);
    }

    /**
     * Shows the full-screen progress panel with the first loading text and blocks back presses
     * while isProcess is true.
     */
    private void showProcessLoading() {
        isProcess = true;
        process_loader_text.setText(R.string.loading_text_1);
        process_loader.setVisibility(View.VISIBLE);
        app_status_bar_overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Also resets the text, so the next showProcessLoading starts from the first loading string.
     */
    private void hideProcessLoading() {
        isProcess = false;
        process_loader_text.setText(R.string.loading_text_1);
        process_loader.setVisibility(View.GONE);
        app_status_bar_overlay.setVisibility(View.GONE);
    }

    /**
     * The string resource is a format string whose placeholder receives a text such as "42%".
     */
    private void updateProcessLoading(String progress) {
        process_loader_text.setText(String.format(getString(R.string.loading_text_3), progress));
    }

    private void updateProcessLoadingDone() {
        process_loader_text.setText(R.string.loading_text_4);
    }

    /**
     * While isLoading is true onBackPressed does nothing.
     */
    private void showLoading() {
        isLoading = true;
        app_loader.setVisibility(View.VISIBLE);
        app_status_bar_overlay.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        isLoading = false;
        app_loader.setVisibility(View.GONE);
        app_status_bar_overlay.setVisibility(View.GONE);
    }

    /**
     * SneakyThrows lets checked exceptions from metadata reading propagate without a throws
     * clause.
     */
    @Override
    @SneakyThrows
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reset
        SELECTED_VIDEO_URI = null;
        SELECTED_VIDEO_DURATION = 0;
        SELECTED_STATUS_DIR = null;

        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful pick under CHOOSER_CODE; any other result simply leaves the
        // cleared selection.
        if (resultCode == RESULT_OK && requestCode == CHOOSER_CODE && data != null) {

            Uri videoUri = data.getData();

            if (videoUri != null) {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Reads the MIME type and duration straight from the content URI before anything
                // is shown.
                retriever.setDataSource(this, videoUri);

                String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                // The duration metadata is parsed as milliseconds.
                long timeInMilliSecond = Long.parseLong( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) );

                retriever.release();

                // Checks run in order: format first, then minimum length, then maximum, so a 5 s
                // 3GP clip reports the minimum-length error.
                if (!SUPPORTED_VIDEO_TYPES.contains(mimeType)) {
                    showToast(R.string.video_format_error);
                } else if (timeInMilliSecond < MIN_DURATION) {
                    showToast(R.string.video_duration_min_error);
                } else if (timeInMilliSecond > MAX_DURATION) {
                    showToast(R.string.video_duration_max_error);
                } else {

                    // Default
                    status_progress_def = true;
                    // Only now is the video stored, so a rejected pick leaves nothing selected.
                    isStatus = true;
                    SELECTED_VIDEO_URI = videoUri;
                    SELECTED_VIDEO_DURATION = timeInMilliSecond;

                    // Set status
                    reloadStatus();

                    // Video
                    app_video_player_player = new SimpleExoPlayer.Builder(this).build();
                    // A new player is built for each accepted video and released by hideStatus or
                    // onDestroy.
                    app_video_player.setPlayer(app_video_player_player);

                    // URI
                    MediaItem mediaItem = MediaItem.fromUri(SELECTED_VIDEO_URI);

                    // Video
                    app_video_player_player.setMediaItem(mediaItem);
                    app_video_player_player.prepare();
                    app_video_player_player.play();

                    // End
                    app_status.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Resolves a content URI to a file path by reading the DATA column of the first row; without a
     * cursor the result is null.
     */
    public String getUriPath(Uri uri) {
        String path = null;
        String[] projection = new String[] { MediaStore.Files.FileColumns.DATA };
        // Only the DATA column is requested, so the column index found below is its index in that
        // one-column projection.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null){
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            // The first row is read without checking moveToFirst's result.
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
            cursor.close();
        }
        return path;
    }




    /** *************************************************************
     * Gallery
     */

    private void showGallery() {
        // Rebuilds the main grid from disk on each call and clears away entries that do not form a
        // valid status folder while listing them.
        isAppGallery = true;
        showLoading();
        app_gallery_cont.removeAllViews();
        app_gallery_error.setVisibility(View.GONE);
        File appDir = getAppDir();
        app_gallery_title.setText(getString(R.string.gallery));
        // The empty notice shows when the app folder cannot be listed or holds nothing.
        if (appDir.listFiles() == null || appDir.listFiles().length <= 0) {
            app_gallery_error.setVisibility(View.VISIBLE);
        } else {
            File[] files = appDir.listFiles();
            // File ordering compares paths, and folder names end in a millisecond timestamp, so
            // for timestamps of equal length oldest sorts first.
            Arrays.sort(files);
            // This is the number of oldest entries to skip so that at most GALLERY_STATUS_COUNT
            // are shown. For example, 130 entries give skip 30 and a title count of 100.
            int skip = files.length > GALLERY_STATUS_COUNT ? files.length - GALLERY_STATUS_COUNT : 0;
            int added = 0;
            FrameLayout container = null;
            int filesFoundCount = 0;
            // Counts every entry in the folder, not only valid status folders.
            int filesCountMax = files.length - skip;
            app_gallery_title.setText(getString(R.string.gallery) + " (" + filesCountMax + ")");
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // A valid entry is a directory with the item prefix and more than one child,
                // meaning the thumbnail plus at least one clip.
                if (file.isDirectory()) {
                    // listFiles is called twice, once for the null check and once for the length.
                    if (file.listFiles() != null &&
                            file.listFiles().length > 1 &&
                            file.getName().toLowerCase().startsWith(APP_STATUS_ITEM_NAME_START)) {
                        filesFoundCount++;
                        File thumbFile = new File(file, APP_STATUS_THUMB_NAME);

                        // Folders without a thumbnail are neither shown nor deleted.
                        if (thumbFile.exists() && thumbFile.getName().toLowerCase().endsWith("jpg")) {
                            // The first skip valid folders are the oldest and are not shown.
                            if (filesFoundCount > skip) {
                                int gravityRow = "ar".equals(APP_LOCAL) ? Gravity.RIGHT : Gravity.LEFT;
                                // The column follows the count of tiles added, so rows fill
                                // evenly. An even count opens a new row, and an odd count goes
                                // beside it after a spacer.
                                if ((added % 2) == 0) {
                                    // Each row is a FrameLayout holding up to two tiles, placed by
                                    // gravity at opposite sides.
                                    container = new FrameLayout(this);
                                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    app_gallery_cont.addView(container);
                                } else {
                                    if (container != null) {
                                        gravityRow = "ar".equals(APP_LOCAL) ? Gravity.LEFT : Gravity.RIGHT;
                                        // Places the second tile on the opposite side from the
                                        // first, mirrored for Arabic.
                                        container.addView(getGallerySep());
                                    }
                                }
                                if (container != null) {
                                    // A tile is added only after a row exists, so the first tile
                                    // always opens one.
                                    container.addView(getGalleryItem(file, gravityRow));
                                }
                                added++;
                            } else {
                                // Delete unwanted folders
                                file.delete();
                            }
                        }
                    } else {
                        // Delete unwanted folders
                        file.delete();
                    }
                } else {
                    // Delete unwanted files
                    file.delete();
                }
            }
            // Valid folders may all be skipped or lack thumbnails, so the empty notice is also
            // shown when none were placed.
            if (added == 0) {
                app_gallery_error.setVisibility(View.VISIBLE);
            }
        }
        app_gallery.setVisibility(View.VISIBLE);
        hideLoading();
    }

    /**
     * Builds a square tile showing a folder's thumbnail; a tap opens its clip grid and a long
     * press opens the delete menu.
     */
    private ImageButton getGalleryItem(File file, int gravity) {
        File thumbFile = new File(file, APP_STATUS_THUMB_NAME);
        ImageButton imageButton = new ImageButton(this);
        imageButton.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                GALLERY_THUMB_SIZE,
                GALLERY_THUMB_SIZE,
                gravity);
        // The bottom margin sets the vertical gap between rows.
        params.setMargins(0, 0, 0, GALLERY_MARGIN_SIZE);
        imageButton.setLayoutParams(params);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageButton.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGalleryStatus(file);
            }
        });
        // The file is stored before the context menu appears, so the later delete knows its
        // target.
        imageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FILE_TO_DELETE = file;
                // Returning false leaves the long press unconsumed, so the context menu registered
                // below still opens.
                return false;
            }
        });
        // Registers each tile for the menu built in onCreateContextMenu.
        registerForContextMenu(imageButton);
        return imageButton;
    }

    /**
     * Empty spacer of one margin's width added before the second tile in a row.
     */
    private FrameLayout getGallerySep() {
        FrameLayout sep = new FrameLayout(this);
        sep.setLayoutParams(new LinearLayout.LayoutParams(GALLERY_MARGIN_SIZE, LinearLayout.LayoutParams.MATCH_PARENT));
        return sep;
    }

    /**
     * Opens the folder written by the latest trim.
     */
    private void showGalleryStatus() {
        showGalleryStatus(SELECTED_STATUS_DIR);
    }

    /**
     * Lists the clips of one status folder in a two-column grid and adds a header button that
     * shares all listed clips.
     */
    private void showGalleryStatus(File status_dir) {
        if (status_dir != null && status_dir.isDirectory()) {

            // A folder with only the thumbnail or nothing at all is ignored.
            if (status_dir.listFiles() != null && status_dir.listFiles().length > 1) {

                showLoading();

                int added = 0;
                // Number of items placed in the grid, decides the column
                int shown = 0;
                FrameLayout row = null;
                // listFiles order is not specified, so clips may not appear in index order.
                File[] files = status_dir.listFiles();
                File thumb_file = new File(status_dir, APP_STATUS_THUMB_NAME);
                // Collects the shareable URIs of the listed clips for the share-all button.
                final ArrayList<Uri> FILES_URIS = new ArrayList<>();

                app_gallery_status_header.removeAllViews();
                app_gallery_status_cont.removeAllViews();

                for (int i = 0; i < files.length; i++) {
                    File video_file = files[i];
                    // Only regular files with the item prefix and .mp4 suffix count as clips,
                    // which excludes the thumbnail.
                    if (video_file.exists() && video_file.isFile() && video_file.getName().toLowerCase().startsWith(APP_STATUS_ITEM_NAME_START) && video_file.getName().toLowerCase().endsWith(APP_STATUS_ITEM_NAME_END)) {
                        added++;
                        // Clips past the 50th are counted but not shown or shared.
                        if (added <= STATUS_MAX_COUNT) {

                            // Each clip tile shows the folder's thumbnail, not a frame from that
                            // clip.
                            FILES_URIS.add(getFileUri(video_file));

                            int gravityRow = "ar".equals(APP_LOCAL) ? Gravity.RIGHT : Gravity.LEFT;
                            // As in the main gallery, the column follows the count of tiles
                            // placed, so rows fill evenly.
                            if ((shown % 2) == 0) {
                                // Row
                                row = new FrameLayout(this);
                                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                app_gallery_status_cont.addView(row);
                            } else {
                                // Sep
                                if (row != null) {
                                    gravityRow = "ar".equals(APP_LOCAL) ? Gravity.LEFT : Gravity.RIGHT;
                                    row.addView(getGallerySep());
                                }
                            }

                            // Item
                            if (row != null) {
                                row.addView(getGalleryStatusItem(thumb_file, video_file, gravityRow));
                            }
                            shown++;

                        }
                    }
                }


                // With no clips the folder is deleted and no page opens.
                if (added > 0) {

                    // Marks the clip grid open so back closes it before the gallery.
                    isAppGalleryStatus = true;

                    // Share all videos
                    Button share_all = new Button(this);
                    share_all.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    share_all.setBackgroundResource(R.drawable.ripple_share);
                    if ("ar".equals(APP_LOCAL)) {
                        share_all.setCompoundDrawablesWithIntrinsicBounds(null, null, shareAllIcon, null);
                    } else {
                        share_all.setCompoundDrawablesWithIntrinsicBounds(shareAllIcon, null, null, null);
                    }
                    share_all.setTextColor(0xFF0BC6FF);
                    share_all.setTextSize(18);
                    share_all.setText(R.string.share_videos);
                    share_all.setPadding(GALLERY_MARGIN_SIZE, 0, GALLERY_MARGIN_SIZE, 0);
                    app_gallery_status_header.addView(share_all);

                    // Change page
                    app_gallery_status.setVisibility(View.VISIBLE);

                    // Share all Click
                    share_all.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            a3FirebaseAnalyticsLog("share_all");
                            shareVideos(FILES_URIS);
                        }
                    });

                } else {
                    // Delete unwanted folders
                    status_dir.delete();
                }
            }
        }
        // Runs on every path, including early returns where showLoading was never called.
        hideLoading();
    }

    /**
     * Builds a clip tile from the shared thumbnail file whose tap plays video_file.
     */
    private ImageButton getGalleryStatusItem(File file, File video_file, int gravity) {
        ImageButton imageButton = new ImageButton(this);
        imageButton.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                GALLERY_THUMB_SIZE,
                GALLERY_THUMB_SIZE,
                gravity);
        params.setMargins(0, 0, 0, GALLERY_MARGIN_SIZE);
        imageButton.setLayoutParams(params);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decodes the thumbnail for every tile.
        imageButton.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playStatus(video_file);
            }
        });
        return imageButton;
    }

    /**
     * Opens the player panel for one clip with its own share button, which back removes again.
     */
    private void playStatus(File video_file) {

        isAppGalleryStatusPlayer = true;

        // Share
        Button share = new Button(this);
        share.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        share.setText(R.string.share_video);
        if ("ar".equals(APP_LOCAL)) {
            share.setCompoundDrawablesWithIntrinsicBounds(null, null, shareIcon, null);
        } else {
            share.setCompoundDrawablesWithIntrinsicBounds(shareIcon, null, null, null);
        }
        share.setBackgroundResource(R.drawable.ripple);
        share.setTextSize(18);
        share.setTextColor(Color.WHITE);
        share.setPadding(GALLERY_MARGIN_SIZE, 0, GALLERY_MARGIN_SIZE, 0);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a3FirebaseAnalyticsLog("share_video");
                final ArrayList<Uri> FILES_URIS = new ArrayList<>();
                FILES_URIS.add(getFileUri(video_file));
                shareVideos(FILES_URIS);
                status_video_player_player.pause();
            }
        });
        // A new share button is added on each call; onBackPressed clears status_share when the
        // player closes.
        status_share.addView(share);

        // Video
        status_video_player_player = new SimpleExoPlayer.Builder(this).build();
        status_video_player.setPlayer(status_video_player_player);

        // URI
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(video_file.getAbsolutePath()));

        // Video
        status_video_player_player.setMediaItem(mediaItem);
        status_video_player_player.prepare();
        status_video_player_player.play();

        app_status_player.setVisibility(View.VISIBLE);
    }

    /**
     * From Android 7.0 a content URI from FileProvider is returned, whose authority must match the
     * provider declared for the app; older versions get a plain file URI.
     */
    private Uri getFileUri(File file) {
        Uri video;
        // Android 7.0 and later reject file URIs passed to other apps, hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            video = FileProvider.getUriForFile(this, "com.quadenex.videostatustrimmer.provider", file);
        } else {
            video = Uri.fromFile(file);
        }
        return video;
    }

    /**
     * Shares one or more clips through the system chooser.
     */
    private void shareVideos(ArrayList<Uri> files) {
        Intent share = new Intent();
        // Multiple-send is used even for one clip, so every share follows one path.
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.setType("video/mp4");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // These flags let the receiving app open the FileProvider content URIs.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The chooser title is the singular string for one clip and the plural one otherwise.
        startActivity(Intent.createChooser(share, getString(files.size() == 1 ? R.string.share_video : R.string.share_videos)));
    }

    /**
     * Gallery
     * ***************************************************************/



    private File getAppDir() {
        // App-specific external Movies folder, created if missing.
        File movies_folder = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (!movies_folder.exists() || !movies_folder.isDirectory()) {
            movies_folder.mkdir();
        }
        // All status folders live in this subfolder, created if missing.
        File app_folder = new File(movies_folder, APP_DIR);
        if (!app_folder.exists() || !app_folder.isDirectory()) {
            app_folder.mkdir();
        }
        return app_folder;
    }

    /**
     * Starts the progress timer: its first runnable shows the process panel and updates it with
     * the timer's progress, and its second runs the actual trim.
     */
    private void trimVideo() {
        // statusTimer is assigned before the runnables read it, since they call its getProgress.
        statusTimer = new A3Timer(new Runnable() {
            @Override
            public void run() {
                showProcessLoading();
                updateProcessLoading(statusTimer.getProgress() + "%");
            }
        }, 100, 15000, new Runnable() {
            @Override
            public void run() {
                trimVideoDo();
            }
        });
    }

    /**
     * Runs two FFmpeg jobs in sequence into a new folder: a thumbnail, then the clips.
     */
    private void trimVideoDo() {

        a3FirebaseAnalyticsLog("trim");

        updateProcessLoadingDone();

        File appDir = getAppDir();
        // The folder name is the item prefix plus the current time in milliseconds, which gives
        // each run its own folder.
        File statusDir = new File(appDir, APP_STATUS_ITEM_NAME_START + System.currentTimeMillis());
        if (!statusDir.exists() || !statusDir.isDirectory()) {
            statusDir.mkdir();
        }

        // Stored before FFmpeg starts so processDone can open this folder.
        SELECTED_STATUS_DIR = statusDir;

        // FFmpeg reads the file path, not the content URI.
        String videoRealPath = getUriPath(SELECTED_VIDEO_URI);
        // The first job grabs one frame at the 1 s mark as the folder thumbnail.
        app_video_player_player.pause();
        // Arguments are passed as an array so that paths are never parsed as options
        FFmpeg.executeAsync(new String[]{"-i", String.valueOf(videoRealPath), "-ss", "00:00:01.000", "-vframes", "1", new File(statusDir, APP_STATUS_THUMB_NAME).getAbsolutePath()}, new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                // Clips are cut only after the thumbnail succeeds, because a folder without it is
                // never listed.
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    // Stream copy keeps all streams and resets timestamps so each clip starts at
                    // zero. Cuts can only fall on keyframes, so a 95 s video with status_duration
                    // 30 gives roughly 000 to 003, with the last about 5 s long.
                    FFmpeg.executeAsync(new String[]{"-i", String.valueOf(videoRealPath), "-c", "copy", "-map", "0", "-segment_wrap", String.valueOf(STATUS_MAX_COUNT), "-segment_time", String.valueOf(status_duration), "-f", "segment", "-reset_timestamps", "1", statusDir + "/" + APP_STATUS_ITEM_NAME}, new ExecuteCallback() {
                        @Override
                        public void apply(final long executionId, final int returnCode) {
                            // Any nonzero return code hides the progress panel and only shows a
                            // toast, leaving the partly written folder in place.
                            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                hideProcessLoading();
                                processDone();
                            } else {
                                hideProcessLoading();
                                showToast(R.string.error_happen);
                            }
                        }
                    });
                } else {
                    hideProcessLoading();
                    showToast(R.string.error_happen);
                }
            }
        });
    }

    /**
     * Closes the trim panel and its player, then opens the new folder's clips.
     */
    private void processDone() {
        hideStatus();
        // Reads SELECTED_STATUS_DIR, which trimVideoDo set.
        showGalleryStatus();
        showToast(R.string.process_done);
    }

    /**
     * Takes a string resource id and shows it as a long toast.
     */
    private void showToast(int message) {
        Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
    }



    /** *************************************************************
     * Permissions
     */

    private void checkPerm() {
        boolean readPerm = checkReadPerm();
        boolean writePerm = checkWritePerm();
        if (!readPerm || !writePerm) {
            // Asks for both permissions in this order, so results index 0 is read and 1 is write.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    CHOOSER_CODE);
        }
    }

    /**
     * The read and write checks are separate, and the picker needs both.
     */
    private boolean checkReadPerm() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkWritePerm() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When either permission is denied and the rationale is not allowed for both, app settings
     * open, since the system will not show the request again; when both are granted the panel is
     * hidden.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Indexes 0 and 1 follow the order of the array in checkPerm.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
            // When rationale is allowed for both, nothing happens and the panel stays for another
            // try.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
            }
        } else if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            // Leaves isPerm unchanged; onResume resets it together with the panel.
            app_perm.setVisibility(View.GONE);
        }
    }

    /**
     * Permissions
     * ***************************************************************/

    @Override
    public void onBackPressed() {
        // Back is ignored while any loader is visible, so a running trim or listing cannot be
        // left.
        if (!isProcess && !isLoading) {
            // Closes the topmost layer first: dialog, clip player, clip grid, gallery, permission
            // panel, trim panel, then the activity.
            if (isDialog) {
                hideDialog();
            } else if (isAppGalleryStatusPlayer) {
                isAppGalleryStatusPlayer = false;
                status_video_player_player.pause();
                status_video_player_player.release();
                app_status_player.setVisibility(View.GONE);
                status_share.removeAllViews();
            } else if (isAppGalleryStatus) {
                isAppGalleryStatus = false;
                app_gallery_status.setVisibility(View.GONE);
            } else if (isAppGallery) {
                isAppGallery = false;
                app_gallery.setVisibility(View.GONE);
            } else if (isPerm) {
                isPerm = false;
                app_perm.setVisibility(View.GONE);
            } else if (isStatus) {
                hideStatus();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Hides the permission panel whenever the activity resumes, including on return from the
     * settings screen.
     */
    @Override
    protected void onResume() {
        // Cleared with the panel so back does not try to close a hidden one.
        isPerm = false;
        app_perm.setVisibility(View.GONE);
        super.onResume();
    }

    /**
     * Only players still marked open are released here.
     */
    @Override
    protected void onDestroy() {
        // Players that back navigation has not closed are released with the screen.
        if (isStatus) {
            app_video_player_player.release();
        }
        if (isAppGalleryStatusPlayer) {
            status_video_player_player.release();
        }
        super.onDestroy();
    }
}
