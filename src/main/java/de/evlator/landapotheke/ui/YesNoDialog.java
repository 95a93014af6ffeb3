/*
 * Base dialog showing a message with yes and no buttons, whose subclasses override onYesPressed
 * and onNoPressed. setMessage may be called before or after onCreate: it stores text or a resource
 * id, and onCreate applies whichever was stored once the layout exists. Either button runs its
 * hook and then dismisses the dialog, and cancelling counts as no.
 */
package de.evlator.landapotheke.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dalvodex.landapotheke.R;

public abstract class YesNoDialog extends Dialog implements View.OnClickListener {

	//
	// Attributes
	private TextView 		aTextView;
	/**
	 * Only one of aText and aTextResId is set at a time, because each setMessage clears the other;
	 * onCreate prefers aText, and a resource id of 0 means no message.
	 */
	private int				aTextResId;
	private CharSequence	aText;

	
	//
	// Constructors
	public YesNoDialog(Context context){
		// Uses the app's dialog theme when none is given.
		this(context, R.style.Theme_Dialog);
	};

	public YesNoDialog(Context context, int theme) {
		super(context, theme);
	};

	
	//
	// Overridden methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.popup_yesno);
		
		aTextView = (TextView)findViewById(R.id.popupdialog_message);
		if(aText != null){
			aTextView.setText(aText);
		}else if(aTextResId != 0){
			aTextView.setText(aTextResId);
		};
		
		findViewById(R.id.popupdialog_button_yes).setOnClickListener(this);
		findViewById(R.id.popupdialog_button_no).setOnClickListener(this);
		
		// Cancelling runs the no hook; dismiss after a button press does not call this listener,
		// so a hook never runs twice for one press.
		setOnCancelListener(new OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				onNoPressed();
			};
		});
	};
	
	
	//
	// public interface
	public void setMessage(CharSequence text){
		aText = text;
		aTextResId = 0;
		// Before onCreate the view is still null, so the text is only stored for later.
		if(aTextView != null){
			aTextView.setText(text);
		};
	}
	
	public void setMessage(int resId){
		aText = null;
		aTextResId = resId;
		if(aTextView != null){
			aTextView.setText(resId);
		};
	}
	
	
	//
	// OnClickListener implementation
	@Override
	public final void onClick(View pView){
		// Clicks from any other view leave the dialog open; for the two buttons the hook runs
		// before dismiss.
		boolean lDismiss = true;
		
		if(pView.getId() == R.id.popupdialog_button_yes){
			onYesPressed();
		}else if(pView.getId() == R.id.popupdialog_button_no){
			onNoPressed();
		}else{
			lDismiss = false;
		};
		
		if(lDismiss) dismiss();
	};

	
	//
	// hooks for subclasses
	public void onYesPressed(){};
	public void onNoPressed(){};
};
