/*
 * Shows web content from a list of candidate URLs passed in the arguments, moving on to the next
 * URL when loading fails and showing an error layout once the list runs out. Link taps are
 * intercepted: a PDF bundled in assets is copied to the cache and handed to an outside viewer
 * through a content URI, other PDFs are wrapped in Google's embedded viewer, and everything else
 * loads in place with a language header. The shared urlIndex is advanced by the startup loop, the
 * error handler and tryLoadUrl, so each candidate is tried at most once.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ScreenWebview extends ScreenWizardBase {
	private final String TAG = "ScreenWebview";
	private final String PDF_MIME_TYPE = "application/pdf";
	private final String ASSET_FILE = "file:///android_asset/";
	private final String GOOGLE_PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";
	private WebView wv;
	private String[] urls;
	/**
	 * Position of the next untried entry in urls; it only ever increases, so a URL that has been
	 * tried is never retried.
	 */
	private int urlIndex=0;
	/**
	 * Passed to every loadUrl call here so that each request carries the device language.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();
	
	@Override	 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		urls = getArguments().getStringArray("urls");
		extraHeaders.clear();		
		// For a locale of en_US the header value is "en-US,en": the full tag first, then the bare
		// language as a fallback.
		extraHeaders.put("Accept-Language", getLocale().getLanguage()+"-"+getLocale().getCountry()+","+getLocale().getLanguage());
		View root = inflater.inflate(R.layout.screen_webview, container,false);

		wv = (WebView) root.findViewById(R.id.webView);
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setAppCachePath(getLatchedActivity().getCacheDir().getAbsolutePath());
		wv.getSettings().setJavaScriptEnabled(true);
		
		final View spinner = root.findViewById(R.id.progressBar);
		final View error = root.findViewById(R.id.layoutError);
		// The error layout stays hidden until onReceivedError finds no candidate URLs left.
		error.setVisibility(View.INVISIBLE);
		wv.setWebViewClient(new WebViewClient(){
			@Override public boolean shouldOverrideUrlLoading(WebView wv, String url){
				// The prefix check keeps a URL that has already been rewritten to the viewer from
				// being caught again and wrapped a second time.
				if(url.toLowerCase().endsWith(".pdf") && !url.startsWith(GOOGLE_PDF_VIEWER_URL)){ //PDFs not already going through Google's viewer
					Log.i(TAG, "PDF file detected, lauching pdf viewer");					
					try{
						final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						//If the url is in assets, copy it to the cache and make it available to outside apps through the content provider
						if(url.startsWith(ASSET_FILE)){ 
							String inFile = url.substring(ASSET_FILE.length());						
							// The fixed name means each PDF that is opened overwrites the previous
							// copy in the cache.
							File outFile = new File(getLatchedActivity().getCacheDir(), "temp.pdf");
	
							InputStream in = getLatchedActivity().getAssets().open(inFile);
							OutputStream out = new FileOutputStream(outFile);
							try{
								Utils.copy(in, out);
								// The URI points at CachedFileProvider's authority plus the file
								// name, so the outside app reads the cached copy through the
								// provider.
								viewIntent.setDataAndType(Uri.parse("content://" + CachedFileProvider.getAuthority(getLatchedActivity()) + "/" + outFile.getName()), PDF_MIME_TYPE);
							}
							finally{
								// Closing in the finally block runs even when the copy fails; the
								// exception then reaches the catch below and shows the error
								// dialog.
								in.close();
								out.flush();
								out.close();
							}
							// The intent is started only if some activity can handle it; otherwise
							// the user is offered the marketplace link for a viewer.
							if(getLatchedActivity().getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY).size()>0){
								startActivity(viewIntent);
							}else{
								//Get the user to download a pdf file viewer
								newDialogBuilder()
								.setTitle(R.string.popup_title_error)
								.setMessage(R.string.popup_message_no_pdf_viewer)
								.setNegativeButton(R.string.general_button_no, null)
								.setPositiveButton(R.string.general_button_yes, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getUrlMarketplacePdfviewer()));
										startActivity(marketIntent);
									}
								})
								.show();
							}
						}else{
							//Otherwise send it on over to google's viewer							
							wv.getSettings().setJavaScriptEnabled(true);
							wv.loadUrl(GOOGLE_PDF_VIEWER_URL + url, extraHeaders);
						}
					}catch(Exception e){
						// Any failure while preparing the PDF ends here, for example a missing
						// asset or a failed copy.
						newDialogBuilder()
						.setTitle(R.string.popup_title_error)
						.setMessage(R.string.popup_message_problem_loading_pdf)
						.setNegativeButton(R.string.general_ok, null)
						.show();
					}
						
				}else{
				    // The spinner shown here is hidden again in onPageFinished.
				    spinner.setVisibility(View.VISIBLE);
					wv.loadUrl(url, extraHeaders);
				}
				// Returning true on every path stops the WebView from loading the URL by itself,
				// since each branch has already loaded or launched something.
				return true;
			}
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        spinner.setVisibility(View.INVISIBLE);
		        // Makes the WebView visible again after onReceivedError hid it during a retry.
		        wv.setVisibility(View.VISIBLE);
		    }			
			
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {         
	            Log.e(TAG, "Error returned: " + errorCode + " " + description + " "+ failingUrl);
	            // While candidates remain, the next one is tried and the WebView is hidden; only
	            // when all have been used does the error layout appear.
	            if(urlIndex < urls.length){
	                wv.setVisibility(View.INVISIBLE);
	            		tryLoadUrl(urls[urlIndex++]);
	            }else{
	                super.onReceivedError(view, errorCode, description, failingUrl);    
	            		error.setVisibility(View.VISIBLE);
	            }
	        }			
		});

		Log.i(TAG, "Loading url '"+urls+"'");

        // Null or empty leading entries are skipped so that the first real URL is loaded.
        while(urlIndex < urls.length && (urls[urlIndex] == null || urls[urlIndex].isEmpty() )){
            urlIndex++;
        }
        tryLoadUrl(urls[urlIndex++]);
		return root;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// JavaScript stays off while the screen is paused and is turned back on in onResume.
		wv.getSettings().setJavaScriptEnabled(false);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		wv.getSettings().setJavaScriptEnabled(true);
	}
	
	@Override
	protected boolean shouldGoBack() {
		final boolean result;
		// Back first walks the page history and returns false so the screen stays open; only at
		// the start of the history does it defer to the base class.
		if(wv!=null && wv.canGoBack()){
			result = false;
			wv.goBack();
		}else{
			result = super.shouldGoBack();
		}
		return result;
	}
	
	/**
	 * Picks a cache mode before loading. Local file URLs and online loads use the default mode.
	 * When offline, the passed URL is replaced by the next unused entry if one exists, and the
	 * cache is preferred even when it has expired.
	 */
	private void tryLoadUrl(String url) {
        if(!url.startsWith("file:")) {
            if(Util.isNetworkAvailable(getLatchedActivity())){
                Log.i(TAG, "Network detected, using default cache");
                wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }else{
                Log.w(TAG, "Network not connected, using cache");
                if(urlIndex < urls.length){
                    url = urls[urlIndex++];
                }
                wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //Load from cache, even if expired
            }
        }else {
            wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //Loading a local file
        }
        wv.loadUrl(url, extraHeaders);
    }
	
	@Override
	public void setupWizardNextButton(Button next) {
	    // This screen has no next step, so the wizard's next button is hidden.
	    next.setVisibility(View.GONE);
	}
	
}
