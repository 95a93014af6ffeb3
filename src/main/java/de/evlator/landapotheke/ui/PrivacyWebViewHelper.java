/*
 * After a page finishes loading, reads markup from a raw resource and injects it into the web page
 * through a `javascript:` URL. The injected script appends the markup to the body and defines
 * `setTrackingStatus`. It then calls that function with 1 or 0, depending on whether tracking is
 * enabled in the app.
 */
package de.evlator.landapotheke.ui;

import android.text.TextUtils;

import de.evlator.landapotheke.Application;

import dalvodex.landapotheke.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PrivacyWebViewHelper implements WebView.SecondaryEventListener
{
	@Override
	public void onPageFinished(WebView pWebView, String pUrl)
	{
		// Nothing is injected into empty or blank pages.
		if(TextUtils.isEmpty(pUrl) || "about:blank".equals(pUrl))
		{
			return;
		}
		
		String code = null;
		
		try
		{
			StringBuffer builder = new StringBuffer("");
			// Lines are joined without separators, because `readLine` strips line endings.
			BufferedReader br = new BufferedReader(new InputStreamReader(pWebView.getResources().openRawResource(R.raw.tracking_slider)));
			String line = br.readLine();
		
			while (line != null)
			{
				builder.append(line);
				line = br.readLine();
			}
		
			br.close();
		
			code = builder.toString();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return;
		}
		
		if(TextUtils.isEmpty(code))
		{
			return;
		}
		
		code = code.replace("\n", "");
		// Single quotes are escaped because the markup is placed inside a single-quoted JavaScript
		// string literal.
		code = code.replace("'", "\\'");
		// The whole script is wrapped in try/catch, so errors inside the page are swallowed and do
		// not reach the caller.
		pWebView.loadUrl("javascript:(function(){try{"
		
		+ "document.body.innerHTML=document.body.innerHTML+'" + code + "';"
		+ "var s = document.createElement(\"script\"); s.type = \"text/javascript\"; s.text = 'function setTrackingStatus(checked) {document.getElementById(\"trackingCheckbox\").checked = checked;document.getElementById(\"trackingLabel\").innerHTML = checked?\"Tracking an&nbsp;\":\"Tracking aus&nbsp;\"}'; document.body.appendChild(s);"
		+ "setTrackingStatus(" + (Application.isTrackingEnabled(pWebView.getContext())?"1":"0") + ");"
		
		+ "}catch(e){}"
				
		+ "})();");
	}
}
