/*
 * Share form that binds its logo, input, image and link child views by id after inflation and
 * wires the submit button to send. configure has to run after inflation and before submit is
 * pressed, because it writes to those child views and stores the adapter and share data that send
 * reads. send combines the trimmed input with the link and asks the ShareAdapter for a
 * ShareContext. Only when one is returned does it hide the keyboard and share.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.evlator.landapotheke.ui.util.SoftInputUtil;
import de.evlator.share.ShareAdapter;
import de.evlator.share.ShareContext;
import de.evlator.share.ShareType;
import de.evlator.util.Helper;

import dalvodex.landapotheke.R;

public class ShareView extends FrameLayout {

  private ImageView                aViewLogo;
  private android.widget.EditText  aViewInput;
  private ScaleFitImageView        aViewImage;
  private android.widget.TextView  aViewLink;

  private ShareAdapter     aShareAdapter;
  private ShareType        aShareType;
  private String           aShareTitle;
  private String           aShareLink;
  private Bitmap           aShareImage;
  private String           aShareImageLink;

  public ShareView(Context context) {

    this(context, null);
  }

  public ShareView(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public ShareView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {

    super.onFinishInflate();

    aViewLogo = (ImageView) findViewById(R.id.shareview_logo);
    aViewInput = (android.widget.EditText) findViewById(R.id.shareview_input);
    aViewImage = (ScaleFitImageView) findViewById(R.id.shareview_image);
    aViewLink = (android.widget.TextView) findViewById(R.id.shareview_link);

    findViewById(R.id.shareview_submit).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        
        send();
        
      }
    });
  }

  /**
   * A null logo, link or image hides the matching view. The link is shown as text and kept for
   * send, while title and shareImageLink are only kept for send.
   */
  public void configure(ShareAdapter shareAdapter, ShareType shareType, Drawable logo, String title, String text, String hint, String shareLink, Bitmap shareImage, String shareImageLink) {

    aShareAdapter = shareAdapter;
    aShareType = shareType;

    aViewLogo.setImageDrawable(logo);
    aViewLogo.setVisibility(logo == null ? GONE : VISIBLE);

    aViewInput.setText(text);
    aViewInput.setHint(hint);

    aViewLink.setText(shareLink);
    aViewLink.setVisibility(shareLink == null ? GONE : VISIBLE);

    Drawable imageDrawable = null;
    if (shareImage != null) {
      // The image goes through setImageDrawable rather than setImageBitmap, so the image view
      // never marks this bitmap for recycling.
      imageDrawable = new BitmapDrawable(getResources(), shareImage);
    }
    aViewImage.setImageDrawable(imageDrawable);
    aViewImage.setVisibility(imageDrawable != null ? VISIBLE : GONE);

    aShareTitle = title;
    aShareLink = shareLink;
    aShareImageLink = shareImageLink;
    aShareImage = shareImage;
  }

  private void send() {

    final CharSequence text = aViewInput != null ? Helper.trim(aViewInput.getText()) : null;
    // Input that is empty after Helper.trim counts as no text.
    CharSequence shareText = text != null && text.length() != 0 ? text : null;

    if (aShareLink != null) {
      // With text, the result is the text, a blank line and then the link. Without text it is the
      // link alone.
      final StringBuilder shareLink = shareText != null ? new StringBuilder(shareText).append("\n\n") : new StringBuilder();
      shareLink.append(aShareLink);
      shareText = shareLink;
    }

    final ShareContext shareContext = aShareAdapter.createShareContext(getContext(), aShareType, aShareTitle, shareText != null ? shareText.toString() : null, 
      null, aShareImage, aShareImageLink, null, true);

    // When no context is created, nothing is shared and the keyboard stays open.
    if (shareContext != null) {

      SoftInputUtil.hideSoftKeyboard(aViewInput);

      aShareAdapter.share(getContext(), shareContext);
    }
  }
}
