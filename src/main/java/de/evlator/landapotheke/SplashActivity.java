/*
 * Shows the splash screen while a database update runs and then opens MainActivity. onCreate
 * starts the update when the network is up, otherwise shows an offline notice, and schedules a
 * tick every 100 ms after a 500 ms delay on one background thread. Each tick moves a progress
 * counter kept on the ApoSQLiteHelper singleton toward its target. Once the update is finished and
 * at least 4000 ms have passed, the tick triggers a sync, starts MainActivity and finishes.
 * onNetworkDown and alert share one dialog field, so at most one of their dialogs is open at a
 * time.
 */
package de.evlator.landapotheke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.landapotheke.sqlite.DataBaseHandler;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SplashActivity extends Activity
{
    /**
     * Set at the end of onCreate. The tick adds aSplashScreenShowTime to it to get the earliest
     * moment it may leave the splash.
     */
    private long aStartTime = 0;
    private final long aSplashScreenShowTime = 4000;
    ScheduledExecutorService scheduler;
    private Dialog aErrorDialog;

    private ProgressBar aProgressBarHorizontal;
    private View aProgressBarCircle;
    private TextView aSplashText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        aProgressBarHorizontal = (ProgressBar) findViewById(R.id.progress_bar);

        if (NetworkManager.isNetworkUp(this))
        {
            showProgress(true);
            getDataBaseHandler().startDataBaseUpdateLastChanges();
        }
        else onNetworkDown(true);

        // Runs on its own thread. finish and onDestroy shut it down so no tick outlives this
        // instance.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                if (ApoSQLiteHelper.GetInstance().aCurrentProgress < ApoSQLiteHelper.GetInstance().aProgressToReach)
                {
                    // Adds a random 1 to 5 per tick. From 97 it can reach 102; the check above
                    // then stops further steps, and the bar shows its maximum.
                    ApoSQLiteHelper.GetInstance().aCurrentProgress += new Random().nextInt(5) + 1;
                    aProgressBarHorizontal.setProgress(ApoSQLiteHelper.GetInstance().aCurrentProgress);
                }

                // If the update finishes at 1.5 s, this still waits until 4 s after onCreate.
                if (ApoSQLiteHelper.getDBUpdateFinished() && aStartTime + aSplashScreenShowTime < System.currentTimeMillis())
                {
                    // wait until the visible progress bar has reached its end
                    if (aProgressBarHorizontal.isShown() && aProgressBarHorizontal.getProgress() < 100)
                    {
                        return;
                    }
                    // Runs at most once, because finish shuts the scheduler down before another
                    // tick can run.
                    Log.i(this, "check for updates done");
                    AdapterFactory.getInstance(SplashActivity.this).getCureSectionsAdapter().triggerSync(SplashActivity.this, false);
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        }, 500, 100, TimeUnit.MILLISECONDS);
        aStartTime = System.currentTimeMillis();
    }

    public void onNetworkDown(boolean holdingOfflineMode)
    {
        // Shows nothing while a dialog is open, or once the application has recorded that the
        // network is down. It then sets that flag, so later calls stay silent even after the
        // dialog is dismissed. holdingOfflineMode chooses between the offline reading hint and the
        // plain connection notice.
        if (aErrorDialog == null && !((Application)getApplication()).getNetworkDownIsKnown())
        {
            if (holdingOfflineMode)
            {
                aErrorDialog = new AlertDialog.Builder(this).setTitle("Benachrichtigung").setMessage("Hinweis: Im Offline-Modus können Sie nur Artikel und Rezepte lesen, die Sie bereits einmal mit Netzverbindung angesehen haben.").setPositiveButton("OK", null).create();

            }
            else aErrorDialog = new AlertDialog.Builder(this).setTitle("Benachrichtigung").setMessage("Ihre Internetverbindung scheint deaktiviert zu sein.").setPositiveButton("OK", null).create();
            aErrorDialog.setOnDismissListener(new Dialog.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Clearing the field lets onNetworkDown or alert open a new dialog.
                    aErrorDialog = null;
                }
            });
            aErrorDialog.show();
            ((Application)getApplication()).setNetworkDownIsKnown(true);
        }
    }

    /**
     * Shows alert dialog.
     * @param pTitle   dialog title
     * @param pMessage dialog text
     */
    public void alert(String pTitle, String pMessage)
    {
        // prevent multiple or later opening failure dialogs
        if (aErrorDialog != null) return;

        // prepare and show exit dialog
        aErrorDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(pTitle)
                .setMessage(pMessage)
                .setNeutralButton("OK", null)
                .create();
        aErrorDialog.setOnDismissListener(new Dialog.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                aErrorDialog = null;
            }
        });
        aErrorDialog.show();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Stops the tick loop. A dialog still open is dismissed so it does not outlive the
        // activity.
        scheduler.shutdown();
        if (aErrorDialog != null) aErrorDialog.dismiss();
    }

    @Override
    protected void onDestroy()
    {
        // Destroyed without finish(), e.g. on rotation: no later tick may open MainActivity from
        // this instance.
        scheduler.shutdown();
        super.onDestroy();
    }

    public void showProgress(boolean pFlag)
    {
        // isShown also reflects whether the bar's ancestors are visible, so visibility is set only
        // when the shown state differs from the request.
        if (aProgressBarHorizontal.isShown() != pFlag)
        {
            if (pFlag) aProgressBarHorizontal.setVisibility(View.VISIBLE);
            else aProgressBarHorizontal.setVisibility(View.GONE);
        }
    }

    protected DataBaseHandler getDataBaseHandler()
    {
        // The handler belongs to the Application object, so its update work is not tied to this
        // activity.
        return ((Application)getApplication()).getDataBaseHandler();
    }

    public void setSplashText(String pText)
    {
        if (aSplashText != null) aSplashText.setText(pText);
    }
}
