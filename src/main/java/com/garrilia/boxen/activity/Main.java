/*
 * Drives the home screen. onCreate wires the buttons and starts a background fetch of the JSON
 * data through JsonRefresher, which calls back into receive(). receive() fills the message box,
 * sets the contact, matches and interclub buttons and, once a menu exists, adds menu entries taken
 * from the JSON. A refresh renames matching cache files to backups and fetches again; receive()
 * deletes those backups on success or hands them back to ContentUtil on failure. The static
 * mainActivity must be set before initJsonObject runs, because that static method reaches the
 * views through it.
 */
package com.garrilia.boxen.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilia.R;
import com.garrilia.android.handler.OnBackPressExitHandler;
import com.garrilia.android.util.ContentReceiver;
import com.garrilia.android.util.ContentUtil;
import com.garrilia.android.view.AutoResizeTextView;
import com.garrilia.android.view.ViewUtil;
import com.garrilia.boxen.Page;
import com.garrilia.boxen.account.Authenticator;
import com.garrilia.boxen.contact.ContactList;
import com.garrilia.boxen.pref.PreferenceValues;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.boxen.util.JsonRefresher;
import com.garrilia.boxen.util.MenuHandler;
import com.garrilia.prefs.RWValues;
import com.garrilia.scoreboard.Glue;
import com.garrilia.scoreboard.prefs.AnnouncementLanguage;
import com.garrilia.scoreboard.prefs.StartupAction;
import com.garrilia.scoreboard.prefs.URLsKeys;
import com.garrilia.util.DateUtil;
import com.garrilia.util.JsonUtil;
import com.garrilia.util.ListUtil;
import com.garrilia.util.Placeholder;
import com.garrilia.util.StringUtil;
import com.pusher.pushnotifications.PushNotifications;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Main class */
public class Main extends AppCompatActivity implements ContentReceiver {

  /** Default Base URL */
  public static final String BASE_URL_DEFAULT = "https://ladder.example/";

  /** Pusher instance id used to receive push notifications on subscribed devices */
  public static final String PUSHER_INSTANCE_ID       = "YOUR_PUSHER_INSTANCE_ID";
  /**
   * Suffix given to cache files kept as backups while a refresh is running; receive() either
   * deletes those backups or passes them back to renameFiles with this same suffix.
   */
  private static final String DOT_PREVIOUS = ".PREVIOUS";

  /** Main GUI activity */
  public static Main mainActivity;

  /** Name of the account configured on the device */
  private String        configuredAccountName = null;

  /** Messages field */
  private TextView msgView;
  /** Next up textbox : next fixtures */
  private TextView nextUp;
  /** Toggles between the message box and the next-up box */
  private View.OnClickListener ocl;

  /** When pressed back button twice --> exit */
  private OnBackPressExitHandler onBackPressHandler = new OnBackPressExitHandler();
  /** If after clearing the cache necessary files are re-retrieved : automatically show Matches activity */
  private boolean bStartMatchesOnReceive = false;

  /** Flag indicating if the 'nextUp' textbox is properly filled */
  boolean bNextupInitialized = false;

  /** Menu action bar */
  private Menu    m_menu = null;
  /** Flag indicating if menu options (retrieved from Json file) have been added */
  private boolean bMenuFromJsonDone = false;
  /** Flag indicating if cache has been cleared */
  private boolean bCleared = false;
  /** List of files that were explicitly renamed as a backup when refreshing the json file */
  List<File> lRenamedCacheFiles = null;

  /**
   * One instance serves both listener roles on the logo: a tap opens the scoreboard and a long
   * press switches account or shows version and cache status.
   */
  private LogoClickListener logoClickListener = new LogoClickListener();

