/*
 * Plays a recorded video whose path comes from the launching intent. When an XML route file with
 * the same base name exists and Google Play services are available, it also shows the parsed route
 * on a map beside the video. Once the map is ready, the points are parsed and the polyline and
 * marker are drawn. A one-second timer then posts a task to the UI thread that moves the marker
 * and toolbar text to the point indexed by the current playback second. The options menu appears
 * only after a route is drawn and drives marker following, route visibility, full screen and
 * exports, while playback position and play state survive recreation through the saved-state
 * bundle.
 */
package pl.com.solrolia.activities;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.solrolia.Constants;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.exceptions.ExportDataException;
import pl.com.solrolia.exceptions.IncorrectExportTypeException;
import pl.com.solrolia.helpers.DataExporter;
import pl.com.solrolia.helpers.DataParser;
import pl.com.solrolia.helpers.Theme;
import pl.com.solrolia.models.Location;

public class VideoActivity extends AppCompatActivity {
    /**
     * Bundle key for the playback position in milliseconds, written only when the position is
     * non-zero.
     */
    public static final String CURRENT_PLAYER_POSITION = "pos";
    /**
     * Bundle key for whether the video was playing when state was saved; onCreate reads it to
     * decide whether to restart playback.
     */
    public static final String IS_PLAYING = "isPlaying";

    /**
     * Filled by ButterKnife.bind in onCreate; both layouts are bound the same way, so every branch
     * of onCreate can use it afterwards.
     */
    @BindView(R.id.videoView)
    protected VideoView videoView = null;
    /**
     * Non-null only while the map layout is in use; it is reset to null when the XML fails to
     * parse, and later uses check for that.
     */
    private SupportMapFragment mapFragment = null;

    /**
     * Route samples indexed by playback second: entry n is shown n seconds into the video. It
     * starts empty so size checks work before parsing.
     */
    private ArrayList<Location> points = new ArrayList<>();
    /**
     * Stays null when ads are disabled; onBackPressed tests the same flag before touching it.
     */
    private InterstitialAd interstitial = null;

    /**
     * Assigned in the map-ready callback and set back to null if parsing fails.
     */
    private GoogleMap googleMap;

    private Polyline polyline;
    private Marker marker;
    /**
     * isXml turns true only after a route is drawn and gates the whole options menu; xmlDamaged
     * keeps the timer from being scheduled.
     */
    private boolean isXml = false, xmlDamaged = false;

    /**
     * Collects only points whose latitude and longitude are both non-zero; it must exist before
     * parseXML adds to it.
     */
    private PolylineOptions route;
    /**
     * Cancelled in onDestroy so ticks stop posting work to a finished activity.
     */
    private Timer myTimer;

    /**
     * When true, each tick recentres the camera on the current point; the checkable menu item with
     * id 0 toggles it.
     */
    private boolean followMarker = true;
    private boolean isFullScreen = false;
    /**
     * Video view size captured on entering full screen, so that leaving full screen restores it.
     */
    private int width, height;
    private String url = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to every view inflated afterwards.
        setTheme(Theme.INSTANCE.get());
        super.onCreate(savedInstanceState);

        // The interstitial loads up front so it may be ready by the time the user leaves through
        // onBackPressed.
        if (!StaticFunctions.areAdsDisabled()) {
            this.interstitial = new InterstitialAd(this);
            this.interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            final AdRequest adRequest = new AdRequest.Builder().build();
            this.interstitial.loadAd(adRequest);
        }

        this.url = this.getIntent().getExtras().getString("url");
        final File file = new File(this.url);
        // The XML route file sits next to the video, with the "mp4" extension swapped for "xml",
        // e.g. "clip.mp4" becomes "clip.xml".
        final File txtFile = new File(this.url.replaceAll("mp4$", "xml"));

        // There are three outcomes: the map layout when the XML exists and Play services are
        // current; the no-map layout plus an error dialog when they are not; and the no-map layout
        // when there is no XML.
        if (txtFile.exists()) {
            Integer status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            if (status == ConnectionResult.SUCCESS) {
                this.setContentView(R.layout.activity_video);
                this.mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));
                this.mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        // Stored before parseXML runs, because parseXML draws the route only when
                        // googleMap is non-null.
                        VideoActivity.this.googleMap = googleMap;

                        try {
                            parseXML(txtFile);
                        } catch (final Exception exception) {
                            // On a parse failure the map is dropped and its view taken out of the
                            // layout, so the bound video and toolbar stay and the timer is never
                            // started.
                            VideoActivity.this.xmlDamaged = true;
                            VideoActivity.this.googleMap = null;
                            ((ViewGroup) mapFragment.getView().getParent()).removeView(mapFragment.getView());
                            VideoActivity.this.mapFragment = null;
                            Toast.makeText(VideoActivity.this.getApplicationContext(), R.string.xml_damaged, Toast.LENGTH_LONG).show();
                            exception.printStackTrace();
                        }

