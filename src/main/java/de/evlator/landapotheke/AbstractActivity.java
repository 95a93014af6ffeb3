/*
 * Base activity that ties each screen to shared app state. It registers itself as the context on
 * create, finds the progress bar and subscribes to cart updates between start and stop, and pulses
 * the factory's adapters whenever the cart store reports a change. Buy buttons turn the clicked
 * view's tag into a payment dialog with the matching detail adapter. One dialog field keeps alerts
 * from stacking, and each alert path also hides the progress bar.
 */
package de.evlator.landapotheke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.Page;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.ui.PaymentDialog;

import dalvodex.landapotheke.R;

public abstract class AbstractActivity extends Activity implements CartInfoStore.ICartInfoStoreCallback
{
	/**
	 * Looked up in onStart, so it stays null if the layout has no progressbar view; showProgress
	 * then does nothing.
	 */
	private View				progressBar;
	/**
	 * Last applied visibility, so showProgress only touches the view when the requested state
	 * differs.
	 */
	private boolean				progressVisible	= false;

	/**
	 * Dialog currently on screen; each dismiss listener clears it, so while one is open, any
	 * further alert or notice is dropped rather than stacked.
	 */
	private Dialog				aErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ContextProvider.setContext(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		progressBar = findViewById(R.id.progressbar);

		// Paired with the removal in onStop, so a stopped activity no longer receives
		// onCartInfoStoreUpdated.
		CartInfoStore.addUpdateListener(this);
	}

	@Override
	protected void onStop()
	{
		CartInfoStore.removeUpdateListener(this);

		super.onStop();
	}

	public abstract void showDetailView(EntityDetailType detailType, int detailId);

	/**
	 * Resolves purchase type, adapter and id from the view tag: a Tip gives TIP with its id, and a
	 * Page gives ARTICLE or RECIPE by its detail type with its item id. Any other tag, or a Page
	 * of another type, leaves the type null and returns without a dialog.
	 */
	public void onBuyArticleClicked(View view)
	{
		AdapterFactory aAdapterFactory = AdapterFactory.getInstance(this);
		CartInfoStore aCartInfoStore = aAdapterFactory.getCartInfoStore();

		BaseAdapter aDetailAdapter = null;
		int aDetailId = -1;
		EntityDetailType aPurchaseType = null;

		Object aItem = view.getTag();

		if (aItem instanceof Tip)
		{
			Tip aTip = (Tip) aItem;
			aPurchaseType = EntityDetailType.TIP;
			aDetailAdapter = aAdapterFactory.getTipAdapter();
			aDetailId = aTip.id;
		}
		else if (aItem instanceof Page)
		{
			Page aPage = (Page) aItem;

			if (aPage.aEntityDetailType == EntityDetailType.ARTICLE)
			{
				aPurchaseType = EntityDetailType.ARTICLE;
				aDetailAdapter = aAdapterFactory.getArticleDetailAdapter();
			}
			else if (aPage.aEntityDetailType == EntityDetailType.RECIPE)
			{
				aPurchaseType = EntityDetailType.RECIPE;
				aDetailAdapter = aAdapterFactory.getRecipesAdapter();
			}

			aDetailId = aPage.aItemId;
		}

		if ((aPurchaseType == null) || (aDetailAdapter == null))
			return;

		PaymentDialog.show(this, aCartInfoStore, aDetailAdapter, aPurchaseType, aDetailId);
	}

	private void pulseAdapters()
	{
		AdapterFactory aAdapterFactory = AdapterFactory.getInstance(this);

		aAdapterFactory.pulseAdapters();
	}

	public void onNetworkDown()
	{
		// Skips when a dialog is open or the app-wide flag says the outage was already reported,
		// so the notice appears once while that flag stays set.
		if ((aErrorDialog != null) || ((Application) getApplication()).getNetworkDownIsKnown())
			return;

		aErrorDialog = new AlertDialog.Builder(this) //
				.setTitle("Benachrichtigung") //
				.setMessage("Ihre Internetverbindung scheint deaktiviert zu sein.") //
				.setPositiveButton("OK", null).create();

		aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				aErrorDialog = null;
			}
		});
		
		// If showing throws, the error is only logged and the flag and progress updates below
		// still run.
		try
		{
			aErrorDialog.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		((Application) getApplication()).setNetworkDownIsKnown(true);
		showProgress(false);
	}

	/**
	 * Same notice as onNetworkDown, but it ignores the known-outage flag, so it shows even after
	 * an earlier report; it still sets the flag.
	 */
	public void onNetworkDownShare()
	{
		if (aErrorDialog != null)
			return;

		aErrorDialog = new AlertDialog.Builder(this) //
				.setTitle("Benachrichtigung") //
				.setMessage("Ihre Internetverbindung scheint deaktiviert zu sein.") //
				.setPositiveButton("OK", null).create();

		aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				aErrorDialog = null;
			}
		});

		try
		{
			aErrorDialog.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		((Application) getApplication()).setNetworkDownIsKnown(true);
		showProgress(false);
	}

	/**
	 * Shown only when no other dialog is open; otherwise the message is silently dropped.
	 */
	public void alert(String title, String message)
	{
		if (aErrorDialog != null)
			return;

		aErrorDialog = new AlertDialog.Builder(this) //
				.setIcon(android.R.drawable.ic_dialog_alert) //
				.setTitle(title) //
				.setMessage(message) //
				.setNeutralButton("OK", null).create();

		aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				aErrorDialog = null;
			}
		});

		try
		{
			aErrorDialog.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		showProgress(false);
	}

	public void showProgress(boolean visible)
	{
		if (progressBar == null)
			return;

		if (progressVisible != visible)
		{
			if (visible)
			{
				// Raises the bar above its sibling views so it is not hidden behind content.
				progressBar.bringToFront();
				progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				progressBar.setVisibility(View.GONE);
			}

			progressVisible = visible;
		}
	}

	@Override
	public void onPurchasesDone()
	{
	}

	@Override
	public void onPurchasesFailed()
	{
	}

	/**
	 * Any cart change pulses the adapters from the factory so their views can refresh.
	 */
	@Override
	public void onCartInfoStoreUpdated()
	{
		pulseAdapters();
	}
}