  /**
   * Sets up the screen in order: push registration, button listeners, the static mainActivity
   * reference, the background JSON fetch, account-dependent button states, shared text sizing and
   * the message/next-up toggle. mainActivity is assigned before initJsonObject because that static
   * method reads views through it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Starts the push-notification client with the instance id and subscribes this device to the
    // "hello" interest.
    PushNotifications.start(getApplicationContext(), PUSHER_INSTANCE_ID);
    PushNotifications.addDeviceInterest("hello");

    setContentView(R.layout.main);
    TextView  b = findViewById(R.id.button_contact);
              b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  Main.this.startActivity(new Intent(Main.this, ContactList.class));
                }
              });

    b = findViewById(R.id.button_matches);
    b.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Read in receive(): only while set does a successful fetch with admin rights open the
        // Matches activity, and it is reset there so later refreshes don't reopen it.
        bStartMatchesOnReceive = true;
        // refresh json files in cache
        clearCache(".*\\.(json)");
      }
    });

    mainActivity = this;

    initJsonObject();

    configuredAccountName = DYPreferences.getConfiguredAccountName(this);
    // Without a configured account the contact and matches buttons are disabled, and from a run
    // count of 4 onward they are hidden as well; receive() later sets the contact button again
    // from the player list.
    if ( configuredAccountName == null ) {
      b = findViewById(R.id.button_contact);
      b.setEnabled(false);
      b = findViewById(R.id.button_matches);
      b.setEnabled(false);

      if ( DYPreferences.getRunCount(this) >= 4 ) {
        ViewUtil.hideViews(findViewById(R.id.button_contact));
        ViewUtil.hideViews(findViewById(R.id.button_matches));
      }
    }

    // One shared listener serves the three page buttons and picks the Page from the clicked view's
    // id.
    int[] buttonIds4Pages = new int[] { R.id.button_schedule, R.id.button_rank, R.id.button_interclub};
    for(int i=0; i<buttonIds4Pages.length; i++) {
      b = findViewById(buttonIds4Pages[i]);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int iViewId = view.getId();
          if (iViewId == R.id.button_schedule) {
            showPage(Page.Schedule);
          } else if (iViewId == R.id.button_rank) {
            showPage(Page.Ranking);
          } else if (iViewId == R.id.button_interclub) {
            showPage(Page.Interclub);
          }
        }
      });
    }
    // so that all buttons end up with the same text size (auto resizing)
    int[] relatedButtons = new int[] {R.id.button_contact, R.id.button_interclub, R.id.button_matches, R.id.button_rank, R.id.button_schedule};
    // Keeps the related buttons at the smallest text size any of them has shrunk to. When a button
    // reports a size below the current minimum and above 20, that size becomes the maximum for
    // every other button. E.g. if the rank button shrinks to 30 while the minimum is still
    // Integer.MAX_VALUE, the other four get a maximum of 30; a later resize to 18 is ignored
    // because it is not above 20.
    AutoResizeTextView.OnTextResizeListener onTxtResizeListener = new AutoResizeTextView.OnTextResizeListener() {
      float m_fMinSizePx = Integer.MAX_VALUE;
      @Override
      public void onTextResize(AutoResizeTextView textView, float oldSize, float newSize, float oldSizeUnit, float newSizeUnit) {
        if (newSize < m_fMinSizePx && newSize > 20) {
          m_fMinSizePx = newSize;
          for(int i=0; i<relatedButtons.length; i++) {
            // Skips the button that triggered the resize so its own size is left as it is.
            if (relatedButtons[i] == textView.getId()) continue;
            AutoResizeTextView btn = findViewById(relatedButtons[i]);
            btn.setMaxTextSize(m_fMinSizePx);
          }
        }
      }
    };
    for(int i=0; i<relatedButtons.length; i++) {
      AutoResizeTextView btn = findViewById(relatedButtons[i]);
      btn.addOnResizeListener(onTxtResizeListener);
    }

    ImageView logo = findViewById(R.id.img_logo);
    logo.setOnClickListener(logoClickListener);
    logo.setOnLongClickListener(logoClickListener);

    msgView = findViewById(R.id.message_box);
    nextUp  = findViewById(R.id.upcoming_box);

    // Tapping the message box hides it and shows the next-up box, filling that box on first use;
    // tapping next-up swaps back. INVISIBLE keeps each hidden box's layout space.
    ocl = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if ( view.equals(msgView) ) {
          msgView.setVisibility(View.INVISIBLE);
          nextUp.setVisibility(View.VISIBLE);
          initNextUp(nextUp);
        } else if ( view.equals(nextUp) ) {
          nextUp.setVisibility(View.INVISIBLE);
          msgView.setVisibility(View.VISIBLE);
        }
      }
    };
    msgView.setOnClickListener(ocl);
    nextUp .setOnClickListener(ocl);

    // Starts with the message box showing and next-up marked as not yet filled.
    reinitTextViewBoxes();
  }

  /**
   * When returning to this screen, for example from preferences, a refresh runs only while the
   * message box still shows the no-account text, so data for a newly added account gets loaded.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // if coming back from preferences an account might have been added.

    CharSequence sMessage = msgView.getText();
    CharSequence csNoAccountConfigured = getString(R.string.lbl_no_account_configured);
    if ( csNoAccountConfigured.equals(sMessage) ) {
      handleMenuItem(R.id.refresh, null);
    }

    // Shows the framework action bar only when the activity has one.
    ActionBar actionBar = getActionBar();
    if ( actionBar != null ) {
      actionBar.show();
    }
  }
  /**
   * Resets the two text boxes so that next-up is rebuilt from fresh data the next time it is
   * opened; called on create and before each refresh.
   */
  private void reinitTextViewBoxes() {
    nextUp.setVisibility(View.GONE);
    msgView.setVisibility(View.VISIBLE);
    bNextupInitialized = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops the run count cached by PreferenceValues when the activity goes away.
    PreferenceValues.clearRunCountCache();
  }

  @Override
  public void onBackPressed() {
    String sMessage = getString(R.string.press_back_again_to_exit);
    // The handler decides from the press whether to exit; when it returns false the press is
    // consumed and only the hint message is involved.
    boolean bBack   = onBackPressHandler.handle(this, sMessage);
    if ( bBack ) {
      super.onBackPressed();
    }
  }

