/*
 * Home screen that applies the chosen theme, binds its views and wires panels that open
 * preferences, recording, playback and pro dialogs, plus one panel that toggles the background
 * RecordingService. The state of that service, read through StaticFunctions.isMyServiceRunning,
 * drives the background button's text and icon via setButtonsForBackgroundRecording. Two receivers
 * are used: bcr handles app broadcasts for theme, icon refresh and purchase from onCreate until
 * onDestroy, while stopRecordingReceiver is registered only between onResume and onPause and
 * reports back through the AutoStopInterface callbacks. Activity results go to the billing
 * processor first.
 */
package pl.com.solrolia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.SpecialFunctions;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.BuyProDialog;
import pl.com.solrolia.dialogs.ProDialog;
import pl.com.solrolia.dialogs.RatingDialog;
import pl.com.solrolia.helpers.StopRecordingReceiver;
import pl.com.solrolia.helpers.Theme;
import pl.com.solrolia.interfaces.AutoStopInterface;
import pl.com.solrolia.services.RecordingService;
import pl.com.solrolia.widgets.WidgetProvider;

public class MainActivity extends AppCompatActivity implements AutoStopInterface
{
	/**
	 * Nullable because the layout may lack an ad view; every use checks for null.
	 */
	@Nullable @BindView(R.id.adView)
	protected AdView adView = null;
    @BindView(R.id.backgroundTextView)
    protected TextView backgroundTextView = null;
    @BindView(R.id.recordBtn)
    protected ImageView recordBtn = null;
    @BindView(R.id.proImage)
    protected ImageView proImage = null;

	/**
	 * Built with this activity as its AutoStopInterface callback. It is registered in onResume and
	 * unregistered in onPause, so each registration is paired.
	 */
	private StopRecordingReceiver stopRecordingReceiver = null;
	private BroadcastReceiver bcr = null;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Created before super.onCreate, since it only needs the application context and this
		// activity.
		stopRecordingReceiver = new StopRecordingReceiver(getApplicationContext(), this);

        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; recreate() on THEME_CHANGED runs this again.
        setTheme(Theme.INSTANCE.get());

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Binding after setContentView fills the annotated fields; they are null before this
		// point.
		ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		SpecialFunctions.INSTANCE.checkLicense(this);

        // Ads load only for non-pro users, and only when the layout includes the ad view.
        if(!StaticFunctions.areAdsDisabled() && adView != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("4258393032534A534847")
                    .build();

            adView.loadAd(adRequest);
        }

        RelativeLayout recordingPanel = findViewById(R.id.recording_panel);
        RelativeLayout backgroundPanel = findViewById(R.id.background_panel);
        RelativeLayout settingsPanel = findViewById(R.id.preferences_panel);
        RelativeLayout playPanel = findViewById(R.id.play_panel);
        LinearLayout proPanel = findViewById(R.id.pro_panel);

        settingsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        recordingPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the background service is running, a toast is shown instead of opening the
                // recording screen.
                if(StaticFunctions.isMyServiceRunning(getApplicationContext())) {
                    Toast toast = Toast.makeText(getBaseContext(), R.string.recording_in_progress, Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    Intent myIntent = new Intent(getApplicationContext(), RecordingActivity.class);
                    // Opens with startAutomatically false, whereas the delayed launch further down
                    // passes true.
                    myIntent.putExtra("startAutomatically", false);
                    startActivity(myIntent);
                }
            }
        });

        playPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(StaticFunctions.isSdPresent()){
                    Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        proPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(StaticFunctions.isPro()) {
                    ProDialog dialog = new ProDialog(MainActivity.this);
                    dialog.show();
                }
                else {
                    BuyProDialog buyDialog = new BuyProDialog(MainActivity.this);
                    buyDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    buyDialog.show();
                }
            }
        });

        backgroundPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the service: a running service is stopped, otherwise it is started, but
                // only when external storage is mounted.
                boolean isRunning = StaticFunctions.isMyServiceRunning(getApplicationContext());

                if (isRunning) {
                    Intent intent = new Intent(MainActivity.this, RecordingService.class);
                    stopService(intent);

                    setButtonsForBackgroundRecording(false);
                }
                else {
                    if (StaticFunctions.isSdPresent()) {
                        Intent intent = new Intent(MainActivity.this, RecordingService.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("startAutomatically", true);

                        // From Android O, a service started from here must go through
                        // startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(MainActivity.this, intent);
                        } else {
                            startService(intent);
                        }

                        // The button is switched as soon as the start is requested; REFRESH_ICONS
                        // and onResume later re-read the real service state.
                        setButtonsForBackgroundRecording(true);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                // Runs after every branch, including the no-storage case, so the widget always
                // gets an UpdateRecordingWidget broadcast after a tap.
                Context context = getApplicationContext();
                Intent intent = new Intent(context, WidgetProvider.class);
                intent.setAction("UpdateRecordingWidget");
                getApplicationContext().sendBroadcast(intent);
            }
        });

        bcr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The filter below admits only these three actions, so action cannot be null here.
                switch(action)
                {
                    case "THEME_CHANGED":
                        // Reruns onCreate so the newly chosen theme is applied.
                        recreate();
                        break;

                    case "REFRESH_ICONS":

                        setButtonsForBackgroundRecording(StaticFunctions.isMyServiceRunning(getApplicationContext()));
                        break;

                    case "PURCHASE_DONE":

                        setProButton();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("THEME_CHANGED");
        filter.addAction("REFRESH_ICONS");
        filter.addAction("PURCHASE_DONE");

        registerReceiver(bcr, filter);

        if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("launch", false)) {
            // recreate() reuses this intent, so removing the extra stops a theme change from
            // triggering the auto-start again.
            getIntent().removeExtra("launch");

            boolean runAfterAppStarted = MyApplication.getPreferencesLoader().isRunRecordingAfterAppStarted();

            if(runAfterAppStarted) {
                // The Timer runs its task once on a background thread after 1000 ms, and
                // cancelling inside the task ends that thread.
                final java.util.Timer timer = new java.util.Timer();
                timer.schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                Intent myIntent = new Intent(getApplicationContext(), RecordingActivity.class);
                                myIntent.putExtra("startAutomatically", true);
                                startActivity(myIntent);
                                timer.cancel();
                            }
                        },
                        1000
                );
            }
        }

        // Sets the pro icon at start; PURCHASE_DONE calls this again after a purchase.
        setProButton();

        // Rating
        RatingDialog ratingDialog = new RatingDialog(this);
        ratingDialog.validateAndShow();
    }

	@Override
	protected void onResume()
	{
        // Re-reads the service state on every resume, because the service may have stopped while
        // this screen was paused.
        setButtonsForBackgroundRecording(StaticFunctions.isMyServiceRunning(getApplicationContext()));

		IntentFilter filterPowerDisconnected = new IntentFilter();

		filterPowerDisconnected.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // All four actions go to stopRecordingReceiver; this activity only reacts through the
        // autoStopRecording and autoStartRecording callbacks.
        filterPowerDisconnected.addAction("eu.solrolia.pro.START_BACKGROUND_RECORDING");
        filterPowerDisconnected.addAction("eu.solrolia.pro.STOP_BACKGROUND_RECORDING");
        filterPowerDisconnected.addAction("solrolia.intent.action.ACTION_RECORDING_STOPPED");


        this.registerReceiver(stopRecordingReceiver, filterPowerDisconnected);

		super.onResume();

		if (adView != null)
			adView.resume();
	}


	@Override
	public void onPause() {
		// Must pair with the registration in onResume, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.unregisterReceiver(stopRecordingReceiver);

		if (adView != null)
			adView.pause();
		
		super.onPause();
	}


	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();

        // bcr is only null if onCreate did not reach its assignment.
        if(bcr != null)
            this.unregisterReceiver(bcr);

		super.onDestroy();
	}

	public void onBackPressed() {
        finish();
        // Slides out to the right, the reverse of the left slide used when opening other screens.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids: 1 for the overflow submenu, 2 for about and 3 for exit; onOptionsItemSelected
        // switches on these same numbers.
        SubMenu subMenu = menu.addSubMenu(0, 1, 0, R.string.settings);
        subMenu.setIcon(R.drawable.ic_more_vert_white_24dp);


        subMenu.add(0, 2, 0, R.string.about);
        subMenu.add(0, 3, 0, R.string.exit);
        // Shows the submenu's overflow icon in the toolbar when there is room.
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case 2:
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                break;

            case 3:
                finish();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every id, including ones not matched above, so no selection falls
        // through to default handling.
        return true;
    }

    @Override
    public void autoStopRecording()
    {
        setButtonsForBackgroundRecording(false);
    }

    @Override
    public void autoStartRecording()
    {
        setButtonsForBackgroundRecording(true);
    }

    /**
     * Intentionally empty: this screen has no status to report.
     */
    @Override
    public void sendRecordingStatus()
    {
    }


    private void setButtonsForBackgroundRecording(boolean recording)
    {
        // While recording, the label offers to stop and the record icon shows its disabled image.
        if(recording) {
            backgroundTextView.setText(R.string.stop_recording);
            recordBtn.setImageResource(R.drawable.a1_disabled);
        }
        else {
            backgroundTextView.setText(R.string.icon_background);
            recordBtn.setImageResource(R.drawable.a1);
        }
    }


    private void setProButton()
    {
        if(StaticFunctions.isPro()) {
            // Resolves the pro icon from the current theme's attribute, so it follows theme
            // changes; free users keep the icon from the layout.
            int[] attrs = new int[] { R.attr.pro2Icon/* index 0 */ };
            TypedArray ta = obtainStyledAttributes(attrs);
            Drawable pro2Icon = ta.getDrawable(0);
            proImage.setImageDrawable(pro2Icon);
            // The TypedArray is recycled only after the drawable has been taken from it.
            ta.recycle();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing processor handles the result first; only results it does not consume reach
        // super.
        if (!MyApplication.getBillingProcessor().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