                        // The first tick comes after 1000 ms and then repeats every 1000 ms.
                        // TimerTask runs off the main thread, so TimerMethod hands the work to the
                        // UI thread.
                        if (!xmlDamaged) {
                            myTimer = new Timer();
                            myTimer.schedule(new TimerTask() {
                                public void run() {
                                    TimerMethod();
                                }
                            }, 1000, 1000);
                        }
                    }
                });
                this.route = new PolylineOptions();
            } else {
                this.setContentView(R.layout.activity_video_no_map);

                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1122);
                dialog.show();

                Toast.makeText(this.getApplicationContext(), R.string.services_out_of_date, Toast.LENGTH_LONG).show();
            }
        } else {
            this.setContentView(R.layout.activity_video_no_map);

            // The toast shows only on first launch, not again when a rotation recreates the
            // activity.
            if (savedInstanceState == null) {
                Toast.makeText(this.getApplicationContext(), R.string.no_xml_file, Toast.LENGTH_LONG).show();
            }
        }

        // Binding happens after setContentView, whichever layout was chosen, so videoView resolves
        // in either case.
        ButterKnife.bind(this);
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title starts as the video file's last-modified time; each tick replaces it with
            // the current point's date.
            this.getSupportActionBar().setTitle(Constants.fullDateFormatter.format(new Date(file.lastModified())));
        }
        this.invalidateOptionsMenu();

        this.videoView.setVideoPath(this.url);
        this.videoView.setMediaController(new MediaController(this));
        this.videoView.requestFocus();
        // On recreation, playback seeks back to the saved position; getInt yields 0 when the key
        // was never written.
        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt(CURRENT_PLAYER_POSITION);
            videoView.seekTo(position);
            // The camera moves to the point for the saved second, e.g. 12500 ms gives index 12.
            if (this.googleMap != null) {
                int sec = position / 1000;
                CameraUpdate center =
                        CameraUpdateFactory.newLatLng(this.points.get(sec).getPoint());
                googleMap.moveCamera(center);
            }
            // getBoolean yields false when no state was saved at position 0, so such a restore
            // stays paused at the start.
            if (savedInstanceState.getBoolean(IS_PLAYING)) {
                this.videoView.start();
            }
        } else {
            this.videoView.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // While the map is visible, the video view's current measured size is fixed as explicit
        // centred layout params.
        if (this.mapFragment != null && this.mapFragment.getView() != null &&
                this.mapFragment.getView().getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    this.videoView.getWidth(), this.videoView.getHeight());
            layoutParams.gravity = Gravity.CENTER;
            this.videoView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Parse XML file with route details
     *
     * @param xmlFile XML file with the route
     * @throws Exception if the file cannot be parsed
     */
    private void parseXML(final File xmlFile) throws Exception {
        // Any exception from DataParser propagates to the map callback, which then removes the
        // map.
        this.points = DataParser.parse(xmlFile);

        for (final Location location : this.points) {
            // Points with a zero coordinate are kept out of the drawn line but stay in points, so
            // per-second indexing is unchanged.
            if (location.getPoint().latitude != 0 && location.getPoint().longitude != 0) {
                this.route.add(location.getPoint());
            }
        }

        // An empty list draws nothing and leaves isXml false, so no menu appears.
        if (this.googleMap != null && this.points.size() > 0) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(this.points.get(0).getPoint()));
            // The camera centres instantly on the first point, then animates to zoom 15.
            this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
            this.marker = this.googleMap.addMarker(new MarkerOptions().position(this.points.get(0).getPoint())
                    .flat(true).
                            icon(BitmapDescriptorFactory.defaultMarker(30F)));
            this.polyline = this.googleMap.addPolyline(this.route
                    .color(0xFFFF6600));
            this.isXml = true;
            // The map arrives after the menu was built, so the menu is built again with the route.
            this.invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // VideoView.resume reopens the video source when the activity returns to the foreground.
        if (this.videoView != null) {
            this.videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item ids are the keys onOptionsItemSelected switches on: 0 follow marker, 1 route
        // visibility, 2 KML, 3 GPX, 4 subtitles, 6 full screen, 5 the submenu itself. Group 0
        // holds only the follow item, so setGroupCheckable makes it the one checkable entry.
        if (this.isXml) {
            final SubMenu subMenu = menu.addSubMenu(1, 5, 0, R.string.menu);
            subMenu.setIcon(R.drawable.ic_more_vert_white_24dp);
            subMenu.add(0, 0, 0, R.string.find_marker);
            subMenu.add(1, 1, 0, R.string.hide_road);
            subMenu.add(3, 6, 0, R.string.full_screen);
            subMenu.add(1, 2, 0, R.string.export_to_kml);
            subMenu.add(2, 3, 0, R.string.export_to_gpx);
            subMenu.add(2, 4, 0, R.string.export_as_subtitles);
            subMenu.setGroupCheckable(0, true, false);
            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Null when no route is loaded, because the menu is then empty; otherwise the check mark
        // is resynced with followMarker each time the menu is prepared.
        final MenuItem item = menu.findItem(0);
        if (item != null) {
            item.setChecked(this.followMarker);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case 6:
                this.runFullScreenMode(item);
                break;
            case 0:
                // The toggle reads the item's own check state and mirrors the new state into
                // followMarker.
                if (item.isChecked()) {
                    item.setChecked(false);
                    this.followMarker = false;
                } else {
                    item.setChecked(true);
                    this.followMarker = true;
                }
                break;
            case 1:
                // polyline is set whenever this item exists, since item 1 is added only once isXml
                // is true, which follows addPolyline.
                if (polyline.isVisible()) {
                    polyline.setVisible(false);
                    item.setTitle(R.string.show_road);
                } else {
                    polyline.setVisible(true);
                    item.setTitle(R.string.hide_road);
                }
                break;
            case 2:
                this.export("kml");
                break;
            case 3:
                this.export("gpx");
                break;
            case 4:
                this.export("subtitles");
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The short-circuit keeps the null interstitial untouched when ads are disabled; the ad is
        // shown before the activity finishes.
        if (!StaticFunctions.areAdsDisabled() && this.interstitial.isLoaded()) {
            this.interstitial.show();
        }
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Toggles between a video sized to the whole display with the map hidden and the window
     * full-screen flag set, and the saved pre-full-screen size with the map shown again; the item
     * title flips between the two labels.
     */
    private void runFullScreenMode(final MenuItem item) {
        final int width;
        final int height;

        if (this.isFullScreen) {
            width = this.width;
            height = this.height;
            item.setTitle(R.string.full_screen);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


            if (this.mapFragment != null && this.mapFragment.getView() != null) {
                this.mapFragment.getView().setVisibility(View.VISIBLE);
            }
        } else {
            // The size is saved before resizing, e.g. a 1080x600 view on a 1080x1920 display grows
            // to 1080x1920 and later returns to 1080x600.
            this.width = this.videoView.getWidth();
            this.height = this.videoView.getHeight();

            @SuppressWarnings("deprecation") final Display display = this.getWindowManager()
                    .getDefaultDisplay();

            width = display.getWidth();
            height = display.getHeight();
            item.setTitle(R.string.show_map);

            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (this.mapFragment != null && this.mapFragment.getView() != null) {
                this.mapFragment.getView().setVisibility(View.GONE);
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
                height);
        layoutParams.gravity = Gravity.CENTER;
        this.videoView.setLayoutParams(layoutParams);
        // The flag flips last, so the next call takes the other branch.
        this.isFullScreen = !this.isFullScreen;
    }

    /**
     * DataExporter picks the format from the type string and returns the written file, whose path
     * is shown on success; both exception types give the same error toast.
     */
    private void export(final String type) {
        try {
            final File file = DataExporter.export(type, this.url, this.points);
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.success_export) + "\n" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (ExportDataException | IncorrectExportTypeException exception) {
            Toast.makeText(this.getApplicationContext(), R.string.error_write_xml, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on the Timer thread; runOnUiThread is needed because the marker, camera and action bar
     * are touched on the main thread.
     */
    private void TimerMethod(){
        this.runOnUiThread(Timer_Tick);
    }

    // Moves the marker and updates the toolbar to the point for the current playback second
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            // Integer division maps playback to an index, e.g. 4999 ms gives 4. When the video
            // outlasts the points, get throws, the exception is caught and logged, and the marker
            // stays where it was.
            int sec = (videoView.getCurrentPosition()/1000);
            try {
                if (points.size() > 0) {
                    marker.setPosition(points.get(sec).getPoint());
                    getSupportActionBar().setTitle(points.get(sec).getDate());
                    getSupportActionBar().setSubtitle(points.get(sec).getSpeed());
                }

                if (followMarker) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(points.get(sec).getPoint()));
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero position writes neither key, so a restore then starts paused at the beginning.
        if (videoView.getCurrentPosition() != 0) {
            outState.putInt(CURRENT_PLAYER_POSITION, videoView.getCurrentPosition());
            outState.putBoolean(IS_PLAYING, videoView.isPlaying());
        }
    }

    @Override
    public void onDestroy() {
        // The timer is null when no route was loaded or parsing failed.
        if (this.myTimer != null) {
            this.myTimer.cancel();
        }
        super.onDestroy();
    }
}