  /** fetch json file in background and when received call this.receive() method */
  private static void initJsonObject() {
    // Shows the fetching text first; JsonRefresher then fetches in the background when the cached
    // data is old and reports the result to mainActivity.receive().
    TextView view = mainActivity.findViewById(R.id.message_box);
             view.setText(mainActivity.getString(R.string.fetching_data));
    JsonRefresher jr = new JsonRefresher(mainActivity);
                  jr.fetchIfOldInBackground(mainActivity);
  }

  private void showToast(String sMsg) {
    // Built on mainActivity rather than this, and centered on screen.
    Toast toast = Toast.makeText(mainActivity, sMsg, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * Callback from the background fetch. On FetchResult.OK the JSON is loaded from the local file
   * named by sUrl, refresh backups are deleted with a toast giving the count, and the fetch time
   * is saved for showAppInfo. Otherwise the backups go back to renameFiles, an error toast is
   * shown and the cached main.json is loaded if it exists. The rest updates buttons and messages
   * from whatever JSON was obtained, or shows a connection error when there is none.
   */
  @Override
  public void receive(String sUrl, FetchResult fetchResult, long newFileSize, String finalUrl, String xtraInfo) {
    JsonBox jsonObject = null;
    if ( fetchResult.equals(FetchResult.OK) ) {
      jsonObject = JsonBox.getInstance(new File(sUrl));

      int iDeleted = ContentUtil.deleteFiles(lRenamedCacheFiles, null);
      if ( iDeleted > 0 ) {
        String sMsg = String.format(mainActivity.getString(R.string.cache_deleted_x_files), iDeleted);
        showToast(sMsg);
      }
      SharedPreferences prefs = getSharedPreferences(DYPreferences.preferences_file, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      // This timestamp is what showAppInfo later reports as the last cache update.
      edit.putLong  (DYPreferences.cache_last_update_time, System.currentTimeMillis());
      edit.apply();
    } else {
      ContentUtil.renameFiles(lRenamedCacheFiles, DOT_PREVIOUS, false);

      String sMsg = getString(R.string.no_fully_functional_connection_error);
      showToast(sMsg);

      // Falls back to the previously cached main.json so the screen still has data offline;
      // jsonObject stays null when that file does not exist.
      File mainJson = new File(getCacheDir(), "main.json");
      if ( mainJson.exists() ) {
        jsonObject = JsonBox.getInstance(mainJson);
      }
    }

    // initially contact button is enabled / visible. If fetched list of players is empty we disable it.
    View b = findViewById(R.id.button_contact);
    // The contact button is enabled only when JSON is present and lists at least one player, and
    // it is GONE whenever it is disabled; this overrides what onCreate set.
    b.setEnabled (jsonObject != null && jsonObject.getPlayers().size() != 0);
    b.setVisibility(b.isEnabled() ? View.VISIBLE : View.GONE);

    View matchesButton      = findViewById(R.id.button_matches);
    View interClubButton    = findViewById(R.id.button_interclub);

    String sBaseUrl = DYPreferences.getBaseUrl(this);

    // With no data at all, the error message names the base URL only when it differs from
    // BASE_URL_DEFAULT.
    if ( jsonObject == null ) {
      String sErrMsg  = getString(R.string.no_fully_functional_connection_error);
      if ( ! BASE_URL_DEFAULT.equals(sBaseUrl) ) {
        sErrMsg += " (" + sBaseUrl + ")";
      }
      msgView.setText(sErrMsg);
    } else {
      // Restores the shared toggle listener, since the no-account branch below may have replaced
      // it with an add-account listener on an earlier receive.
      msgView.setOnClickListener(ocl);
      String nextMatch = jsonObject.getNextMatch();
      // Message priority: the next match if there is one, else 'nothing scheduled' for a
      // configured account, else the no-account text. onResume watches for that text, and tapping
      // it opens the system add-account screen.
      if ( StringUtil.isNotEmpty(nextMatch) ) {
        msgView.setText( getString(R.string.lbl_next_match) + " : " + nextMatch );
      } else if ( configuredAccountName != null ) {
        msgView.setText(R.string.lbl_nothing_scheduled);
      } else {
        msgView.setText(R.string.lbl_no_account_configured);
        msgView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Main.this.startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
            }
        } );
      }

      // A next interclub fixture, if present, is appended on a second line after whichever text
      // was chosen above.
      String nextIC = jsonObject.getNextIC();
      if ( StringUtil.isNotEmpty(nextIC) ) {
        nextIC = getString(R.string.lbl_next_ic) + " : " + nextIC;
        msgView.setText( msgView.getText() + "\n" + nextIC);
      }

      if ( jsonObject.isInterclubPlayer() || jsonObject.showInterclubOptions() ) {
        interClubButton.setVisibility(View.VISIBLE);
      } else {
        interClubButton.setVisibility(View.GONE);
      }

      // The matches button needs admin level 1 or higher; below that it is hidden.
      int adminLevel = jsonObject.getAdminLevel();
      if ( adminLevel < 1 ) {
        matchesButton.setVisibility(View.GONE);
      } else {
        matchesButton.setVisibility(View.VISIBLE);
        matchesButton.setEnabled(true);
        // try to start automatically matches activity only if we explicitly clicked on the 'Matches' button
        if ( bStartMatchesOnReceive ) {
          bStartMatchesOnReceive = false;
          Intent intent = new Intent(this, Matches.class);
          startActivity(intent);
        }
      }

      // receives the menu defined in the json response.
      JSONArray menu = jsonObject.getMenu();
      // Re-runs onCreateOptionsMenu only if the menu already exists; otherwise the JSON entries
      // are added when the system first creates the menu.
      if ( JsonUtil.isNotEmpty(menu) ) {
        if ( m_menu != null ) {
          onCreateOptionsMenu(m_menu);
        }
      }
    }
  }

