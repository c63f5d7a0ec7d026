/*
 * Shows a grid of apps read from an XML feed. Creating the view opens a spinner and starts
 * ProgressThread, which downloads and parses the feed with MyXMLDataHandler into the shared fields
 * retrievedApps, date and error, fetching or reloading each icon as its app element closes. The
 * thread then messages handler, which calls updateUI and closes the dialog on the handler's
 * thread. updateUI either saves the new list to a private file and shows it, or, when the list was
 * dropped, rebuilds it from that file. The grid adapter and the click listener both index the same
 * retrievedApps vector.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FVApps extends FMenuViewer {
    /**
     * Filled by the parser on the worker thread or by readCacheData; null after a failed download,
     * which is the signal updateUI uses to fall back to the saved file.
     */
    Vector<AppData> retrievedApps = null;

    GridView grid;
    Button button;

    ProgressDialog progressDialog;
    ProgressThread progressThread;

    /**
     * Bound to the looper of the thread that builds this fragment; ProgressThread sends it one
     * empty message when parsing ends so that updateUI touches the views on that thread rather
     * than on the worker.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            updateUI();
            // Dismisses only while the spinner is still up.
            if (progressDialog.isShowing()) {
                dismissDialog(PROGRESS_DIALOG);
            }
        }
        };

    static final int PROGRESS_DIALOG = 0;

    Context ctx;
    
    /**
     * Preference key for the feed's last_update time in milliseconds, saved by writeCacheData and
     * compared in endElement to choose between downloading icons and reading saved files.
     */
    public static final String LAST_APPS_DATE = "last_apps_update";

    String error;   // error message
    /**
     * Set from the last_update element; stays null if the feed has none.
     */
    Date date; // last update date

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.apps, container, false);

        ctx = getActivity().getApplicationContext();
        grid = (GridView) viewer.findViewById(R.id.grid);
        
        // Erases every value in the prefs file, LAST_APPS_DATE included, so each new view compares
        // the feed date against the default 0 and downloads icons again whenever that date parsed.
        SharedPreferences preferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        edit.commit();

        BBM.applyMyFont(viewer);

        // Starts the load; the view is returned at once and the grid is filled later through
        // handler.
        showDialog(PROGRESS_DIALOG);
        
        return viewer;
    }

    private static final String HTTP_APPS_WIND_BROADBAND = "http://apps.example/api/android_tablet/broadband";

    /**
     * Only PROGRESS_DIALOG does anything: it shows the spinner and launches a new worker that
     * reports back through handler.
     */
    private void showDialog(int progressDialogInt) {
        switch (progressDialogInt) {
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            progressThread = new ProgressThread(handler);
            progressThread.start();
        default:
            break;
        }
    }

    private void dismissDialog(int progressDialogInt) {
        switch (progressDialogInt) {
        case PROGRESS_DIALOG:
            progressDialog.dismiss();
            progressThread.interrupt();
        default:
            break;
        }
    }

    class ProgressThread extends Thread {
        Handler mHandler;
        ProgressThread(Handler h) {
            mHandler = h;
        }
        public void run() {

            // Download, parse and every icon fetch block this worker; the message is sent only
            // after all of it returns, on failure as well.
            toughThreadTask();

            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs on ProgressThread. Results go only into fields (retrievedApps, date, error). Any
     * failure is logged and drops a partly read list, so updateUI falls back to the cache.
     */
    private void toughThreadTask() {
        try {
            URL url = new URL(HTTP_APPS_WIND_BROADBAND);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which MyXMLDataHandler compares
            // against element names.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // do not resolve external entities from the downloaded document
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // A reader without these features still parses; the failure is only logged.
                e.printStackTrace();
            }
            
            MyXMLDataHandler myExampleHandler = new MyXMLDataHandler();
            xr.setContentHandler(myExampleHandler);
            
            // try-with-resources closes the stream whether parse finishes or throws.
            try (InputStream in = connection.getInputStream()) {
                xr.parse(new InputSource(in));
            }
            
        } catch (MalformedURLException e) {
            // A bad URL or parser setup failure leaves retrievedApps as it was before this run.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            // A parse or network error mid-stream would leave a partial list, so it is dropped and
            // updateUI reads the saved file instead.
            retrievedApps = null;
            e.printStackTrace();
        } catch (IOException e) {
            retrievedApps = null;
            e.printStackTrace();
        } catch (Exception e){
            retrievedApps = null;
            e.printStackTrace();
        }

    }

    /**
     * Builds retrievedApps from SAX events: data creates the vector, each app appends an empty
     * AppData, and child elements fill the last appended entry. The expected order is data, then
     * last_update before the first app closes, then the app elements.
     */
    public class MyXMLDataHandler extends DefaultHandler {
        // ===========================================================
        // Fields
        //============================================================
        
        boolean buffering = false;
        StringBuffer buff = null;

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {

        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes atts) throws SAXException {
            // Every start tag resets the buffer, so at an end tag it holds only the text since the
            // most recent start tag; for a leaf element that is its own text.
            buff = new StringBuffer("");
            buffering = true;
            
            if (localName.equals("data")) {
                //create vector
                retrievedApps = new Vector<AppData>();
            } else if (localName.equals("app")) {
                //add new app in vector
                retrievedApps.add(new AppData());
            } 
        }

        public void characters(char ch[], int start, int length) {
            // Text after an end tag and before the next start tag is skipped because endElement
            // turns buffering off.
            if(buffering) {
                buff.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            buffering = false;
            
            String content = buff.toString();
            if(content == null) {
                content = "";
            }
            
            if (localName.equals("last_update")) {
                //get date
                Date curdate;
                String str_date = content.trim();
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // With "HH" the hour is read on a 0 to 23 clock.
                    curdate  = formatter.parse(str_date);
                } catch (ParseException e) {
                    // An unreadable date becomes the epoch, getTime 0, which is not greater than
                    // the default stored 0, so icons are then read from saved files rather than
                    // downloaded.
                    curdate = new Date(0);
                    e.printStackTrace();
                }
                date = curdate;
            } else if (localName.equals("error")) {
                //set error
                error = content.trim();
            } else if (localName.equals("code")) {
                // Needs an enclosing app already started; lastElement on an empty vector throws
                // NoSuchElementException, which ends the parse.
                retrievedApps.lastElement().code = content.trim();
            } else if (localName.equals("title")) {
                retrievedApps.lastElement().title = content.trim();
            } else if (localName.equals("icon")) {
                retrievedApps.lastElement().iconURL = content.trim();
            } else if (localName.equals("url")) {
                retrievedApps.lastElement().url = content.trim();
            } else if (localName.equals("app")) {
                //get images
                SharedPreferences preferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // With the stored value cleared to 0 and a feed time of, say, 1,000,000 ms, this
                // is true and the icon is downloaded and saved under the app's code; a time equal
                // to or before the stored one reads that saved file instead. code and icon must
                // close before their app does.
                if( date.getTime() > preferences.getLong(LAST_APPS_DATE, 0)) {
                    // new pictures fetch them
                    retrievedApps.lastElement().icon = ImageOperations(retrievedApps.lastElement().iconURL, retrievedApps.lastElement().code);
                } else {
                    // old pictures read file
                    retrievedApps.lastElement().icon = ImageOperations(retrievedApps.lastElement().code);
                }
            }
        }
    }

    /**
     * One feed entry; code also serves as the file name of its saved icon.
     */
    public class AppData {
        //variables
        String code;
        String title;
        Bitmap icon;
        String iconURL;
        String url;
    }
    
    /**
     * Keeps the given vector itself, so it sees later changes made to that same object.
     */
    public class AppViewAdapter extends BaseAdapter {
        Vector<AppData> apps;

        AppViewAdapter(Vector<AppData> appList) {
            apps = appList;
        }
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppData getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            AppData data = getItem(position);
            
            
            // Reuses a recycled row when the grid passes one and inflates offer_item only for new
            // rows.
            if ( convertView == null ) {
                
                LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate( R.layout.offer_item, null );
            }
            
            TextView tv = (TextView) convertView.findViewById(R.id.textViewTitle);
            
            tv.setGravity( Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL );
            
            Bitmap icon = data.icon;
            CharSequence title = data.title;
            
            // The icon is set as the text view's top drawable, above the title.
            Drawable d = new BitmapDrawable(ctx.getResources(), icon);
            tv.setCompoundDrawablesWithIntrinsicBounds( null, d, null, null);
            
            tv.setText(title);
            
            // The tag carries the AppData so a row can be traced back to its entry.
            tv.setTag(data);
            
            BBM.applyMyFont(convertView);
            
            return convertView;
        }

    }
    
    /**
     * A fresh download is preferred and written to the cache. The saved list is used when the
     * download or its parse fails.
     */
    private void updateUI() {
        if (retrievedApps != null) {
        
            // Writing first also stores the feed date in preferences, which later parses compare
            // against.
            writeCacheData();
            addAppsToGrid();
            
        } else {
            if (readCacheData()) {
                addAppsToGrid();
            }
        }
    }

    /**
     * Reads what writeCacheData writes: an int count, then code, iconURL, title and url as UTF
     * strings per app in that order, with each icon taken from the file named by its code. Returns
     * true only if every entry and icon file was read; on failure retrievedApps may hold a partial
     * list, but false keeps it off the grid.
     */
    private boolean readCacheData() {
        
        try {
            FileInputStream fIn = ctx.openFileInput("retrievedApps.dat");
            ObjectInputStream osr = new ObjectInputStream(fIn);
            
            int size = osr.readInt();
            
            retrievedApps = new Vector<AppData>();
            for(int i = 0; i < size; i++) {
                // add to this array
                AppData app = new AppData();
                
                app.code =osr.readUTF();
                app.iconURL = osr.readUTF();
                app.title = osr.readUTF();
                app.url = osr.readUTF();
                
                // A missing icon file throws FileNotFoundException and fails the whole read, not
                // just this entry.
                InputStream is = new BufferedInputStream(ctx.openFileInput(app.code));
                app.icon = BitmapFactory.decodeStream(is);
                is.close();
                
                retrievedApps.add(app);
            }
            osr.close();
            
            return true;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes only the text fields; icons are stored separately by ImageOperations under each app's
     * code. The field order here must match readCacheData.
     */
    private void writeCacheData() {
        
        FileOutputStream fOut;
        try {
            
            fOut = ctx.openFileOutput("retrievedApps.dat", Context.MODE_PRIVATE);
            ObjectOutputStream osw = new ObjectOutputStream(fOut);
            
            osw.writeInt(retrievedApps.size());
            for(int i = 0; i < retrievedApps.size(); i++) {
                osw.writeUTF(retrievedApps.get(i).code);
                osw.writeUTF(retrievedApps.get(i).iconURL);
                osw.writeUTF(retrievedApps.get(i).title);
                osw.writeUTF(retrievedApps.get(i).url);
            }
            
            SharedPreferences preferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE); 
            SharedPreferences.Editor edit = preferences.edit();
            // Needs date set by the parser; this stored time decides in later parses whether icons
            // are downloaded again.
            edit.putLong(LAST_APPS_DATE, date.getTime());
            edit.commit();

            osw.flush();
            osw.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }

    private void addAppsToGrid() {
        
        // The adapter and the click listener share retrievedApps, so position points to the same
        // entry in both.
        grid.setAdapter(new AppViewAdapter(retrievedApps));
        
        grid.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Flurry
                String eventId = "Apps";
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("View", retrievedApps.get(position).title);

                FlurryAgent.onEvent(eventId, parameters);
                
                // LinkClicked
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(retrievedApps.get(position).url));
                // Opens the app's url in whatever activity handles a view intent for it.
                startActivity(browserIntent);
            }
        });
    }
 
    /**
     * Downloads an icon, scales it to a square one ninth of the screen's shorter side, saves it as
     * PNG under saveFilename and returns it. On a bad URL or I/O error it returns the copy saved
     * by an earlier run, or null if there is none.
     */
    private Bitmap ImageOperations(String url, String saveFilename) 
    {
        Bitmap bitmap = null;
        
        try {
            InputStream in = (InputStream)fetch(url);
            Drawable d = Drawable.createFromStream(in, "src");
            in.close();
            
            Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();

            int w = bitmapOrg.getWidth();
            int h = bitmapOrg.getHeight();

            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // A 1080 by 1920 screen gives xsize 1080 and a 120 pixel target; a 240 by 160 source
            // then scales by 0.5 wide and 0.75 high, so the aspect ratio is not kept.
            int xsize = (dm.widthPixels < dm.heightPixels)?dm.widthPixels : dm.heightPixels;
            
            int newWidth = xsize / 9;
            int newHeight = xsize / 9;
            
            // calculate the scale
            float scaleWidth = ((float) newWidth) / w;
            float scaleHeight = ((float) newHeight) / h;

            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);

            // recreate the new Bitmap
            bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, w, h, matrix, true); 
            
            // A save failure is only logged; the scaled bitmap is still returned.
            try {
                //Write file
                FileOutputStream out = ctx.openFileOutput(saveFilename, Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            bitmap = ImageOperations(saveFilename);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = ImageOperations(saveFilename);
        }

        return bitmap;
    }

    /**
     * Decodes a previously saved icon from app-private storage; returns null if the file is
     * missing or cannot be decoded.
     */
    private Bitmap ImageOperations(String filename) 
    {
        Bitmap bitmap = null;
        
        //read file
        try {
            InputStream in = ctx.openFileInput(filename);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
               
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }

    /**
     * Returns whatever getContent yields for the response; ImageOperations casts it to
     * InputStream.
     */
    public Object fetch(String address) throws MalformedURLException,IOException {
        URL url = new URL(address);
        URLConnection connection = url.openConnection();
        connection.setUseCaches(true);
        
        return connection.getContent();
    }
};
