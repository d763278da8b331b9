package com.lorrirex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorrirex.android.R;
import com.lorrirex.android.model.User;
import com.lorrirex.android.provider.GGDatabase;
import com.lorrirex.android.provider.GGProviderContract;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Launch Activity for the GateGuru application. This activity is responsible
 * for determining which activity to launch first, and performs an initial
 * seeding of the GateGuru database when the application is first installed.
 *
 */
public class LaunchActivity extends Activity {
  private static final int HOME_ACTIVITY = 0;
  private static final int LAST_ACTIVITY = 1;
  private static final int AIRPORT_DETAIL_ACTIVITY = 2;

  private static final String LAST_ACTIVITY_KEY = "lastActivityName";
  private PreSeedAsyncTask mPreSeedTask;
  private ProgressBar mProgressBar;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // A preseed task that survived a configuration change comes back here. Reattaching it lets its
    // progress and completion reach this new instance.
    mPreSeedTask = (PreSeedAsyncTask) getLastNonConfigurationInstance();
    if (mPreSeedTask != null) {
      mPreSeedTask.setActivity(this);
    }

    this.handleIntent();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    this.setIntent(intent);
    this.handleIntent();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Every child activity is started for a result, so whenever it returns, with any result code,
    // this launcher finishes rather than staying on the back stack.
    this.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Seeding runs on to its end, but no longer starts the next screen from a destroyed activity.
    // An instance recreated after a configuration change reattaches in onCreate.
    if (mPreSeedTask != null) {
      mPreSeedTask.setActivity(null);
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Detaching before handing the task over stops it from calling into the outgoing instance
    // while no activity is attached.
    if (mPreSeedTask != null) {
      mPreSeedTask.setActivity(null);
    }
    return mPreSeedTask;
  }

  private void handleIntent() {
    boolean shouldInstallPreseed = !isPreSeedInstalled();

    // The first-run layout is shown while seeding is needed and also while a retained task is
    // still running, so the progress bar exists again after rotation.
    if (shouldInstallPreseed || mPreSeedTask != null) {
      setContentView(R.layout.first_run);
      mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
    }

    // Only one task is ever started, and a retained task is reused. When seeding is done and no
    // task is pending, the next activity launches at once.
    if (shouldInstallPreseed && mPreSeedTask == null) {
      mPreSeedTask = new PreSeedAsyncTask(this);
      mPreSeedTask.execute();
    } else if (mPreSeedTask == null) {
      launchNextActivity();
    }

  }