  /** Shows the next fixtures, grouped by time, in the given text view */
  private void initNextUp(TextView nextUp) {
    // Builds the next-up text once per data load; reinitTextViewBoxes clears the flag so a refresh
    // rebuilds it. With no JSON loaded it returns without setting the flag, leaving the box empty.
    if ( bNextupInitialized) { return; }

    JsonBox jsonBox = JsonBox.getInstance();
    if ( jsonBox == null ) { return ; }

    String weekNr             = jsonBox.getWeekNr();
    String nextPlayDate       = jsonBox.getNextPlayDate();

    // Dates are compared as formatted strings. Once today is past the next play date the week
    // number is advanced by one, e.g. "12" becomes "13"; a non-numeric week number is left
    // unchanged.
    String now = JsonBox.sdf_yyyy_MM_dd.format(new Date());
    if ( nextPlayDate != null && now.compareTo(nextPlayDate) > 0 ) {
      // if we are past the next play date then take fixtures from next week
      try {
        weekNr = String.valueOf(Integer.parseInt(weekNr) + 1);
      } catch (NumberFormatException e) {
      }
    }

    String timePrev = null;
    // Keys start with a digit, a dash and an HH:mm time; entries are grouped by time in the map's
    // iteration order.
    Map<String, String> mMatches = jsonBox.getAllMatches(null, null, weekNr, true);
    // build a single string from the matches to be shown
    StringBuilder  sb = new StringBuilder();
    int i=0;
    for(String sTimeCourtGameWeek: mMatches.keySet()) {
      i++;
      // The loop stops when the counter reaches twice the number of courts, so at most that count
      // minus one entries are shown, e.g. 5 entries with 3 courts.
      if ( i == jsonBox.getNumberOfCourts()*2 ) {
        break;
      }
      // Extracts the time: a key like "1-19:30-2 A - B" yields "19:30". A key that does not match
      // the pattern is kept whole.
      String time = sTimeCourtGameWeek.replaceAll("^([0-9])-([0-2][0-9]:[0-5][0-9]).*", "$2");

      // Strips the leading digit-time-digit prefix and leaves the match text, e.g. "A - B" from
      // the key above.
      String match = sTimeCourtGameWeek.replaceAll("^([0-9])-([0-2][0-9]:[0-5][0-9])-([0-9])", "").trim();
      // Consecutive entries with the same time share one line separated by commas; a new time
      // starts a new line prefixed with "time: ", giving e.g. "19:30: A - B, C - D".
      if ( timePrev != null && timePrev.equals(time) ) {
        sb.append(", ");
      } else {
        if (sb.length() != 0) {
          // not the first
          sb.append("\n");
        }
        sb.append(time).append(": ");
      }
      sb.append(match);
      timePrev = time;
    }

    nextUp.setText(sb.toString());
    bNextupInitialized = true;
  }

