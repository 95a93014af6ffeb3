/*
 * Singleton bridge between the app and a native SQLite library, which the static block loads when
 * the class is first used. It opens the database file, marks downloaded entities as known, and
 * runs a two-stage update from server JSON. startDataBaseUpdateLastChanges resets the static bit
 * masks and downloads the changes since the stored time. The native PerformUpdate result then says
 * which data parts are needed, and those parts are requested through the DataBaseHandler. Each
 * finished part ORs its bit into the finished mask, and once every bit is set the current time in
 * seconds is stored for the next run.
 */
package de.evlator.landapotheke.sqlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.Time;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApoSQLiteHelper
{
  final String DATABASE_NAME = "LandApotheke.sqlite";

  /**
   * Read when the singleton is constructed, so ContextProvider must already return a context with
   * this resource at that point.
   */
  final String UPDATE_BASE_URL        = de.evlator.landapotheke.ContextProvider.getApplicationContext().getString(dalvodex.landapotheke.R.string.url_update_base);
  /**
   * Followed by the stored last-update time in seconds, which is 0 when no complete update has
   * been saved yet.
   */
  final String UPDATE_LAST_CHANGES    = "getlatestchanges?since=";
  final String UPDATE_MAGAZINE_DATA   = "getmagazinedata";
  final String UPDATE_CATEGORY_DATA   = "getcategorydata";
  final String UPDATE_EXPERT_DATA     = "getexpertdata";
  final String UPDATE_ORDER_DATA      = "getorderdata";
  final String UPDATE_ARTICLE_DATA    = "getarticledata";
  final String UPDATE_RECIPE_DATA     = "getrecipedata";
  final String UPDATE_TOPIC_DATA      = "gettopicdata";
  final String UPDATE_STARTPAGE_DATA  = "getstartpagedata";
  final String UPDATE_TIPGROUP_DATA   = "gettipgroupdata";


    final String DB_PREFERENCES         = "database";
    final String PREF_LAST_CHANGES      = "lastchanges";

    //Bitwerte fuer den Update-Status
    private static final int UPDATE_CATEGORY_DONE  =1;
    /**
     * Each part uses its own bit, so adding the values below gives the same result as OR-ing them.
     */
    private static final int UPDATE_ARTICLE_DONE  = 2;
    private static final int UPDATE_MAGAZINE_DONE  = 4;

    private static final int UPDATE_EXPERT_DONE  = 8;
    private static final int UPDATE_ORDER_DONE  = 16;
    private static final int UPDATE_RECIPE_DONE  = 32;

    private static final int UPDATE_TOPIC_DONE  = 64;
    private static final int UPDATE_STARTPAGE_DONE   = 128;
    private static final int UPDATE_TIPGROUP_DONE = 256;

    /**
     * UPDATE_COMPLETE adds up to 511 + 16384 = 16895. UPDATE_ERROR (32768) is outside that mask,
     * so a native error code can never be mistaken for a set of needed parts.
     */
    private static final int UPDATE_LAST_CHANGES_DONE =16384;
    private static final int UPDATE_ERROR  = 32768;
    private static final int UPDATE_COMPLETE = UPDATE_CATEGORY_DONE+UPDATE_ARTICLE_DONE+
            UPDATE_MAGAZINE_DONE+UPDATE_EXPERT_DONE+UPDATE_ORDER_DONE+UPDATE_RECIPE_DONE+
            UPDATE_TOPIC_DONE+UPDATE_STARTPAGE_DONE+UPDATE_TIPGROUP_DONE+UPDATE_LAST_CHANGES_DONE;

    /**
     * These masks are static and hold the state of the one update round in progress. The bits are
     * set by the AsyncTask callbacks and cleared only by resetUpdateStatus.
     */
    private static int aDataBaseUpdatesStarted = 0;
    private static int aDataBaseUpdatesFinished = 0;
    private static int aDataBaseUpdatesNeeded = 0;
    private static int aDataBaseUpdatesAborted = 0;
    public int aCurrentProgress = 0;
    public int aProgressToReach = 0;
    /**
     * Nine data parts at 11 each make 99, and the last-changes step adds 1, for a total of 100.
     */
    private int aProgressStep = 11;

    public static final String DB_OPEN_OK = "Open DataBase OK";
    private static ApoSQLiteHelper m_pInstance = null;

    /**
     * Der Application Context
     */
    private Context aContext;
    private AlertDialog aErrorDialog;

    /**
     * These methods are implemented in the native library loaded by the static block at the end of
     * the class.
     */
    private native void closeDB();
    private native String startDB(String aDBPath, String aDataBaseName, boolean aDoDBSetup);
    private native int InsertIntoTableKnown(String name, int id);
    private native String GetData(String aTableValue);
    private native int PerformUpdate(String aUpdateBuffer);

    public String GetDataDB(String aTableGet)
    {
      return GetData(aTableGet);
    }

    /**
     * Lazy singleton: only the first context passed in is kept, and later arguments are ignored.
     */
    public static synchronized ApoSQLiteHelper GetInstance(Context aContext) {
        if(m_pInstance == null) {
            m_pInstance = new ApoSQLiteHelper(aContext);
        }
        return m_pInstance;
    }

    /**
     * Returns null until GetInstance(Context) has been called once.
     */
    public static ApoSQLiteHelper GetInstance() {
        return m_pInstance;
    }


    public String openDataBase(){
        Log.d(this,"try to open DB");

        // The setup flag is true while the preferences have no last-changes entry. That entry is
        // written only after a complete update.
        return startDB(aContext.getFilesDir().getPath()+"/databases",DATABASE_NAME,
                !aContext.getSharedPreferences(DB_PREFERENCES, Context.MODE_PRIVATE)
                .contains(PREF_LAST_CHANGES)); //do Version 0 Update bei Erststart (kein Timeeinagetragen wenn aktuelles Update vorliegt!)


    }
    public void closeDataBase(){
        Log.d(this,"closeDB");
        closeDB();
    }


    /**
     * Looks for known URL patterns in order, and only the first match is used. The id is parsed
     * from the end of the URL after "id=", or after "categoryId=", which is 11 characters long.
     * Any text after the digits makes parseInt throw NumberFormatException. For example,
     * ".../getarticle.json?id=42" gives type article and id 42. Only article, expert, tipgroup,
     * recipe and order also set "isKnown" on the JSON.
     */
    public void setStatusKnown(String aUrl, JSONObject aEntityData )throws JSONException
    {
      String aType;
      int    aId;
      boolean aSetData =false;
      int aErrorNr = -1;

      if (aUrl == null || aUrl.isEmpty() )
        return;
      //Pruefen ob die URL gesetzt werden soll oder nicht

      if( aUrl.contains("categoryId="))
      {
        aType = "category";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("categoryId=")+11));
        // The native call returns 0 on success and an SQLite error code above 0 on failure.
        aErrorNr = InsertIntoTableKnown(aType, aId);
      }
      else if( aUrl.contains("getarticle.json?id="))
      {
        aType = "article";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
        aSetData = true;
      }
      else if( aUrl.contains("getexpert.json?id="))
      {
        aType = "expert";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
        aSetData = true;
      }
      else if( aUrl.contains("gettopiccontents?id="))
      {
        aType = "topic";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
        aSetData = false;
      }
      else if( aUrl.contains("getmagazinecontents?id="))
      {
        aType = "magazine";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
        aSetData = false;
      }
      else if( aUrl.contains("gettipgroup?id="))
      {
        aType = "tipgroup";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
        aSetData = true;
      }
      else if( aUrl.contains("getrecipe?id="))
        {
          aType = "recipe";
          aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
          aErrorNr = InsertIntoTableKnown(aType, aId);
          aSetData = true;
        }
      else if( aUrl.contains("getorder.json?id="))
        {
          aType = "order";
          aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
          aErrorNr = InsertIntoTableKnown(aType, aId);
          aSetData = true;
        }
      else if( aUrl.contains("getTip?id="))
      {
        aType = "tip";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
      }
      else if( aUrl.contains("video?id="))
      {
        aType = "video";
        aId = Integer.parseInt(aUrl.substring(aUrl.indexOf("id=")+3));
        aErrorNr = InsertIntoTableKnown(aType, aId);
      }

      if(    (aSetData == true)
          && (aEntityData != null))
      {
        try {
          aEntityData.put("isKnown", true);
        } catch (JSONException e) {
          Log.w("ApoSQLiteHelper","failed at put 'isKnown' into Json object");
        }

      }

      if (aErrorNr > 0)
        Log.w("ApoSQLiteHelper", "insertIntoTableKnown failed with sqlite3ErrorCode: " + Integer.toString(aErrorNr));
      else if(aErrorNr == -1)
        Log.w("ApoSQLiteHelper", "Call insertIntoTableKnown(...) with unknown entity type.");


    }
    private void PerformUpdateDB(String aUpdateBuffer, Integer aUpdateKey )
    {
      try {
        // The native update runs in the background, and its result is handled in
        // DataBaseUpdateTask.onPostExecute.
        new DataBaseUpdateTask(aUpdateKey).execute(new String[]{aUpdateBuffer});
      }
      catch(Exception e)
      {
        Log.d("ApoSQLiteHelper",e.getMessage());
      }
    }

    private void updateDataBase(final Context aContext, String aUrl, final int aUpdateKey  )
    {
      Time today = new Time();
      today.setToNow();
      Log.i("ApoSQLiteHelper", "UpdateStart with id: " + aUpdateKey + " at: "+ today.toString());

      // The started bit is set before the download so that getDBUpdateFinished waits for it. A
      // network failure sets the aborted bit instead, so the round can still end. If the same URL
      // is already queued, NetworkManager returns without calling back, and the bit then stays
      // only started.
      aDataBaseUpdatesStarted |= aUpdateKey;

      NetworkManager.downloadJson(aContext,aUrl, new NetworkCallback<String>() {
        @Override
        public void onNetworkDown(Context aContext) {
          aDataBaseUpdatesAborted |= aUpdateKey;
        }

        @Override
        public void onResult(String aBuffer, boolean aIsResident) {
          PerformUpdateDB(aBuffer, aUpdateKey);
        }
      });

    }

    /**
     * Clears all masks and progress so that a new round does not inherit bits from the last one.
     */
    private void resetUpdateStatus()
    {
      aDataBaseUpdatesAborted  = 0;
      aDataBaseUpdatesFinished = 0;
      aDataBaseUpdatesNeeded    = 0;
      aDataBaseUpdatesStarted = 0;
      aCurrentProgress = 0;
      aProgressToReach = 0;
    }

    /**
     * Counts the data parts still needed and sets the progress baseline to 11 times the parts
     * already done. For example, 3 needed parts give 66. The last-changes step then adds 1 to make
     * 67, and the three downloads raise it to 100.
     */
    private void setUpdateProgress()
    {
      int aUpdateNeeds = 0;

      if ((aDataBaseUpdatesNeeded & UPDATE_CATEGORY_DONE) ==UPDATE_CATEGORY_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_EXPERT_DONE) ==UPDATE_EXPERT_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_MAGAZINE_DONE) ==UPDATE_MAGAZINE_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_ORDER_DONE) ==UPDATE_ORDER_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_RECIPE_DONE) ==UPDATE_RECIPE_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_STARTPAGE_DONE) ==UPDATE_STARTPAGE_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_TIPGROUP_DONE) ==UPDATE_TIPGROUP_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_TOPIC_DONE) ==UPDATE_TOPIC_DONE)
        aUpdateNeeds++;
      if ((aDataBaseUpdatesNeeded & UPDATE_ARTICLE_DONE) ==UPDATE_ARTICLE_DONE)
        aUpdateNeeds++;


      if (aUpdateNeeds == 0)
        aProgressToReach = 100;
      else
        aProgressToReach = aProgressStep * (9 - aUpdateNeeds);


    }

    /**
     * Entry point of an update round. Its result decides which data downloads follow.
     */
    public void startDataBaseUpdateLastChanges()
    {
        //Alle Updates zuruecksetzen
      resetUpdateStatus();
        //Die aktuelle Zeit
      Time today = new Time();
      today.setToNow();
      Log.v("ApoSQLiteHelper", "Update Last changes with id: " + UPDATE_LAST_CHANGES_DONE + " Starts at: " + today.toString());

        //Die letzte Updatezeit auslesen
      long aLastChanges =  aContext.getSharedPreferences(DB_PREFERENCES, Context.MODE_PRIVATE).getLong(PREF_LAST_CHANGES, 0);


      String aUrl = UPDATE_BASE_URL + UPDATE_LAST_CHANGES+aLastChanges;

        //Starte das Update
      updateDataBase( aContext, aUrl,UPDATE_LAST_CHANGES_DONE  );
    }

    /**
     * Downloads each part whose bit is set in the needed mask. NetworkManager sends every JSON
     * task through the same single-thread pool, so these downloads run one after another.
     */
    public void startDataBaseUpdateData()
    {
        //Die rueckgabe von PerformUpdate wird spaeter (bei Erfolgreichem Update) erst wieder auf
        //0 gesetzt. Aktuell wird als Rueckge die noetigen Updates geliefert

      if ((aDataBaseUpdatesNeeded & UPDATE_CATEGORY_DONE) ==UPDATE_CATEGORY_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_CATEGORY_DATA, UPDATE_CATEGORY_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_EXPERT_DONE) ==UPDATE_EXPERT_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_EXPERT_DATA, UPDATE_EXPERT_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_MAGAZINE_DONE) ==UPDATE_MAGAZINE_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_MAGAZINE_DATA, UPDATE_MAGAZINE_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_ORDER_DONE) ==UPDATE_ORDER_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_ORDER_DATA, UPDATE_ORDER_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_RECIPE_DONE) ==UPDATE_RECIPE_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_RECIPE_DATA, UPDATE_RECIPE_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_STARTPAGE_DONE) ==UPDATE_STARTPAGE_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_STARTPAGE_DATA, UPDATE_STARTPAGE_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_TIPGROUP_DONE) ==UPDATE_TIPGROUP_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_TIPGROUP_DATA, UPDATE_TIPGROUP_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_TOPIC_DONE) ==UPDATE_TOPIC_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_TOPIC_DATA, UPDATE_TOPIC_DONE  );

      if ((aDataBaseUpdatesNeeded & UPDATE_ARTICLE_DONE) ==UPDATE_ARTICLE_DONE)
        updateDataBase( aContext, UPDATE_BASE_URL + UPDATE_ARTICLE_DATA, UPDATE_ARTICLE_DONE  );



    }

    /**
     * Runs on the main thread after a successful native update, either for last-changes or for one
     * data part.
     */
    private void changeUpdateStatus( int aUpdateKey)
    {
        Time today = new Time();
        today.setToNow();
        Log.i("ApoSQLiteHelper", "Update with id: " + aUpdateKey + " Ends at: " + today.toString());

        // Last-changes counts for 1 progress point and each data part for aProgressStep.
        if (aUpdateKey == UPDATE_LAST_CHANGES_DONE)
          aProgressToReach ++;
        else
          aProgressToReach +=aProgressStep;

      Log.v("ApoSQLiteHelper", "ProgressToReach: " + aProgressToReach);

        aDataBaseUpdatesFinished |= aUpdateKey;

        // The time is saved only when every part of the round finished. An aborted part leaves the
        // old time, so the next round asks for the same changes again.
        if( aDataBaseUpdatesFinished == UPDATE_COMPLETE )
        {
            //Update abgeschlossen, speichere die aktuelle Zeit in Sekunden in die Preferences fuer zukuenftige Updates
            aContext
                    .getSharedPreferences(DB_PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(PREF_LAST_CHANGES, System.currentTimeMillis()/1000)
                    .commit();

        }

      if (getDBUpdateFinished() == true)
      {
        Log.v("ApoSQLiteHelper", "UpdateFinished: " + today.toString());
        Log.v("ApoSQLiteHelper", "Updates Finished: " + aDataBaseUpdatesFinished );
        Log.v("ApoSQLiteHelper", "Updates Aborted: " + aDataBaseUpdatesAborted );
        Log.v("ApoSQLiteHelper", "Updates Started: " + aDataBaseUpdatesStarted);
        Log.v("ApoSQLiteHelper", "Updates Needed: " + aDataBaseUpdatesNeeded);
      }
    }

    /**
     * True only when the finished mask contains every bit of UPDATE_COMPLETE.
     */
    public static boolean getDBIsUpToDate()
    {
        if( aDataBaseUpdatesFinished== UPDATE_COMPLETE )
          return true;
        else
          return false;
    }

    /**
     * True once every started bit is either finished or aborted. It is also true while no update
     * has started, because all three masks are then 0.
     */
    public static boolean getDBUpdateFinished()
    {
      if ( (aDataBaseUpdatesFinished|aDataBaseUpdatesAborted) == aDataBaseUpdatesStarted )
        return true;
      else
        return false;
    }



    /**
     * doInBackground calls the native PerformUpdate off the main thread. onPostExecute updates the
     * static masks on the main thread.
     */
    private class DataBaseUpdateTask extends AsyncTask<String, Void, Integer> {
        private int aDataId = 0;

        public DataBaseUpdateTask(int aDataId) {
            this.aDataId = aDataId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... aDataBaseUpdate) {
            return PerformUpdate(aDataBaseUpdate[0]);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Integer aResult) {
            // The Integer result is unboxed for this comparison. An error marks the part as
            // aborted, so it never counts as finished.
            if ( aResult == UPDATE_ERROR)
            {
                Log.v("ApoSQLiteHelper", "UpdateERROR" );
                aDataBaseUpdatesAborted |= aDataId;
            }
            else
            {
                //Wenn die Iteration wert returned (erstes PerformUpdate nach UpdateTask start)
                //wird geprueft welche Updates tatsaechlich vorliegen
                if( aDataId == UPDATE_LAST_CHANGES_DONE)
                {
                  // For last-changes, the native result is the mask of parts still needed.
                  aDataBaseUpdatesNeeded = aResult.intValue();

                  // Parts that are not needed are marked finished and started at once. For
                  // example, a result of 6 (article and magazine) gives 16895 & ~6 = 16889, which
                  // leaves only bits 2 and 4 to come from downloads.
                  aDataBaseUpdatesFinished = ((~aResult.intValue()) & UPDATE_COMPLETE);
                  aDataBaseUpdatesStarted  |= ((~aResult.intValue()) & UPDATE_COMPLETE);
                  setUpdateProgress();

                  // Data downloads start only after the needed mask has been set, because
                  // startDataBaseUpdateData reads it.
                  getDataBaseHandler().startDataBaseUpdateData();
                }

                changeUpdateStatus(aDataId);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    protected DataBaseHandler getDataBaseHandler() {
      // Requires the stored context to be the Application instance itself, otherwise this cast
      // throws ClassCastException.
      return  ((Application) aContext).getDataBaseHandler();
    }




    /**
     * Private so that instances are created only through GetInstance(Context).
     */
    private ApoSQLiteHelper(Context aContext){
        this.aContext = aContext;
    }

   	/**
   	 * The dialog is built on the given activity, since the application context kept here has no
   	 * window to show it in.
   	 */
   	public void alert(Context pActivity, String title, String aError)
   	{
   		//allow Only One Alert
        if (aErrorDialog != null )
        	return;
        
 		// Only one dialog exists at a time, and calls made while it is showing are dropped.
 		aErrorDialog = new AlertDialog.Builder(pActivity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(title)
        .setMessage(aError)
        .setNeutralButton("OK", null)
        .create();
 		
 		// Clearing the field on dismiss lets the next alert show.
 		aErrorDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				aErrorDialog = null;
			}
 		});
 		aErrorDialog.show();

   	}






  static {
    // Loads the native code before any native method can be called. If the library cannot be
    // loaded, the class itself fails to initialize.
    System.loadLibrary("sqlitedb");
  }

}
