/*
 * Splash screen that sets up crash reporting and default preference values, waits for the licence
 * agreement, then downloads an XML data feed in the background. The parsed feed is stored in
 * BBM.BBM_DATA, or else a cached copy, or else built-in start values when neither is available.
 * ActBroadband is then opened and the splash finishes.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ActSplashScreen extends Activity implements Eula.OnEulaAgreedTo {

	//- - - - - - - - - - - - - - - - -  Android Activity Methods - - - - - - - - - - - - - - - 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	
		BugSenseHandler.setup(this, Utils.BUGSENCE_API_KEY);
		
		// With readAgain false, each file's defaults are applied only if defaults have not been
		// applied before, so values the user already has are kept.
		PreferenceManager.setDefaultValues ( this , R.xml.frag_pref_app , false ) ;
		PreferenceManager.setDefaultValues ( this , R.xml.frag_pref_mi , false ) ;
		PreferenceManager.setDefaultValues ( this , R.xml.frag_pref_rg , false ) ;
		PreferenceManager.setDefaultValues ( this , R.xml.frag_pref_wifi , false ) ;
		// When Eula.show returns true the app starts at once; otherwise startApp waits for
		// onEulaAgreedTo.
		if(Eula.show(this)){
			startApp();
		}
	}
	//- - - - - - - - - - - - - - End of Android Activity Methods - - - - - - - - - - - - - - - 		
	//- - - - - - - - - - - - - - - - -  Private Methods - - - - - - - - - - - - - - - - - - -
	private void startApp()
	{
		DownloadDataTask st = new DownloadDataTask();
		st.execute("http://offers.example/api/mb.php");
	}
	//- - - - - - - - - - - - - - - End of Private Methods - - - - - - - - - - - - - - - - - - -
	//- - - - - - - - - - - - - - - - Interface of "Eula" - - - - - - - - - - - - - - - - - - - 
	@Override
	public void onEulaAgreedTo() {
		startApp();
	}		
	@Override 
  public void onStart()
  {
    super.onStart();
    FlurryAgent.onStartSession(this, Utils.FLURRY_ANALYTICS_API_KEY);
  }
	@Override
  public void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }  	
	//- - - - - - - - - - - - - - -  End of Interface of "Eula" - - - - - - - - - - - - - - - - - 
	//- - - - - - - - - - - - - - - - Class DownloadDataTask()- - - - - - - - - - - - - - - - - - - 
	private class DownloadDataTask extends AsyncTask<String, Void, ObjData> {
		private static final int NO_ERROR 					= -1;
		private static final int ERR_NETWORK 				= 1;
		private static final int ERR_XML 						= 2;

		private int ERROR_ID = NO_ERROR;
		protected ObjData doInBackground(String... urls) {
			ObjData feed = null;
			ERROR_ID = NO_ERROR;
			try {
				//create a url object
				URL url = new URL(urls[0]);

				//create a factory object for creating SAX parsers
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);

				//make a new SAX parser
				SAXParser sp = spf.newSAXParser();

				//get the parser's reader
				XMLReader xr = sp.getXMLReader();

				//do not load external entities
				xr.setEntityResolver(new EntityResolver() {
					// Every external entity resolves to empty input, so parsing never fetches
					// documents named in the feed's DTD.
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				//create a new XMLParseDData object
				XMLParseDData myHandler = new XMLParseDData();

				//set the reader's content handler
				xr.setContentHandler(myHandler);

				//parse the feed
				try (InputStream in = url.openStream()) {
					// The try-with-resources block closes the stream even when parsing throws.
					xr.parse(new InputSource(in));
				}

				//get the results
				feed = myHandler.getData();
			} catch (MalformedURLException e) {
				// A malformed address counts as a network error. Parser setup, parse and I/O
				// failures, including connection failures, count as XML errors. Only the
				// comparison with NO_ERROR is used below.
				ERROR_ID = ERR_NETWORK;
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				ERROR_ID = ERR_XML;
				e.printStackTrace();
			} catch (SAXException e) {
				ERROR_ID = ERR_XML;
				e.printStackTrace();
			} catch (IOException e) {
				ERROR_ID = ERR_XML;
				e.printStackTrace();
			}

			// A successful parse with data refreshes the cache. Otherwise the cache is read into a
			// fresh ObjData, and if that read reports failure a new ObjData with startValues is
			// used, so the returned object is never null.
			if(ERROR_ID==NO_ERROR && feed!=null){
				Utils.writeCacheData(ActSplashScreen.this, feed);
				
			}else{
				feed = new ObjData();
				if(!Utils.readCacheData(ActSplashScreen.this, feed)){
					feed = new ObjData();
					feed.startValues();

				}
			}
			return feed;
		}

		/**
		 * Runs on the main thread, so BBM.BBM_DATA is set before ActBroadband starts.
		 */
		protected void onPostExecute(ObjData result) {
			if (result != null) {
				BBM.BBM_DATA = result;
			} else{
				BBM.setDefault();
			}
			Intent i = new Intent(ActSplashScreen.this, ActBroadband.class); 
	  	ActSplashScreen.this.startActivity(i);	
	  	finish();
		}
	}//End of DownloadDataTask
	//- - - - - - - - - - - - - - - - End of Class DownloadDataTask()- - - - - - - - - - - - - - - - - - - 
	
}
