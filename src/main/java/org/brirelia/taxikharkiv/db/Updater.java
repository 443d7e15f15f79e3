/*
 * Brings the current city's database file up to date in two background steps and reports the
 * outcome to an UpdaterInterface. run starts CheckAvailabilityTask, which loads the city list from
 * the server while that list is empty. Back on the main thread, it compares the city's version on
 * the server with the version in the file name on disk. When the local file is older,
 * DownloadDbTask deletes that city's old files and streams the new one into the databases folder;
 * otherwise complete is called at once. Either task calls failed when offline, and the download
 * also calls it on error.
 */
package org.brirelia.taxikharkiv.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brirelia.taxikharkiv.web.HttpCommunicator;

public class Updater {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private HttpCommunicator mHttpCommunicator;


    private Context mContext;
    private UpdaterInterface mCallback;
    private String cityName;

    public Updater(Context context, UpdaterInterface callback, String cityName) {
        this.cityName = cityName;
        mHttpCommunicator = new HttpCommunicator(context);
        mContext = context;
        mCallback = callback;
    }

    public void run() {
        new CheckAvailabilityTask().execute();
    }

    private void getDbVersion(){
        // A missing name, or the string "null", falls back to the default city; with no default
        // city there is nothing to update.
        if (cityName == null || cityName.equals("null")){
            if (Cities.getDefaultCity() == null){
                mCallback.failed();
                return;
            }else {
                cityName = Cities.getDefaultCity().getCityName();
            }
        }
        Cities curCity = Cities.getCitiesByName(cityName);
        if (curCity == null) {
            mCallback.failed();
            return;
        }

        // This is 0 when no file exists, so any positive server version triggers a download.
        int currentDbVersion = getCurrentDbVersionIfExist(curCity.getCityId());
        int remoteDbVersion = curCity.getCityDb_version();
        String dbUrl = curCity.getCityUrl();

        // Example: a local remote_3_5.db with server version 6 gives 5 < 6, so version 6 is
        // downloaded. An equal or higher local version skips the download.
        if (currentDbVersion < remoteDbVersion) {
            Log.i(TAG, "Remote DB is same or oldest");
            // The arguments travel as strings (URL, city id, version) and are read back by index
            // in doInBackground.
            new DownloadDbTask().execute(dbUrl, curCity.getCityId()+"", remoteDbVersion+"");
        } else {
            Log.i(TAG, "Remote DB is newest");
            mCallback.complete();
        }

    }

    private int getCurrentDbVersionIfExist(int cityId) {
        int dbVersion = 0;
        String dbPath = mContext.getFilesDir().getAbsolutePath() + "/../databases/";
        File file = new File(dbPath);
        // Creates the folder so that listFiles has a directory to read on first run.
        file.mkdirs();

        File[] list = file.listFiles();
        for (int i=0;i<list.length;i++ )
        {
            String db_name = list[i].getName();
            // Journal and back files share the prefix but are not database versions, so they are
            // skipped. The first matching file decides the version.
            if (db_name.startsWith("remote" + "_" + cityId + "_") && !db_name.contains("journal") && !db_name.contains("back")) {
                db_name = db_name.replace(".db", "");
                try {
                    // Example: remote_3_5.db loses .db to become remote_3_5, and the text after
                    // the last underscore parses to 5. A name that does not parse leaves 0.
                    dbVersion = Integer.parseInt(db_name.substring(db_name.lastIndexOf("_") + 1, db_name.length()));
                } catch (Exception e) {
                }
                break;
            }
        }
        return dbVersion;
    }

    private String getCities() {
        // The server is asked only while Cities.getCitiesList() is empty.
        if(Cities.getCitiesList().isEmpty()) {
            String response = mHttpCommunicator.sendGetRequest("/api/v1/taxi/city/", null);
            if(response != null && !response.equals("")){
                try {
                    JSONArray dataArray = new JSONArray(response);
                    for (int i=0; i<dataArray.length();i++){
                        JSONObject data = dataArray.getJSONObject(i);
                        // Entries whose db_url or name is the text "null" are skipped, and the
                        // created Cities object is not stored here.
                        if (!data.getString("db_url").equals("null") && !data.getString("name").equals("null")) {
                            new Cities(data.getInt("id"),data.getInt("db_version"),data.getString("db_url"),data.getString("name"),data.optDouble("latitude"),data.optDouble("longitude"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else
            return null;
        return null;

    }

    /**
     * Deletes every file for the city, journals included, so only the newly downloaded version
     * remains for getCurrentDbVersionIfExist to find.
     */
    public static void deleteOldDb(Context mContext, String cityId) {
        String dbPath = mContext.getFilesDir().getAbsolutePath() + "/../databases/";
        File file = new File(dbPath);
        File[] list = file.listFiles();
        for (int i=0;i<list.length;i++) {
            if (list[i].getName().startsWith("remote" + "_" + cityId + "_")) {
                list[i].delete();
            }
        }
    }

    private class CheckAvailabilityTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // Cancelling here skips doInBackground and onPostExecute, and onCancelled then reports
            // failed.
            if (!mHttpCommunicator.isOnline()) cancel(true);
        }

        @Override
        protected String doInBackground(Void... uri) {
            // The network call happens here, off the main thread; getDbVersion runs afterwards on
            // the main thread.
            return getCities();
        }

        @Override
        protected void onPostExecute(String urlForUpdate) {
            getDbVersion();
        }

        @Override
        protected void onCancelled() {
            mCallback.failed();
        }
    }

    private class DownloadDbTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (!mHttpCommunicator.isOnline()) cancel(true);
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            URL url;
            try {
                url = new URL(sUrl[0]);

                String cityId = sUrl[1];
                String remoteDbVersion = sUrl[2];

                // Old files go before the download starts, so after any later failure the city has
                // no local database until a retry succeeds.
                deleteOldDb(mContext, cityId);

                URLConnection connection = url.openConnection();
                connection.connect();

                // Uses the same folder and remote_<id>_<version>.db pattern that DatabaseManager
                // reads and getCurrentDbVersionIfExist parses.
                String destPath = mContext.getFilesDir().getAbsolutePath()+"/../databases/"+"remote"+"_"+cityId+"_"+remoteDbVersion+".db";

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream());
                // Output stream to write file
                OutputStream output = new FileOutputStream(destPath);

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];
                int count;

                try {
                    while ((count = input.read(data)) != -1) {
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                } catch (IOException e) {
                    // A part-written file would pass for the new version, so none is kept.
                    new File(destPath).delete();
                    // Rethrown so the outer handler returns false and onPostExecute reports
                    // failed.
                    throw e;
                } finally {
                    output.close();
                    input.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean isDownloaded) {
            // Both outcomes arrive on the main thread, where DatabaseManager.complete may go on to
            // open the file.
            if(isDownloaded) mCallback.complete();
            else mCallback.failed();
        }

        @Override
        protected void onCancelled() {
            mCallback.failed();
        }
    }
}
