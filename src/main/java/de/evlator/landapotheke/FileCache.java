/*
 * Loads JSON feeds, entity images and zipped web content, caching each on device storage under the
 * FileManager root. The two JSON loaders, getJSONData and updateData, go in the same order: a
 * database copy looked up by URL, then a file in the json folder, then a network download. That
 * file is used while its header's lastUpdate is within two hours, or at any age while offline.
 * After a download, the raw text is written back to that file once the result has been delivered.
 * Image lookups return a cached file at once, or start a download and return null, and
 * isInsideRoot keeps resolved paths under the storage root.
 */
package de.evlator.landapotheke;

import android.content.Context;

import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityCodePrefix;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.ExpertDetailAdapter;
import de.evlator.landapotheke.model.OrderDetailAdapter;
import de.evlator.landapotheke.model.OrdersAdapter;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.landapotheke.ui.WebView;
import de.evlator.util.FileManager;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileCache {

	/**
	 * Folder inside the app's own cache directory; the loaders below use getJsonStorageDir
	 * instead.
	 */
	@Deprecated
	private static File getJsonCacheDir(Context context){
		return new File(context.getCacheDir(),"json");
	}

	/**
	 * Folder for the JSON cache files: getJSONData and updateData read and write here, and
	 * destroyJsonCache removes it as a whole.
	 */
	private static File getJsonStorageDir(Context context){
		return new File(FileManager.getInstance().getRoot() + File.separator,"json");
	}

    /**
     * The returned paths end in a separator, so callers append names directly, as loadWebContent
     * does when it builds the lastDownload path.
     */
    public static String getWebContentDir(Context context){
		return FileManager.getInstance().getRoot() + File.separator + "webcontent" + File.separator;
	}

	public static String getVideoDir(Context context){
		return FileManager.getInstance().getRoot() + File.separator + "videos" + File.separator ;
	}
	
	public static String getImageDir(){
		return FileManager.getInstance().getRoot()+ File.separator + "images" + File.separator;
	}

	private FileCache(){
	}

	/**
	 * 
	 * @return Ist die Funktion true, muss sich die Activity um den Empfang der Daten nicht kümmern.
	 */
	public static boolean getJSONData(Context context, final String url, String fileName, final NetworkCallback<JSONObject> callback){
        // Returns true when the callback has already run synchronously with cached data, and false
        // when a download was started and the callback will run later from the network layer.
        JSONObject mainObject = null;

        //Try load from DB first if exist
        String content = ApoSQLiteHelper.GetInstance().GetDataDB(url);
        // GetDataDB must not return null here; an empty string means nothing is stored for this
        // URL.
        if (!content.isEmpty()) {
            try {
                mainObject = new JSONObject(content);
                final Header header = new Header(mainObject);
                // Stamps the current Unix time in seconds into the header before handing the
                // object on; a missing header object throws here and the code falls through to the
                // file cache.
                mainObject.getJSONObject("header").put("lastUpdate", System.currentTimeMillis()/1000);
                callback.onResult(mainObject, false);
                return true;
            }
            catch(Throwable t){
                Log.e( FileCache.class, t );
            }
        }

        //try load from File if exist
		final File fFile = new File(getJsonStorageDir(context),fileName);
		if(fFile.exists()){
			try {
				final CharSequence cs = FileManager.getContent(fFile);
                content = cs.toString();
				mainObject = new JSONObject( content );
				final Header header = new Header(mainObject);
				final long now = System.currentTimeMillis()/1000;
				// The file is served if its header's lastUpdate lies within the last 7200 seconds,
				// or at any age when there is no network. Example: now 100000 and lastUpdate 95000
				// give 92800 < 95000, so it is served; lastUpdate 90000 is stale and, with the
				// network up, falls through.
				if( now - 7200L < header.lastUpdate || !NetworkManager.isNetworkUp( context ) ){
					callback.onResult( mainObject, false );
					return true;
				}
			}
			catch(Throwable t){
				Log.e( FileCache.class, t );
			}
			// Reached for stale files and for files that fail to read or parse, so the download
			// below always starts from an empty slot.
			FileManager.deleteRecursive(fFile);
		}

        //Data doesn't exist, load from network
		NetworkManager.downloadJson(context, url, new NetworkCallback<String>(){

            @Override
            public void onNetworkDown(Context context) {
                // Only a MainActivity is told that the network is down; the caller's callback gets
                // no call on this path.
                if (context instanceof MainActivity){
                    MainActivity activity =(MainActivity) context;
                    activity.onNetworkDown();
                }
            }

            @Override
            public void onResult(String result, boolean isHeader) {
                if( result == null ){
                    Log.e( FileCache.class, "Synchronization failed. url: " + url );
                    callback.onResult(null, isHeader);
                }
                else {
                    try {
                        JSONObject mainObject = new JSONObject(result);
                        final Header header = new Header(mainObject);
                        mainObject.getJSONObject("header").put("lastUpdate", System.currentTimeMillis()/1000);
                        callback.onResult( mainObject, isHeader );
                        // The raw downloaded text is stored, not mainObject with its stamped
                        // lastUpdate, so the next freshness check sees the header exactly as it
                        // came from the server.
                        FileManager.putContent(fFile, result);
                    }
                    catch (JSONException e) {
                        // On a parse failure nothing is written and the callback receives null.
                        Log.e( FileCache.class, "Cannot parse JSON from url: " + url, e );
                        callback.onResult(null, isHeader);
                    }
                }
            }

        });

		return false;
	}


    /**
     *
     * @param websiteUrl URL of the JSON data
     * @param fileName Cache file name
     */
	public static void updateData( final BaseAdapter<?> adapter, final Context ctx, final String fileName, String websiteUrl ) {
        // jsonCacheFile and logUrl start as the caller's values; for detail URLs the code below
        // may replace jsonCacheFile and websiteUrl, while logUrl keeps the original URL for the
        // type checks made later.
        String jsonCacheFile = fileName;
        String logUrl = websiteUrl;

        if (ctx instanceof MainActivity) {
            // Resolve redirected detail URLs and the matching cache file names
            if (websiteUrl.contains("getexpert.json?articleId=")){
                int id;
                MainActivity activity = (MainActivity)ctx;
                // The activity maps the URL to another one. The id is everything after its first
                // "id=", so that parameter must come last and be numeric: "...?id=42" gives 42.
                websiteUrl = activity.redirectExpertDetailView(websiteUrl);
                id = Integer.parseInt( websiteUrl.substring(websiteUrl.indexOf("id=")+3));
                EntityFilter ef = new EntityFilter("id", Integer.toString(id));
                // The cast requires an ExpertDetailAdapter for such URLs; the cache file is then
                // named by the entity code built from the id filter, not by fileName.
                jsonCacheFile = ((ExpertDetailAdapter)adapter).buildEntityCodeFromFilter(ef);
            }
            else if (websiteUrl.contains("getorder.json?articleId=")){
                int id;
                MainActivity activity = (MainActivity)ctx;
                websiteUrl = activity.redirectBooktipDetailView(websiteUrl);
                id = websiteUrl.indexOf("id=");
                // Without an "id=" in the redirected URL nothing is loaded and the adapter is
                // never updated.
                if (id==-1){ return;}
                id = Integer.parseInt( websiteUrl.substring(id+3));
                EntityFilter ef = new EntityFilter("id", Integer.toString(id));
                jsonCacheFile = ((OrderDetailAdapter)adapter).buildEntityCodeFromFilter(ef);
            }
        }

        JSONObject mainObject = null;

        //Try load from DB first if exist
        String content = ApoSQLiteHelper.GetInstance().GetDataDB(websiteUrl);
        if (!content.isEmpty()) {
            try {
                mainObject = new JSONObject(content);
                final Header header = new Header(mainObject);
                mainObject.getJSONObject("header").put("lastUpdate", System.currentTimeMillis()/1000);

                if (ctx instanceof MainActivity){
                    ((MainActivity)ctx).showProgress(false);
                }

                // Order lists are recognised by the original URL; they go through
                // updateWithoutBooktips and are not passed to setStatusKnown.
                if( logUrl.contains("getorders?") ) {
                    ((OrdersAdapter) adapter).updateWithoutBooktips(ctx, mainObject, header);
                }
                else{
                    ApoSQLiteHelper.GetInstance().setStatusKnown( websiteUrl, mainObject );
                    adapter.update(ctx, mainObject, header);
                }
                return;
            }
            catch(Throwable t){
                Log.e( FileCache.class, t );
            }
        }

        //try load from File if exist
        File fFile = new File(getJsonStorageDir(ctx),jsonCacheFile);
        if(fFile.exists()){
            try {
                final CharSequence cs = FileManager.getContent(fFile);
                content = cs.toString();
                mainObject = new JSONObject( content );
                final Header header = new Header(mainObject);
                final long now = System.currentTimeMillis()/1000;
                // Same freshness rule as in getJSONData: younger than 7200 seconds, or any age
                // while offline.
                if( now - 7200L < header.lastUpdate || !NetworkManager.isNetworkUp( ctx ) ){
                    if (ctx instanceof MainActivity){
                        ((MainActivity)ctx).showProgress(false);
                    }
                    ApoSQLiteHelper.GetInstance().setStatusKnown(websiteUrl, mainObject);
                    adapter.update(ctx, mainObject, header);
                    return;
                }
            }
            catch(Throwable t){
                Log.e( FileCache.class, t );
            }
            // Stale or unreadable files are removed before the download replaces them.
            FileManager.deleteRecursive(fFile);
        }

        //Data doesn't exist, load from network
        final String url = logUrl;
        final String downloadJsonUrl = websiteUrl;
        final File cacheFile = fFile;
		NetworkManager.downloadJson(ctx, websiteUrl, new NetworkCallback<String>(){
            @Override
            public void onNetworkDown(Context context) {
                // Any context that is not a MainActivity is cast to SplashActivity, so callers
                // must be one of the two.
                if (ctx instanceof MainActivity){
                    MainActivity activity =(MainActivity) ctx;
                    activity.showProgress(false);
                    activity.onNetworkDown();
                }
                else{
                    SplashActivity activity = (SplashActivity)ctx;
                    activity.onNetworkDown(false);
                }
            }

            @Override
            public void onResult(String result, boolean isHeader) {
                if (ctx instanceof MainActivity){
                    ((MainActivity)ctx).showProgress(false);
                }
                if( result == null ){
                    Log.e( adapter, "Synchronization failed. url: " + downloadJsonUrl );
                    // Failure reaches the adapter as null data and a null header, which update
                    // must accept.
                    adapter.update( ctx, null, null );
                }
                else {
                    try {
                        JSONObject mainObject = new JSONObject(result);
                        mainObject.getJSONObject("header").put("lastUpdate", System.currentTimeMillis()/1000);
                        final Header header = new Header(mainObject);

                        // The entity's image is fetched ahead only for feeds whose original URL
                        // contains ".json". A missing "image" key throws JSONException, which
                        // skips both the adapter update and the file write.
                        if( url.contains(".json")) {
                            // preload the entity image into the image cache
                            String img = null;
                            // Avoids a doubled slash: prefix "img/" with image "/a.jpg" gives
                            // "img/a.jpg".
                            if (mainObject.getString("image").startsWith("/") && header.imagePrefix.endsWith("/")) {
                                img = header.imagePrefix + mainObject.getString("image").substring(1);
                            }
                            else {
                                img = header.imagePrefix + mainObject.getString("image");
                            }
                            File f = null;
                            try {
                                // The canonical form resolves ".." segments, so the root check
                                // below sees the real target.
                                f = new File(getImageCacheRoot(img)).getCanonicalFile();
                            }
                            catch( IOException e){
                                Log.e(FileCache.class, e);
                            }
                            if( f != null && !isInsideRoot(f) ) {
                                Log.e(FileCache.class, "Image path outside of storage root: " + img);
                                f = null;
                            }
                            // Only images not yet on disk are downloaded, and with no callback, so
                            // completion is not reported.
                            if( f != null && !f.exists() ) {
                                // This url shadows the captured one: it is the image server
                                // followed by the joined image path.
                                final String url = header.imageServer + img;
                                NetworkManager.downloadImage(ctx, url, f.getAbsolutePath(), null);
                            }
                        }

                        // Status is recorded first, then the adapter is updated, and only then is
                        // the raw text written to the cache file.
                        ApoSQLiteHelper.GetInstance().setStatusKnown( downloadJsonUrl, mainObject );

                        adapter.update( ctx, mainObject, header );
                        FileManager.putContent(cacheFile, result);
                    }
                    catch (JSONException e) {
                        // On a parse failure the adapter receives no update at all, unlike the
                        // null-result branch.
                        Log.e( adapter, "Cannot parse JSON from url: " + url, e );
                    }
                }
            }
        });
	}

	/**
	 * Plain join of root and name with no path check; destroyCache(String) deletes whatever this
	 * names.
	 */
	private static String getCacheRoot( String fileName ){
		final File rootDir = FileManager.getInstance().getRoot();
		return rootDir + File.separator + fileName;
	}

	/**
	 * Same join as getCacheRoot, used for image paths that are then checked with isInsideRoot.
	 */
	private static String getImageCacheRoot( String fileName ){
		final File rootDir = FileManager.getInstance().getRoot();
		return rootDir + File.separator + fileName;
	}

	/**
	 * Compares canonical paths and gives the root a trailing separator, so a sibling that shares
	 * the prefix fails: with root "/data/x", the file "/data/xy/a.jpg" does not start with
	 * "/data/x/". Any IOException counts as outside.
	 */
	private static boolean isInsideRoot( File file ){
		try {
			String rootPath = new File(FileManager.getInstance().getRoot() + File.separator).getCanonicalPath();
			if( !rootPath.endsWith(File.separator) ){
				rootPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(rootPath);
		}
		catch( IOException e ){
			Log.e( FileCache.class, e );
			return false;
		}
	}

	/**
	 * Returns the cached image at once, or null after starting a download. When the download
	 * yields an existing file, the adapter is notified so its views ask again and find the file.
	 */
	public static File getImage(final Context ctx, final Entity<?> entity, final BaseAdapter<?> adapter){
		File f = null;
		try {
			f = new File(getImageCacheRoot(entity.imageUrl)).getCanonicalFile();
		}
		catch( IOException e){
			Log.e( FileCache.class, e );
			return null;
		}

		// Rejects image paths that resolve outside the storage root, for example ones that climb
		// out with "..".
		if( !isInsideRoot(f) ) {
			Log.e( FileCache.class, "Image path outside of storage root: " + entity.imageUrl );
			return null;
		}

		if( f != null && f.exists() ) {
			return f;
		}

		final Header header = entity.header;
		final String img = entity.imageUrl;
		final String url = header.imageServer + img;
		NetworkManager.downloadImage(ctx, url, f.getAbsolutePath(), new NetworkCallback<File>() {

            @Override
            public void onNetworkDown(Context context) {
				((MainActivity) context).onNetworkDown();
            }

            @Override
			public void onResult(File result, boolean isHeader) {
				if(result != null && result.exists()){
					adapter.notifyDataSetChanged();
				}
				else {
					Log.e( FileCache.class, "Cannot download image from: " + url );
				}
			}
		});
		return null;
	}
	
	/**
	 * Same lookup as the adapter variant, but the caller's callback receives the download outcome
	 * directly.
	 */
	public static File getImage(final Context ctx, final Entity<?> entity, final NetworkCallback<File> callback ){
		File f = null;
		try {
			f = new File(getImageCacheRoot(entity.imageUrl)).getCanonicalFile();
		}
		catch( IOException e){
			Log.e( FileCache.class, e );
			return null;
		}

		if( !isInsideRoot(f) ) {
			Log.e( FileCache.class, "Image path outside of storage root: " + entity.imageUrl );
			return null;
		}

		if( f != null && f.exists() ) {
			return f;
		}

		final Header header = entity.header;
		final String img = entity.imageUrl;
		final String url = header.imageServer + img;
		NetworkManager.downloadImage(ctx, url, f.getAbsolutePath(), callback);
		return null;
	}

	

	/**
	 * Deletes the entity's image file, then climbs upward removing each parent directory left
	 * empty; the loop ends at the first missing file, non-empty directory or null parent.
	 */
	public static void destroyCache( Entity<?> entity ){
		if( entity.hasImage() && isInsideRoot(new File(getImageCacheRoot(entity.imageUrl))) ){
			File f = new File(getImageCacheRoot(entity.imageUrl));
			while( f != null && f.exists() && (f.isFile() || (f.isDirectory() && f.list().length == 0)) ){
				f.delete();
				f = f.getParentFile();
			}
		}
	}

	public static void destroyCache( String fileName ){
		// No root check here: the name is resolved against the root and deleted recursively.
		final File fFile = new File(getCacheRoot(fileName));
		FileManager.deleteRecursive(fFile);
	}

	public static void destroyJsonCache(Context context){
		// Every cached feed is then taken from the database or fetched again.
		FileManager.deleteRecursive(getJsonStorageDir(context));
	}

	/**
	 * Load WebContent and Show Web View with content
	 * @param context Activity context
	 * @param webView Web view
	 * @param webUrl Service web URL for request webpage
	 * @param callback to fill WebView with content if success
	 */
	public static void loadWebContent(final Context context, final WebView webView, final String webUrl, final NetworkCallback<File> callback ) {
        Log.d(FileCache.class, "try to load Url: " + webUrl);
        String baseUrl = context.getString(R.string.url_base);
        final AdapterFactory adapterFactory = AdapterFactory.getInstance(context);
        // Preview requests are cached and downloaded apart from published content.
        final boolean isPreviewRequest = webUrl.contains("preview=true");

        // Only a MainActivity context does anything; other contexts return without touching the
        // view or the callback.
        if (context instanceof MainActivity){
            int lastDownloadTime = 0;
            String tempUrl = webUrl;
            if (isPreviewRequest){
                // Cuts "&preview=true" and anything after it so the id parse below sees only the
                // id: "...?id=42&preview=true" becomes "...?id=42".
                tempUrl = webUrl.substring( 0, webUrl.indexOf("&preview=true") );
            }

            // Order articles skip the package cache and show the original URL. The callback must
            // be a WebView.WebNetworkCallback here and in the casts below.
            if (webUrl.contains("getorder?articleId=")){
                WebView.WebNetworkCallback webCallback = (WebView.WebNetworkCallback)callback;
                webCallback.showWebViewFromOriginalUrl();
                return;
            }

            // The id is all the text after the first "id="; a non-numeric tail ends the method
            // with no change to the view.
            String strId = tempUrl.substring(tempUrl.indexOf("id=") + 3);
            int typeId;
            try {
                typeId = Integer.parseInt(strId);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            String tailUrl = "&id=" + strId;
            String typeParameter;
            String tempFileName;
            // Each entity type picks its adapter to name the local folder and the type parameter
            // for the package request.
            if( webUrl.contains("getexpert?") ) {
                tempFileName = adapterFactory.getExpertDetailAdapter().buildEntityCodeFromFilter(new EntityFilter("id", Integer.toString(typeId)));
                typeParameter = "type=expert";
            } else if (webUrl.contains("getarticle?")){
                tempFileName = adapterFactory.getArticleDetailAdapter().buildEntityCodeFromFilter( new EntityFilter("id", Integer.toString(typeId)));
                typeParameter = "type=article";
            } else if (webUrl.contains("getrecipedetail?")){
                tempFileName = adapterFactory.getRecipeDetailAdapter().buildEntityCodeFromFilter( new EntityFilter("id", Integer.toString(typeId)));
                typeParameter = "type=recipe";
            } else if (webUrl.contains("getorder?")){
                tempFileName = adapterFactory.getOrderDetailAdapter().buildEntityCodeFromFilter( new EntityFilter("id", Integer.toString(typeId)));
                typeParameter = "type=order";
            } else {
                Log.e(FileCache.class, "Unknown Entity type to load in WebView");
                webView.onErrorLoadPage();
                typeParameter = "type=";
                tempFileName = "";
                return;
            }

            if( isPreviewRequest ) {
                // The "_p" suffix gives preview content its own folder, so it never overwrites the
                // published package.
                tempFileName = tempFileName + "_p";
            }

            File file = new File(getWebContentDir(context), tempFileName);

            //File is available on device?
            if (file.exists()) {
                // Offline, the local package is shown as is. Online, it is registered with the
                // callback and downloaded again.
                if (NetworkManager.isNetworkUp(context)) {
                    //File is available on device but download newest version
                    WebView.WebNetworkCallback webCallback = (WebView.WebNetworkCallback)callback;
                    webCallback.setLocalFile(file);

                    // lastDownload is a JSON file inside the package folder. Its "lastDownload"
                    // value goes into the request; it stays 0 when the file is absent or
                    // unreadable.
                    final File fLastDownload = new File(getWebContentDir(context) + tempFileName + File.separator + "lastDownload" );
                    if(fLastDownload.exists()) {
                        try {
                            final CharSequence cs = FileManager.getContent(fLastDownload);
                            String content = cs.toString();
                            JSONObject jsonObject = new JSONObject(content);
                            lastDownloadTime = jsonObject.optInt("lastDownload", 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    //File is available and render it on WebView without download
                    webView.showWebContent(file);
                    return;
                }
            }
            else {
                // No local copy: the original page is shown while the package downloads.
                WebView.WebNetworkCallback webCallback = (WebView.WebNetworkCallback)callback;
                webCallback.showWebViewFromOriginalUrl();
            }

            //download file
            String downloadUrl = baseUrl + "getpackage?" + typeParameter + tailUrl + "&downloadTime=" + lastDownloadTime
                    + (isPreviewRequest ? "&preview=true" : "");
            // Example request: baseUrl + "getpackage?type=article&id=42&downloadTime=0", plus
            // "&preview=true" for previews; the zip is saved to the folder path.
            NetworkManager.downloadZip(context, downloadUrl, file.getAbsolutePath(), callback);
        }
	}

	private String createEntityCode( EntityCodePrefix prefix, EntityFilter filter ){
		// Encodes the filter hash and the prefix code in base 36: hash 71 and prefix code 10 give
		// "1z_a"; a negative hash gets a leading minus.
		String prefixCode = Integer.toString(prefix.getCode(), 36);
		return Integer.toString(filter.hashCode(), 36) + "_" + prefixCode;
	}

}
