package de.evlator.landapotheke.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Browser;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.FileCache;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.model.PagesAdapter;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.ui.util.MetricUtil;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class WebView extends android.webkit.WebView{
	
	/**
	 * Lets an owner react to a finished page after the built-in handling has already hidden the
	 * progress indicator.
	 */
	public interface SecondaryEventListener{
		void onPageFinished(WebView pParent, String pUrl);
	}

	
	//
	// Attributes
	private SecondaryEventListener aSecondaryEventListener;
	
	/**
	 * Vertical overscroll cap in pixels, converted once at construction from the same dp constant
	 * that ListView uses.
	 */
	private int	aMaxOverscroll;
	
	//
	// Constructors
	public WebView(Context pContext){
		// Both shorter constructors delegate to the three-argument one, so the settings below are
		// applied on every construction path.
		this(pContext, null);
	};

	public WebView(Context pContext, AttributeSet pAttributes){
		this(pContext, pAttributes, android.R.attr.webViewStyle);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public WebView(Context pContext, AttributeSet pAttributes, int pDefStyle){
		super(pContext, pAttributes, pDefStyle);
		
		aMaxOverscroll = MetricUtil.dpToPx(ListView.MAX_OVERSCROLL_DP, pContext);
		
		setBackgroundColor(0xFFF8F5F2);
		getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes each load bypass the web view's HTTP cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		setWebViewClient(new CustomWebViewClient());
		setWebChromeClient(new SpecialWebChromeClient());
		getSettings().setUseWideViewPort(true);
	};


	//
	// Getter
	public SecondaryEventListener getSecondaryEventListener(){
		return aSecondaryEventListener;
	};
	
	
	//
	// Setter
	public void setSecondaryEventListener(SecondaryEventListener pSecondaryEventListener){
		this.aSecondaryEventListener = pSecondaryEventListener;
	};
		
	/**
	 * Only the vertical limit is replaced; the horizontal maxOverScrollX passed in by the
	 * framework is kept.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
	    // Limit the vertical overscroll to the fixed maximum
	    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, aMaxOverscroll, isTouchEvent);
	}
	
	//
	//
	public static void clearCache(Context pContext, boolean pIncludeDiskFiles){
		// clearCache acts on the application-wide web view cache, so a temporary instance is
		// enough; it is destroyed right after to release its resources.
		android.webkit.WebView lWebView = new android.webkit.WebView(pContext);
		lWebView.clearCache(pIncludeDiskFiles);
		
		lWebView.destroy();
	}
	
	//
	// Overridden methods
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reports the new dimensions to the page script after the view has been resized.
		fireJavaScriptOnSizeChanged();
	}
	
	/**
	 * Builds a javascript: URL calling pitWeb.onSizeChanged(width, height, landscape, scale),
	 * where landscape is 1 in landscape orientation and 0 otherwise; a 1080x1920 portrait view at
	 * scale 3.0 produces pitWeb.onSizeChanged(1080,1920,0,3.0). The typeof guard turns the call
	 * into a no-op on pages without pitWeb. The logged string and the loaded URL are built
	 * separately, so both must be edited together.
	 */
	private void fireJavaScriptOnSizeChanged(){
		Log.d(this, "javascript fired with "
				+ "\njavascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
				+ this.getWidth() + "," + this.getHeight() + ","
				+ (
						(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						? 1
						: 0
				) + "," + this.getScale() + ");}})();");
		
		this.loadUrl("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged("
						+ this.getWidth() + "," + this.getHeight() + ","
						+ (
								(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
								? 1
								: 0
						) + "," + this.getScale() + ");}})();"
		);
	}
	
	
	//
	// public methods
	public void loadLocalUrl(String pUrl){
		// Passes a fresh callback that remembers the URL, so the callback can load that URL
		// directly when no extracted content arrives.
		FileCache.loadWebContent(getContext(), this, pUrl, new WebNetworkCallback(pUrl));
	};
	
	public void onErrorLoadPage(){
		
		// about:blank first replaces the failed page, then the bundled no_website.html asset is
		// shown; afterwards the activity hides its progress indicator and is notified of the
		// error.
		loadUrl("about:blank");
		loadUrl(getContext().getString(R.string.path_to_html_assets, "no_website.html"));
		((MainActivity)getContext()).showProgress(false);
		((MainActivity)getContext()).onReceivedError();
	};
	
	public void showWebContent(File extractedFolder){
		StringBuffer lBuffer = new StringBuffer("");
		
		try {
			File lFile = new File(extractedFolder.getAbsolutePath()+File.separator+"index.html");
			BufferedReader lReader;
			
			lReader = new BufferedReader(new InputStreamReader(new FileInputStream(lFile)));
		
			String lLine = lReader.readLine();
			while(lLine != null){
				lBuffer.append(lLine);
				lLine = lReader.readLine();
			};
			
			lReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		};
	
		String lContent = lBuffer.toString();
		this.loadDataWithBaseURL(
				"file://"+extractedFolder.getAbsolutePath()+File.separator, 
				lContent, 
				"text/html", 
				"UTF-8", 
				null);
	}
	
	//
	// Internal class
	private static final class CustomWebViewClient extends WebViewClient{
		
		//
		// constants
	    private static final String PAYMENT_URL = "pit://showPaymentDialog/";
	
		
		//
		// WebViewClient implementation
		@Override
		public void onPageFinished(android.webkit.WebView pView, String pUrl) {
			((MainActivity)pView.getContext()).showProgress(false);
			
			// The privacy page receives the negation of the stored tracking flag, so with tracking
			// enabled it gets setTrackingStatus(false).
			if(pUrl != null){
				if(pUrl.endsWith("/html/privacy.html")){
					pView.loadUrl("javascript:setTrackingStatus(" + !Application.isTrackingEnabled(pView.getContext()) + ");");
				};
			};
			// The secondary listener only runs when the view is this subclass and has a listener
			// set.
			if(pView instanceof WebView){
				WebView lView = (WebView)pView;
				if(lView.getSecondaryEventListener() != null){
					lView.getSecondaryEventListener().onPageFinished(lView, pUrl);
				};
			};
		};
		
		/**
		 * Only logs each request and returns the default response, so loading itself is unchanged.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
			Log.d(this, ".shouldInterceptRequest(..., " + url + ")");
			
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(android.webkit.WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		/**
		 * The cast relies on this client being installed only by this class's constructor.
		 */
		@Override
		public void onReceivedError(android.webkit.WebView pView, int pErrorCode, String pDescription, String pFailingUrl) {
			Log.e(this, "onReceivedError(...), error: " + pDescription + " | url: " + pFailingUrl);
			((WebView)pView).onErrorLoadPage();
		};
				
		@Override @SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(android.webkit.WebView pView, String pUrl) {
			if(pUrl != null){
				Log.d(this, ".shouldOverrideUrlLoading(..., " + pUrl + ")");
				
				if(pUrl.startsWith("pit://")){
					// Only the exact strings ending in /1 and /0 change the tracking flag; these
					// come from the privacy page that onPageFinished primed with the current
					// status.
					if(pUrl.equals("pit://setTrackingStatus/1")){
						Application.setTrackingEnabled(pView.getContext(), true);
					}else if(pUrl.equals("pit://setTrackingStatus/0")){
						Application.setTrackingEnabled(pView.getContext(), false);
					}else if(pUrl.startsWith("pit://showGallery/")){
						try{
							String lGalleryUrlWithoutProtocol = pUrl.substring("pit://showGallery/".length());
							String[] lParts = lGalleryUrlWithoutProtocol.split("/");
							if(lParts.length == 2){
								((MainActivity)pView.getContext()).showGalleryNG(Integer.parseInt(lParts[0]), Integer.parseInt(lParts[1]), pView.getTag());
							}else{
								((MainActivity)pView.getContext()).showGalleryNG(Integer.parseInt(lParts[0]), -1, pView.getTag());
							};
						}catch(Throwable t){
							Log.e(this, t);
						};
					}else if(pUrl.startsWith(PAYMENT_URL)){
						// The payment flow needs the PagesAdapter stored as the view tag; its
						// filter's urlParam decides between article and recipe, and its value is
						// parsed as the entity id handed to PaymentDialog.
						Object lTag = pView.getTag();
						if(!(lTag instanceof PagesAdapter)) return true;
	
						EntityFilter lFilter = ((PagesAdapter)lTag).getFilter();
	
						AdapterFactory lFactory = AdapterFactory.getInstance(pView.getContext());
						CartInfoStore lInfoStore = lFactory.getCartInfoStore();
						
						BaseAdapter lAdapter = null;
						EntityDetailType lType = null;
						if(lFilter.urlParam.compareTo("articleId") == 0){
							lType = EntityDetailType.ARTICLE;
							lAdapter = lFactory.getArticleDetailAdapter();
						}else{
							if(lFilter.urlParam.compareTo("recipeId") == 0){
								lType = EntityDetailType.RECIPE;
								lAdapter = lFactory.getRecipeDetailAdapter();
							};
						};
						
						// A filter on any other URL parameter leaves the type and adapter null, so
						// no dialog is shown.
						if((lType == null) || (lAdapter == null)) return true;
						
						PaymentDialog.show(pView.getContext(), lInfoStore, lAdapter, lType, Integer.parseInt(lFilter.value));
					}else if(pUrl.startsWith("pit://linkTo?")){
						// The redirect is handed to the activity only when the context really is a
						// MainActivity.
						if(pView.getContext() instanceof MainActivity){
							((MainActivity)pView.getContext()).redirectPitLinkTo(pUrl);
						};
					};
					
					return true;
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, pView.getContext().getPackageName());
					// When no activity can handle the URL the failure is only logged and the
					// current page stays visible.
					try {
					    pView.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
					    Log.e(this, e);
					};
				};
				
			}else{
				return true;
			};
			
			return true;
		};
		
		/**
		 * A new scale changes the value reported to the page, so the same size notification is
		 * sent.
		 */
		@Override
		public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			
			((WebView)view).fireJavaScriptOnSizeChanged();
		}
	};


	/**
	 * Inner, non-static class, so its callbacks act on the enclosing WebView through loadUrl,
	 * showWebContent and onErrorLoadPage. aIsAlreadyShown is set once the original URL has been
	 * loaded directly, and aLocalFileToLoad is an earlier extracted folder reused when a cached
	 * result arrives without a usable file.
	 */
	public class WebNetworkCallback implements NetworkCallback<File>{

		//
		// Attributes
		String aUrlToLoad;
		
		File	aLocalFileToLoad;
		
		boolean	aIsAlreadyShown;
		
		private WebNetworkCallback(){
			aUrlToLoad = "";
			aLocalFileToLoad = null;
			aIsAlreadyShown = false;
		}
		
		public WebNetworkCallback(String pUrlToLoad) {
			super();
			aLocalFileToLoad = null;
			aIsAlreadyShown = false;
			aUrlToLoad = pUrlToLoad;
		}

		@Override
		public void onNetworkDown(Context pContext) {
			// With the network down the error page is shown at once.
			onErrorLoadPage();
		}

		@Override
		public void onResult(File pResult, boolean pInvokedFromCache) {
			// Cases in order: an existing result folder is rendered unless the original URL is
			// already shown; a cached call without a file falls back to aLocalFileToLoad;
			// otherwise the URL is loaded directly while the network is up, or the error page is
			// shown.
			if(pResult != null && pResult.exists()){
				if(!aIsAlreadyShown){
					showWebContent(pResult);
				};
			}else if(pInvokedFromCache && aLocalFileToLoad != null){
				Log.d(WebView.class, "content was not modified since last download, use existing files");
				showWebContent(aLocalFileToLoad);
			}else{
				Log.e(WebView.class, "Cannot download zip");
				if(NetworkManager.isNetworkUp(getContext())){
					if(!aIsAlreadyShown){
						loadUrl(aUrlToLoad);
					};
				}else{
					onErrorLoadPage();
				};
			};
		};
		
		/**
		 * The flag is set before loading, so a download result arriving later does not replace the
		 * directly loaded page.
		 */
		public void showWebViewFromOriginalUrl(){
			aIsAlreadyShown = true;
			loadUrl(aUrlToLoad);
		}
		
		public void setLocalFile(File pLocalFileToLoad){
			aLocalFileToLoad = pLocalFileToLoad;
		};
	};
	
    /**
     * Routes page console output and alert texts into the app log at error level. The newer
     * onConsoleMessage forwards to the three-argument form and returns true to mark the message
     * handled, while alerts keep the default behaviour from super.
     */
    private static class SpecialWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            return true;
        }
 
        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            Log.e("SpecialWebChromeClient", "message: " + message + " at Line: " + lineNumber + " in file: " + sourceID);
        }
        
        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
        	Log.e("SpecialWebChromeClient", "message: " + message + " at url: " + url);
            return super.onJsAlert(view, url, message, result);
        };
    };
};
