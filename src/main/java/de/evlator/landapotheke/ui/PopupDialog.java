/*
 * A dialog without a title bar whose fixed layout holds a title view inside a body container. Each
 * `setContentView` variant first removes every body child except the title, then inflates or adds
 * the new content below it. In contrast, `addContentView` appends without removing anything. The
 * `show(long)` method can dismiss the dialog automatically after a delay.
 */
package de.evlator.landapotheke.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import dalvodex.landapotheke.R;

public class PopupDialog extends Dialog {

	/**
	 * ViewGroup to hold the title and the body of the dialog.
	 */
	private ViewGroup body;
	
	/**
	 * Title of the dialog.
	 */
	private android.widget.TextView title;
	
	public PopupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize();
	}

	public PopupDialog(Context context, int theme) {
		super(context, theme);
		initialize();
	}

	public PopupDialog(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * `requestWindowFeature` must come before any content is set. The superclass `setContentView`
	 * installs the frame layout, because the overridden versions only fill the body.
	 */
	private void initialize() {
		// ensure title is hidden
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.setContentView(R.layout.popup_dialog);
		
		body = (ViewGroup) findViewById(R.id.popupdialog_body);
		title = (android.widget.TextView) findViewById(R.id.popupdialog_title);
	}

	@Override
	public void setTitle(int titleId) {
		title.setText(titleId);
	}

	/**
	 * A null or empty title hides the title view instead of showing an empty line.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if(title != null && title.length() != 0) {
			this.title.setText(title);
		} else {
			this.title.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the body around the title so that new content replaces old content.
	 */
	private ViewGroup getRetainedBody() {
		// remove all children except the title
		int titleIndex = body.indexOfChild(title);
		int lastIndex = body.getChildCount();
		// Children after the title are removed first, so `titleIndex` stays valid for the second
		// removal. For example, with children [a, title, b, c], titleIndex is 1: b and c are
		// removed, then a.
		if (titleIndex + 1 < lastIndex) {
			body.removeViews(titleIndex + 1, lastIndex - titleIndex - 1);
		}
		if (titleIndex > 0) {
			body.removeViews(0, titleIndex);
		}
		
		return body;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(layoutResID, getRetainedBody());
	}

	@Override
	public void setContentView(View view) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		getRetainedBody().addView(view, p);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getRetainedBody().addView(view, params);
	}

	/**
	 * Unlike `setContentView`, this appends to the existing body content.
	 */
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		body.addView(view, params);
	}
	
	/**
	 * A `livespan` of 0 or less shows the dialog with no automatic dismissal. Otherwise
	 * `dismiss()` is posted on the body view after that many milliseconds.
	 */
	public void show(long livespan) {
		if(livespan > 0) {
			body.postDelayed(new Runnable() {
				@Override
				public void run() {
					PopupDialog.this.dismiss();
				}}, livespan);
		}
		show();
	}
}
