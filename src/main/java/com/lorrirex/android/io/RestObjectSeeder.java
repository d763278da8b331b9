/*
 * Seeds content providers from CSV files on a background thread. Each file is tied to a contract
 * class; its header row is normalized to element names, and each data row becomes ContentValues
 * that are bulk-inserted into the class's collection URI in batches of up to 100. Column mapping
 * and the collection URI come from the shared RestObjectManager's mapper through the same
 * reflection helpers the JSON mapper uses.
 */
package com.lorrirex.android.io;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorrirex.android.util.Logger;
import com.lorrirex.android.util.SplitFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class RestObjectSeeder {
    
    private final Context mContext;
    
    private static final SimpleDateFormat gDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

    public RestObjectSeeder(Context context) {
        // The application context is kept because the background task and its completion toast use
        // it after this call returns.
        mContext = context.getApplicationContext();
    }
    
    public void seedDatabaseWithFilenamesAndClasses(Map<String, Class<?>> filenameToClassMappings) {
        Logger.error(getClass(), "seedDatabaseWithFilenamesAndClasses: filenameToClassMappings<"+filenameToClassMappings+">");
        // AsyncTask.execute runs doInBackground on a worker thread and onPostExecute on the main
        // thread, so this is expected to be called from the main thread.
        new RestObjectSeederAsyncTask().execute(filenameToClassMappings);
    }
    
    private class RestObjectSeederAsyncTask extends AsyncTask<Map<String, Class<?>>, Void, Void> {
        
        @Override
        protected Void doInBackground(Map<String, Class<?>>... filenameToClassMappings) {
            int i = 0;
            for (Map<String, Class<?>> filenameToClassMapping : filenameToClassMappings) {
                for (String filename : filenameToClassMapping.keySet()) {
                    Logger.error(getClass(), "About to read raw file #"+i+" <" + filename + "> and map to DB");
                    try {
                        // An IOException on one file is logged and the loop moves on to the next
                        // file. A RuntimeException from missing contract methods stops the whole
                        // task.
                        seedDatabaseWithFilanameAndClass(filename, filenameToClassMapping.get(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.error(getClass(), "doInBackground: Encountered IOException reading seed file: " + filename);
                    }
                    Logger.error(getClass(), "Done reading raw file #"+i+" <" + filename + "> and mapping to DB");
                    i++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Toast.makeText(mContext, "Pre-seed complete!", Toast.LENGTH_LONG).show();
            Logger.error(getClass(), "onPostExecute: Completed processing all pre-seed files!");
        }
        
    }
    
    private void seedDatabaseWithFilanameAndClass(String filename, Class<?> klass) throws IOException {
        Logger.error(getClass(), "seedDatabaseWithFilanameAndClass: filename<"+filename+">");
        // The shared manager is used only to get its mapper's reflection helpers for the contract
        // class.
        RestObjectManager restManager = RestObjectManager.getSharedManager("https://api.example", mContext);
        RestObjectMapper restMapper = restManager.getMapper();

        Map<String,String> elementToColumnMappings = null;
        Uri collectionUri = null;
        try {
            elementToColumnMappings = (Map<String, String>) restMapper.callStaticMethodOnClass("getElementToColumnMappings", klass);
            collectionUri = restMapper.collectionUri(klass);
        } catch (RestObjectMapper.RestObjectMapperException e) {
            throw new RuntimeException(e);
        }
        ArrayList<ContentValues> batch  = new ArrayList<ContentValues>();
        CsvListReader dataReader = null;
        try {
            dataReader = new CsvListReader(new InputStreamReader(new SplitFileInputStream(filename, 1, mContext)), CsvPreference.STANDARD_PREFERENCE);
            String[] headerNames = dataReader.getHeader(true);
            for (int i = 0; i < headerNames.length; i++) {
                // Headers are lower-cased and spaces become underscores, so "First Name" becomes
                // "first_name". A header with no mapping of its own, such as "owner", becomes
                // "owner_id" when only that name is mapped.
                headerNames[i] = headerNames[i].toLowerCase().replace(' ', '_');
                if (elementToColumnMappings.get(headerNames[i]) == null && elementToColumnMappings.get(headerNames[i] + "_id") != null) {
                    headerNames[i] = headerNames[i] + "_id";
                }
            }
            List<String> row;
            while ((row = dataReader.read()) != null) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < row.size(); i++) {
                    String value = row.get(i);
                    // The CSV reader gives null for an empty cell, which is passed over.
                    if (value == null) {
                        continue;
                    }
                    // Booleans become "1" or "0" because every value is stored as a string.
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        if (Boolean.parseBoolean(value)) {
                            value = "1";
                        } else {
                            value = "0";
                        }
                    }
                    try {
                        // Every value, numbers included, gets a date parse attempt; a value whose
                        // start matches the pattern is replaced by its epoch milliseconds as a
                        // string.
                        value = Long.toString(gDateFormat.parse(value).getTime());
                    } catch (ParseException e) {
                        // Do Nothing
                    }
                    String column = elementToColumnMappings.get(headerNames[i]);
                    // Empty strings and cells whose header has no mapped column are left out of
                    // the row.
                    if (value != null && value.length() > 0 && column != null) {
                        cv.put(column, value);
                    }
                }
                batch.add(cv);
                // The batch is flushed and cleared every time it reaches 100 rows, so memory stays
                // bounded for large files.
                if (batch.size() >= 100) {
                    processInserts(collectionUri, batch);
                }
            }
        } finally {
            if (dataReader != null) {
                dataReader.close();
            }
        }
        
        // Inserts the last rows, fewer than 100; processInserts does nothing when the batch is
        // empty.
        processInserts(collectionUri, batch);
    }
    
    private void processInserts(Uri collectionUri, ArrayList<ContentValues> batch) {
        if (!batch.isEmpty()) {
            ContentValues[] newValues = new ContentValues[batch.size()];
            // bulkInsert returns the number of rows inserted, which is only logged. The list is
            // then cleared so the caller can keep filling it.
            int inserted = mContext.getContentResolver().bulkInsert(collectionUri, batch.toArray(newValues));
            Logger.error(getClass(), "processInserts: Inserted "+inserted+" rows to uri "+collectionUri);
            batch.clear();
        }
    }

}