  /**
   * @param target Page or url
   */
  private void showPage(Serializable target) {
    // Passes either a Page constant or a URL string to WebViewActivity under the VIEWABLE_ID
    // extra; both are Serializable.
    Intent intent = new Intent(this, WebViewActivity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("VIEWABLE_ID", target);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Launches the external scoreboard through Glue. Without loaded JSON it shows a toast and starts
   * the scoreboard with no feed. Otherwise the single ladder feed is used during play hours, when
   * the flag forces it, or when the JSON names no feeds; in the remaining case every named feed is
   * passed on.
   */
  private void showScoreBoard(boolean bUseDYFeedIfNotDuringBoxen) {
    String sBaseUrl = DYPreferences.getBaseUrl(this);

    JsonBox jsonBox = JsonBox.getInstance();
    if ( jsonBox == null ) {
      String msg = "No json data... Please refresh. Starting Squore anyway...";
      showToast(msg);

      Glue glue = new Glue(this, null);
      glue.startSquoreBoard();
      return;
    }

    List<String> squoreFeedNames = jsonBox.getSquoreFeedNames();

    if ( isDuringBoxen(jsonBox) || bUseDYFeedIfNotDuringBoxen || ListUtil.isEmpty(squoreFeedNames) ) {
      squoreWithDYFeed(sBaseUrl, jsonBox);
    } else {
      squoreWithTournamentFeeds(sBaseUrl, jsonBox, squoreFeedNames);
    }
  }

  /**
   * Resolves the matches, players and optional result-post URLs against the base URL. It hands
   * them, together with the ladder's scoring rules and the boxmeester's phone and email for
   * sending results, to Glue.startSquoreBoard.
   */
  private void squoreWithDYFeed(String sBaseUrl, JsonBox jsonBox) {
    String sMatchesUrl                   = jsonBox.getMatchesFeedURL();
    String sPlayersUrl                   = jsonBox.getPlayersFeedURL();
    String sPostResult                   = jsonBox.getPostMatchResultURL();
    String boxmeester                    = jsonBox.getBoxmeester();

    Glue glue = new Glue(this, getString(R.string.install_squoreboard));
    sMatchesUrl = prefixWithBaseIfRequired(sBaseUrl, sMatchesUrl);
    sPlayersUrl = prefixWithBaseIfRequired(sBaseUrl, sPlayersUrl);
    if ( sPostResult != null ) {
      sPostResult = prefixWithBaseIfRequired(sBaseUrl, sPostResult);
    }

    String language = RWValues.getDeviceLanguage(this);
    // The announcement language follows the device language when that names an
    // AnnouncementLanguage constant; any other value leaves nl.
    AnnouncementLanguage announcementLanguage = AnnouncementLanguage.nl;
    try
    {
      announcementLanguage = AnnouncementLanguage.valueOf(language);
    } catch (Exception e) {
      // ignore
    }

    glue.startSquoreBoard(
        "Squash Ladder",
        sMatchesUrl,
        sPlayersUrl,
        sPostResult,
        "BasicWithJsonDetails",
        "dyreferee",
        jsonBox.getName(),
        jsonBox.getLocation(),
        jsonBox.getNrOfPointsToWinGame(),
        jsonBox.getNrOfGamesToWinMatch(),
        jsonBox.useHandInHandOutScoring(),
        getString(R.string.email_result_to_boxmeester),
        getString(R.string.sms_result_to_boxmeester),
        getString(R.string.post_result_to_boxen_site),
        "com.garrilia",
        jsonBox.getPlayerPhoneNr(boxmeester),
        jsonBox.getPlayerEmail(boxmeester),
        null,
        StartupAction.SelectFeedMatch);
  }

  /**
   * Relative URLs get the base URL prepended as is; anything starting with http:, https: or
   * webcal: is returned unchanged. sUrl must not be null.
   */
  private String prefixWithBaseIfRequired(String sBaseUrl, String sUrl) {
    if ( sUrl.matches("^(http|https|webcal):.*") == false )
    {
      sUrl = sBaseUrl + sUrl;
    }
    return sUrl;
  }

  /**
   * Builds a flat argument list of Name/FeedMatches key-value pairs, four strings per feed, so two
   * feeds give eight entries; each feed URL is resolved against the base.
   */
  private void squoreWithTournamentFeeds(String sBaseUrl, JsonBox jsonBox, List<String> squoreFeedNames) {
    Glue glue = new Glue(this, getString(R.string.install_squoreboard));
    List<String> argList = new ArrayList<String>();

    for(String feedName: squoreFeedNames) {
      String feedUrlValue = jsonBox.getUrl(feedName);
      String fullUrl = prefixWithBaseIfRequired(sBaseUrl, feedUrlValue);

      argList.add(URLsKeys.Name.toString());
      argList.add(feedName);
      argList.add(URLsKeys.FeedMatches.toString());
      argList.add(fullUrl);
    }

    glue.startSquoreBoardForOfficialMatches(argList, jsonBox.getName());
  }

  /**
   * True only when the next play date is today or already past, and today falls on that date's
   * weekday (Sunday when no date is known), and the current hour is 9 through 14 inclusive. An
   * unparsable date gives false.
   */
  private boolean isDuringBoxen(JsonBox jsonBox) {
    String nextPlayDate = jsonBox.getNextPlayDate();
    String now          = JsonBox.sdf_yyyy_MM_dd.format(new Date());

    int boxenDayNr;
    if ( StringUtil.isNotEmpty(nextPlayDate) ) {
      // A play date still in the future means no session is running yet.
      if ( now.compareTo(nextPlayDate) < 0 ) {
        return false;
      }

      Date dateNextPlay = DateUtil.parseString2Date(nextPlayDate, JsonBox.sdf_yyyy_MM_dd.toPattern());
      if ( dateNextPlay == null ) {
        return false;
      }

      Calendar  cal = Calendar.getInstance();
      cal.setTime(dateNextPlay);
      boxenDayNr = cal.get(Calendar.DAY_OF_WEEK);
    } else {
      boxenDayNr = Calendar.SUNDAY;
    }

    Calendar calNow   = new GregorianCalendar();
    int dayOfWeek     = calNow.get(Calendar.DAY_OF_WEEK);
    if ( dayOfWeek == boxenDayNr ) {
      int hourOfDay = calNow.get(Calendar.HOUR_OF_DAY);
      if ( hourOfDay >= 9 && hourOfDay <= 14 ) {
        return true;
      }
    }

    return false;
  }

  /** To switch between multiple accounts configured in the device */
  private boolean toggleAccount() {
    // Cycles to the account after the current one, wrapping around; a current name not in the list
    // (indexOf -1) selects the first. E.g. with three accounts and the current one at index 2,
    // index 0 is chosen. With fewer than two accounts nothing changes and false is returned, so
    // the logo long press shows app info instead.
    List<String> listOfAccountNames = DYPreferences.getPossibleAccounts(this);
    int nr = ListUtil.size(listOfAccountNames);
    if ( nr > 1 ) {
      int iIdx  = (listOfAccountNames.indexOf(configuredAccountName) + 1) % listOfAccountNames.size();
      configuredAccountName = listOfAccountNames.get(iIdx);
      DYPreferences.setActiveAccount(configuredAccountName, this);

      // A refresh reloads the data for the newly active account.
      handleMenuItem(R.id.refresh, null);
      showToast( String.format("Switched to account %s", configuredAccountName) );
      return true;
    }
    return false;
  }

  /**
   * Always toasts the package version and SDK level. Only when bClearedCache is true does it add a
   * second toast with the last cache update time (time 0 if never saved), the network state and
   * the JSON modification time or N.A.
   */
  private void showAppInfo(boolean bClearedCache) {
    String sMsg = "";
    PackageManager pacMgr = getPackageManager();
    try
    {
      PackageInfo packageInfo = pacMgr.getPackageInfo(getPackageName(), 0);
      sMsg = "Version = " + packageInfo.versionCode + " (" + packageInfo.versionName + ") sdk version:" + Build.VERSION.SDK_INT;
      showToast(sMsg);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if ( bClearedCache == false ) { return; }

    Resources       res = this.getResources();

    SharedPreferences prefs = getSharedPreferences(DYPreferences.preferences_file, Context.MODE_PRIVATE);
    long              cacheLastUpdated = prefs.getLong(DYPreferences.cache_last_update_time, 0);
    DateFormat df = android.text.format.DateFormat.getDateFormat(this);
    DateFormat dt = android.text.format.DateFormat.getTimeFormat(this);
    JsonBox      jsonBox    = JsonBox.getInstance();

    Date        dLastCache = new Date(cacheLastUpdated);
    String      sLastCache = df.format(dLastCache) + " " + dt.format(dLastCache);

    String      sMTime  = "N.A.";
    if ( jsonBox != null ) {
      Date      dMTime    = jsonBox.getMTime();
      if ( dMTime != null ) {
        sMTime = df.format(dMTime) + " " + dt.format(dMTime);
      }
    }

    String          sNetwAvail = ContentUtil.isNetworkAvailable(this) ? "OK" : "NOK";
    sMsg = String.format(res.getString(R.string.status_summary), sLastCache, sNetwAvail) + " " + Build.VERSION.SDK_INT + " " + sMTime;
    showToast(sMsg);
  }

  //--------------
  // Menu related
  //--------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates the static menu only on the first call and keeps it, so receive() can call this
    // again with m_menu to add JSON entries later. JSON entries go into the overflow submenu when
    // there is one, and the refresh and exit items are then removed from that same menu, as is the
    // scoreboard handling below.
    if ( m_menu == null ) {
      MenuInflater         inflater       = getMenuInflater();
      inflater.inflate(R.menu.mainmenu, menu);
      m_menu = menu;
    }
    if ( configuredAccountName == null ) {
      menu.removeItem(R.id.login_to_boxen_site);
    }
    JsonBox jsonBox = JsonBox.getInstance();
    if ( jsonBox != null ) {
      JSONArray  menuArr    = jsonBox.getMenu();
      JSONObject iconsJson  = jsonBox.getIcons();
      if ( JsonUtil.isNotEmpty(menuArr) && ( bMenuFromJsonDone == false ) ) {
        MenuItem smMenuItem       = menu.findItem(R.id.sb_overflow_submenu);
        if ( smMenuItem != null ) {
          menu = smMenuItem.getSubMenu();
        }

        buildURLsSubMenu(menu, menuArr, iconsJson,1, null);

        menu.removeItem(R.id.refresh);
        menu.removeItem(R.id.do_exit);
      }
    }
    ViewUtil.setPackageIconOrHide(this, menu, R.id.scoreboard, "com.garrilia.scoreboard");

    return true;
  }

  /**
   * Build menu based on what is configured in json file.
   * Each entry maps a caption to either a url or an array of entries (submenu).
   */
  private void buildURLsSubMenu(Menu menu, JSONArray menuArr, JSONObject icons, int level, BitmapDrawable parentIcon) {
    // Each array element is an object whose first key is the caption and whose value is either a
    // URL string or a nested array that becomes a submenu, handled recursively. Keys starting with
    // R.string. are looked up as string resources, falling back to the capitalized key. Item ids
    // are the absolute hash of the key, and an existing item with that id is removed first so
    // rebuilding doesn't duplicate it. Any exception ends the loop, keeping the items added so
    // far.
    try {
      Placeholder     pl        = Placeholder.getInstance("Main");
      JsonBox         jsonBox  = JsonBox.getInstance();

      for(int i=0; i<menuArr.length(); i++) {
        BitmapDrawable d;

        JSONObject menuEntry   = menuArr.getJSONObject(i);
        String key = menuEntry.names().getString(0);
        String caption = key;
        if ( key.startsWith("R.string.") ) {
          String sStrResource = key.replace("R.string.", "");
          int res = getResources().getIdentifier(sStrResource, "string", getPackageName());
          caption = (res != 0) ? getString(res) : StringUtil.capitalize(key);
        }

        // The caption maps to an icon spec, which may itself be a key into the same icons object
        // (one level of indirection), before it is decoded as Base64. Entries without their own
        // icon inherit the parent submenu's icon.
        if ( icons != null ) {
          String sIconSpec  = icons.optString(caption);
          if ( StringUtil.isNotEmpty(sIconSpec) ) {
            if ( icons.has(sIconSpec)) {
              sIconSpec = icons.getString(sIconSpec);
            }
            Bitmap        iconBitmap  = ViewUtil.getBitMapFromBase64(sIconSpec);
            d = new BitmapDrawable(getResources(), iconBitmap);
          } else {
            d = parentIcon;
          }
        } else {
          d = parentIcon;
        }

        Object  value = menuEntry.get(key);
        int    idHash = Math.abs(key.hashCode());

        if ( value instanceof JSONArray ) {
          // sub sub menu
          menu.removeItem(idHash);

          SubMenu smm = menu.addSubMenu(0, idHash, 0, caption);
          if ( d != null ) {
            smm.setIcon(d);
          }
          // recursive
          level = -1;
          buildURLsSubMenu(smm, (JSONArray) value, icons, level, d);
        } else {
          String url    = menuEntry.getString(key);

          // URLs with placeholders are filled from the language, ladder name, the full token for
          // that name, the app version code and name, and any JSON field matching a placeholder
          // name; JSON values replace earlier ones of the same name.
          Set<String> placeHolderNames = pl.getPlaceholderNames(url);
          if ( ! ListUtil.isEmpty(placeHolderNames) ) {
            Map<String, Object> mValues = new HashMap<>();
                                mValues.put("language", RWValues.getDeviceLanguage(this));
            String              name    = jsonBox.getName();
            if ( StringUtil.isNotEmpty(name) ) {
              mValues.put("name", name);
            }
            String token = Authenticator.getFullToken(name);
            mValues.put("token", token);
            try {
              PackageManager    pacMgr      = getPackageManager();
              PackageInfo       packageInfo = pacMgr.getPackageInfo(getPackageName(), 0);
              mValues.put("versionCode",  packageInfo.versionCode);
              mValues.put("versionName", packageInfo.versionName);
            } catch (Exception e) {
              e.printStackTrace();
            }

            for(String pn: placeHolderNames) {
              Object v  = jsonBox.opt(pn);
              if ( v != null ) {
                mValues.put(pn, v);
              }
            }
            url = pl.translate(url, mValues);
          }
          menu.removeItem(idHash);

          MenuItem menuItem = menu.add   (0, idHash, 0, caption);
          if ( d != null ) {
            menuItem.setIcon(d);
          }
          // Copy captured by the click listener, since url is reassigned above.
          String sUrl = url;
          menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
              handleMenuItemClick(sUrl);
              return true;
            }
          });
        }
      } // for
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * R.id.<name> URLs are resolved to resource ids and routed through handleMenuItem. Other URLs
   * are made absolute, then shown in WebViewActivity when they contain webview=1, or else opened
   * by an external ACTION_VIEW intent. When no app handles the URI, a webcal: scheme is retried as
   * http:.
   */
  private void handleMenuItemClick(String sUrl) {
    String sBaseUrl = DYPreferences.getBaseUrl(this);
    if ( sUrl.startsWith("R.id.") ) {
      String resIdString = sUrl.replace("R.id.", "");
      int    resId       = getResources().getIdentifier(resIdString, "id", getPackageName());
      handleMenuItem(resId, null);
      return;
    }
    sUrl = prefixWithBaseIfRequired(sBaseUrl, sUrl);
    if ( sUrl.contains("webview=1")) {
      showPage(sUrl);
    } else {
      Uri    uri     = Uri.parse(sUrl);
      Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        // if webcal try with http:
        Uri    uriAlternative     = Uri.parse(sUrl.replaceAll("^webcal:", "http:"));
        Intent intentAlternative  = new Intent(Intent.ACTION_VIEW, uriAlternative);
        try {
          startActivity(intentAlternative);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Handle click of menu items */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    return handleMenuItem(itemId, item);
  }
  /**
   * Shared by menu selection, logo clicks, onResume, account switching and JSON menu entries; item
   * is null on internal calls.
   */
  boolean handleMenuItem(int itemId, MenuItem item) {
    JsonBox jsonBox = JsonBox.getInstance();
    String sBaseUrl = DYPreferences.getBaseUrl(this);

    if ( itemId == R.id.scoreboard ) {
      showScoreBoard(true);
      return true;
    } else if (itemId == R.id.settings) {
      startActivity(new Intent(getBaseContext(), DYPreferences.class));
      return true;
    } else if (itemId == R.id.login_to_boxen_site) {
      return MenuHandler.login2boxenSite(this, jsonBox, sBaseUrl);
    } else if (itemId == R.id.do_exit) {
      // Ends the process directly instead of finishing the activity.
      System.exit(0);
      return false;
    } else if (itemId == R.id.refresh) {
      // Refresh rereads the account if none was known, resets the text boxes and clears JSON,
      // HTML, JS, CSS, PHP and properties files from the cache before fetching again.
      if ( configuredAccountName == null ) {
        // could have configured (or deleted) account in the mean time.
        configuredAccountName = DYPreferences.getConfiguredAccountName(this);
      }
      reinitTextViewBoxes();
      return clearCache(".*\\.(json|html|js|css|php|properties)");
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * With a network, matching cache files are backed up, a fetch is started and true is returned.
   * Without one, a confirmation dialog is shown and the same work runs only when the user
   * confirms; the method returns without waiting for that answer.
   */
  public boolean clearCache(String sRegExp) {
    bCleared = false;
    if ( ContentUtil.isNetworkAvailable(this) ) {
      deleteFilesInCache(sRegExp);
      bCleared = true;
      return true;
    }

    // Ask user if he is sure ...
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            //Yes button clicked
            deleteFilesInCache(sRegExp);
            bCleared = true;
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            //No button clicked
            break;
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(Main.mainActivity);
    builder.setMessage(R.string.clear_cache_confirm_message)
            .setPositiveButton(R.string.clear_cache_yes, dialogClickListener)
            .setNegativeButton(R.string.clear_cache_no, dialogClickListener)
            .show();
    return bCleared;
  }

  /**
   * Disables the matches and contact buttons until receive() sets them again, renames every cache
   * file matching the regex, searched recursively, with the .PREVIOUS suffix, keeps the list
   * renameFiles returns, then starts a new fetch.
   */
  private void deleteFilesInCache(String sRegExp) {
    View    matchesButton   = findViewById(R.id.button_matches);
            matchesButton.setEnabled(false);
    View    button          = findViewById(R.id.button_contact);
            button.setEnabled(false);

    File cacheDir = mainActivity.getCacheDir();
    List<File> lFiles = ContentUtil.getFilesRecursive(cacheDir, sRegExp, null, null);

    lRenamedCacheFiles = ContentUtil.renameFiles(lFiles, DOT_PREVIOUS, true);

    initJsonObject();
  }

  //----------------------------
  // Generic dialog management
  //----------------------------

  public static void dialogWithOkOnly(Context context, String message) {
    // Untitled, plain-info variant of the dialog below.
    dialogWithOkOnly(context, null, message, false);
  }

  /**
   * Shows an OK-only dialog; the title and its info or alert icon appear only for a non-empty
   * title. A message whose trimmed, lowercased form ends in html> is rendered in a WebView, and
   * anything else as plain text. Exceptions from show() are printed and not rethrown.
   */
  public static void dialogWithOkOnly(Context context, String title, String message, boolean isAlert) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_TRADITIONAL);
    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
    if ( StringUtil.isNotEmpty(title) ) {
      alertDialogBuilder.setTitle(title);
      alertDialogBuilder.setIcon( isAlert ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
    }
    if ( StringUtil.isNotEmpty(message) ) {
      String messageLC = message.trim().toLowerCase();
      if ( messageLC.endsWith("html>")) {
        WebView v = new WebView(context);
        v.loadData(message, "text/html", null);

        alertDialogBuilder.setView(v);
      } else {
        alertDialogBuilder.setMessage(message);
      }
    }

    try
    {
      alertDialogBuilder.show();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * A tap opens the scoreboard with the ladder feed forced. A long press switches to the next
   * account, or with fewer than two accounts shows version and cache status. The long press always
   * returns true, so the tap isn't fired as well.
   */
  private class LogoClickListener implements View.OnLongClickListener, View.OnClickListener {
    @Override public void onClick(View v) {
      handleMenuItem(R.id.scoreboard, null);
    }

    @Override
    public boolean onLongClick(View v) {
      boolean toggled = toggleAccount();
      if ( ! toggled ) {
        showAppInfo(true);
      }
      return true;
    }
  }

}