  /**
   * Launches the next activity. If the intent data carries a three-letter
   * airport code that matches an airport, AirportDetailActivity is launched;
   * otherwise the last used activity, falling back to HomeTabActivity.
   */
  private void launchNextActivity() {
    // Clearing the task marks seeding as finished for this instance, so a later handleIntent
    // launches directly.
    mPreSeedTask = null;
    mProgressBar = null;
    Intent launchingIntent = getIntent();
    Uri intentUri = launchingIntent.getData();
    String lastActivityName = getLastActivityName();
    boolean activityLaunched = false;
    // When intent data is present, the last-activity preference is never consulted. An unmatched
    // or non-three-letter code falls through to HomeTabActivity.
    if (intentUri != null) {
      List<String> pathSegments = intentUri.getPathSegments();
      if (pathSegments.size() > 0) {
        String airportCode = pathSegments.get(0);
        if (airportCode != null && airportCode.length() == 3) {
          // Try to match the airport code. The cursor is closed here, so it is not a managed one.
          String[] projection = {"airport_id", "code"};
          Uri airportUri = GGProviderContract.Airports.buildAirportCodeUri(airportCode);
          Cursor cursor = getContentResolver().query(airportUri, projection, null, null, null);
          if (cursor != null) {
            try {
              if (cursor.moveToFirst()) {
                int airportId = cursor.getInt(0);
                String matchedAirportCode = cursor.getString(1);
                Intent airportDetailsIntent = new Intent(this, AirportDetailActivity.class);
                airportDetailsIntent.putExtra("airportId", airportId);
                airportDetailsIntent.putExtra("airportCode", matchedAirportCode);
                startActivityForResult(airportDetailsIntent, AIRPORT_DETAIL_ACTIVITY);
                activityLaunched = true;
              }
            } finally {
              cursor.close();
            }
          }
          // The toast appears both when no row matches and when the query returned null.
          if (!activityLaunched) {
            String errorMessage = String.format(getString(R.string.airport_code_not_found), airportCode.toUpperCase());
            Toast.makeText(LaunchActivity.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    } else if (lastActivityName != null) {
      Class<?> klass = null;
      try {
        klass = Class.forName(lastActivityName);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
      if (klass != null) {
        Intent lastIntent = new Intent(this, klass);
        startActivityForResult(lastIntent, LAST_ACTIVITY);
        activityLaunched = true;
      }
    }

    if (!activityLaunched) {
      startActivityForResult(new Intent(this, HomeTabActivity.class), HOME_ACTIVITY);
    }
  }

  private boolean isPreSeedInstalled() {
    boolean result = false;
    Cursor cursor = getContentResolver().query(GGProviderContract.PRESEED_PROBE_URI, null, null, null, null);
    if (cursor != null) {
      try {
        // Seeding counts as installed only when the probe returns more than one row. A null cursor
        // counts as not installed.
        result = cursor.getCount() > 1;
      } finally {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Return the name of the last activity that was created, or null if no such
   * preference exists
   *
   * @return the last activity name
   */
  private String getLastActivityName() {
    SharedPreferences prefs = getSharedPreferences("GGApplicationPrefs", MODE_PRIVATE);
    return prefs.getString(LAST_ACTIVITY_KEY, null);
  }

  /**
   * Stores the fully qualified class name for Class.forName in launchNextActivity. A name that no
   * longer resolves falls back to HomeTabActivity.
   */
  public static void setLastActivity(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences("GGApplicationPrefs", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(LAST_ACTIVITY_KEY, activity.getClass().getName());
    editor.commit();
  }

  /**
   * AsyncTask for seeding the database when the GateGuru application is first
   * launched.
   *
   */
  private static class PreSeedAsyncTask extends
          AsyncTask<Void, Integer, Void> {
    private final Context mContext;
    private LaunchActivity mLaunchActivity;

    public PreSeedAsyncTask(LaunchActivity launchActivity) {
      mContext = launchActivity.getApplicationContext();
      setActivity(launchActivity);
    }

    /**
     * With null, progress updates and completion no longer reach any activity.
     */
    private void setActivity(LaunchActivity launchActivity) {
      mLaunchActivity = launchActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
      GGDatabase dbHelper = new GGDatabase(mContext);

      // Force DB creation
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      // Opening and closing through the helper creates the database file and its directory before
      // the raw parts overwrite that file.
      if (db.isOpen()) {
        db.close();
      }

      // The parts are written back to back in array order into one file, so this order is the
      // file's byte order.
      int[] ids = new int[]{R.raw.gategurua, R.raw.gategurub, R.raw.gateguruc, R.raw.gategurud, R.raw.gategurue, R.raw.gateguruf, R.raw.gategurug, R.raw.gateguruh, R.raw.gategurui};

      try {
        OutputStream dbOutputStream = new FileOutputStream(mContext.getDatabasePath("gateguru.db"));
        byte[] buffer = new byte[1024];
        int length;
        for (int i = 0; i < ids.length; i++) {
          // Progress is published before each part. With 9 parts this gives 0, 11, 22, … 88, then
          // 100 after the loop.
          float percentComplete = ((float) i / (float) ids.length) * 100.0f;
          publishProgress((int) percentComplete);
          InputStream rawFileStream = mContext.getResources().openRawResource(ids[i]);
          while ((length = rawFileStream.read(buffer)) > 0) {
            dbOutputStream.write(buffer, 0, length);
          }
          rawFileStream.close();

        }

        publishProgress(100);
        dbOutputStream.flush();
        dbOutputStream.close();
      } catch (IOException e) {
        // An I/O failure is rethrown unchecked, so onPostExecute does not run and no default
        // account is set up.
        throw new RuntimeException(e);
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      if (mLaunchActivity != null) {
        if (mLaunchActivity.mProgressBar != null) {
          mLaunchActivity.mProgressBar.setProgress(values[0]);
        }
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      // The default account is set up even when no activity is attached, so it exists at the next
      // launch.
      User.setupDefaultAccount();

      // If launchActivity is NULL, then the user exited (onDestroy detached it). Next time
      // they start up, we'll launch the proper activity.
      if (mLaunchActivity != null) {
        mLaunchActivity.launchNextActivity();

        setActivity(null);
      }
    }
  }
}
