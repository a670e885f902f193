/*
 * Opens the app's SQLite database when the adapter is built and, on first open, creates a category
 * table and a phrase table and fills them by running the statements in the base.sql asset. Every
 * query then runs on the one writable connection held in myDb, and each returns a Cursor that all
 * but getCategories have already moved to the first row. updateFavorite is the only method that
 * writes. closeDB closes both the connection and the helper, so calls made after it work on a
 * closed database.
 */
package com.galdelin.apps.learn.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galdelin.apps.learn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DbAdapter {
	
	private static final String TAG = "DbAdapter";
	/**
	 * Every Log call in this class is behind this flag, so nothing is logged unless it is set to
	 * true here.
	 */
	private Boolean DEBUG = false;
	
	/**
	 * Opened once in the constructor and shared by every query and update.
	 */
	SQLiteDatabase myDb;
    LearnThaiOpenHelper mOpenHelper;

    private static final String DATABASE_NAME = "learnapp.sqlite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which drops both
     * tables and reloads them from the asset, so favorites the user has set are lost.
     */
    private static final int DATABASE_VERSION = 1;

    // --TABLE CATEGORY--
    public final String CATE_TABLE = "category";
    public final String CATE_ID = "_id";
    public final String CATE_ENG = "english";
    public final String CATE_THUMB = "thumbnail";
    public final String CATE_STATUS = "status";
    public final String CATE_TIPS = "tips";
    /**
     * Used as the ORDER BY clause, so higher status comes first and ties go by id: rows (id 1,
     * status 0) and (id 2, status 1) come back as 2 then 1.
     */
    public final String CATE_ORDER_BY = "status desc, _id";


    // --TABLE PHRASE--
    public final String PHRASE_TABLE = "phrase";
    public final String PHRASE_ID = "_id";
    /**
     * This text is the column name in the CREATE TABLE and in every query, so it must match the
     * column that the base.sql statements fill.
     */
    public final String PHRASE_CAT_ID = "catagory_id";
    public final String PHRASE_ENG = "english";
    public final String PHRASE_TIPS_MALE = "tips_male";
    public final String PHRASE_TIPS_FEMALE = "tips_female";
    public final String PHRASE_TRANS_P_M = "trans_p_male";
    public final String PHRASE_TRANS_P_F = "trans_p_female";
    public final String PHRASE_TRANS_N_M = "trans_n_male";
    public final String PHRASE_TRANS_N_F = "trans_n_female";
    /**
     * All reads and the favorite update keep only rows with status above 0; the lite edition also
     * deletes every row whose status is not 1.
     */
    public final String PHRASE_STATUS = "status";
    public final String PHRASE_FAVORITE = "favorite";
    public final String PHRASE_VOICE = "voice";
    
    /**
     * An inner, non-static class, so it reads the outer table and column constants and DEBUG
     * directly.
     */
    class LearnThaiOpenHelper extends SQLiteOpenHelper {

        public final String CATE_TABLE_CREATE = "CREATE TABLE " + CATE_TABLE
        	+ "(" + CATE_ID + " INTEGER PRIMARY KEY" + ", " + CATE_ENG + " VARCHAR" + ", "
        	+ CATE_THUMB + " VARCHAR" + ", " + CATE_STATUS + " INTEGER" + ", " + CATE_TIPS + " VARCHAR" +");";

        /**
         * catagory_id is NOT NULL and holds a category _id, but no foreign key is declared, so
         * nothing checks that the category exists.
         */
        public final String PHRASE_TABLE_CREATE = "CREATE TABLE " + PHRASE_TABLE 
    		+ " (" + PHRASE_ID + " INTEGER PRIMARY KEY" + " NOT NULL" + ", "
    		+ PHRASE_CAT_ID + " INTEGER NOT NULL" + ", "
    		+ PHRASE_ENG + " VARCHAR" + ","
    		+ PHRASE_TIPS_MALE + " VARCHAR" + ","
    		+ PHRASE_TIPS_FEMALE + " VARCHAR" + ","
    		+ PHRASE_TRANS_N_M + " VARCHAR" + ", "
    		+ PHRASE_TRANS_N_F + " VARCHAR" + ", "
    		+ PHRASE_TRANS_P_M + " VARCHAR" + ", "
    		+ PHRASE_TRANS_P_F + " VARCHAR" + ", "
    		+ PHRASE_FAVORITE + " INTEGER" + ","
    		+ PHRASE_VOICE + " VARCHAR" + ","
    		+ PHRASE_STATUS + " INTEGER" +");";
    	
    	/**
    	 * Used only by insertSampleData, to open the asset and read the edition string.
    	 */
    	private final Context myContext;
    	
    	LearnThaiOpenHelper(Context context) {
    		// Nothing is created here; onCreate or onUpgrade runs only when getWritableDatabase is
    		// first called.
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    		this.myContext = context;
    		if (DEBUG) {
        		Log.i(TAG, "Call LearnThaiOpenHelper");
        		Log.i(TAG, "DATABASE_NAME:" + DATABASE_NAME);
        		Log.i(TAG, "DATABASE_VERSION:" + DATABASE_VERSION);
        		Log.i(TAG, PHRASE_TABLE_CREATE);
    		}
    	}
    	
        @Override
		public void onCreate(SQLiteDatabase db) {
        	if (DEBUG) {
        		Log.i(TAG, "DB Current Version: " + db.getVersion());
        		Log.i(TAG, "Call onCreate in LearnThaiOpenHelper");
        	}
			
			//Create Category
			db.execSQL(CATE_TABLE_CREATE); 
			if (DEBUG)
	        	Log.i(TAG, "SQL: " + CATE_TABLE_CREATE);
			
			//Create Phrase
			db.execSQL(PHRASE_TABLE_CREATE); 
			if (DEBUG)
	        	Log.i(TAG, "SQL: " + PHRASE_TABLE_CREATE);
			
			// A failure while loading is thrown on, so the helper rolls back the tables and the
			// version, and the data is loaded afresh on the next open.
			try {
				insertSampleData(db); //Load from ASSET to load Phrase.
			} catch (Exception e) {
				if (DEBUG)
					Log.i(TAG, "" + e.getMessage());
				throw new RuntimeException(e);
			}
		}
        
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if (DEBUG) {
        		Log.i(TAG, "DB Current Version: " + db.getVersion());
        		Log.i(TAG, "Call onUpgrade in LearnThaiOpenHelper" + ": oldVersion(" + oldVersion + ") to newVersion(" + newVersion + ")");
			}
			
			//Drop Category
	        if (DEBUG)
	            Log.i(TAG, "SQL: " + "DROP TABLE IF EXISTS " + CATE_TABLE);
	        db.execSQL("DROP TABLE IF EXISTS " + CATE_TABLE);
			
			//Drop Phrase
	        if (DEBUG)
	            Log.i(TAG, "SQL: " + "DROP TABLE IF EXISTS " + PHRASE_TABLE);
	        db.execSQL("DROP TABLE IF EXISTS " + PHRASE_TABLE);
			
	        
	        //Create New Table
			onCreate(db);
		}
        
        /**
         * Loads phrases from the base.sql asset into the database.
         */
        private void insertSampleData(SQLiteDatabase db) throws Exception {
            if (DEBUG) Log.d(TAG, "Loading phrases...");

            // Declared outside the try so the finally block can close whatever was opened.
            InputStream assetsDB = null;
            BufferedReader in = null;
            try {
            	assetsDB = myContext.getAssets().open("base.sql");
                in = new BufferedReader(
                        new InputStreamReader(assetsDB, "UTF-8"));
                String line;
                // Lines are joined with newlines until the text holds a ';'. For example "INSERT
                // ... VALUES (1," followed by "'hi');" runs as one two-line statement. A ';'
                // inside a quoted value also ends the statement, and text after the last ';' in
                // the file is never run.
                String buffer = "";
                // Statements may span several lines; run each once its ';' has been read
                while ((line = in.readLine()) != null) {
                	buffer += line + "\n";
                    if (buffer.contains(";")) {
                    	if (DEBUG)
                    		Log.i(TAG, "SQL:" + line);
                    	// The whole buffer, including its trailing newline, goes to execSQL as one
                    	// statement and is then cleared. Any exception other than IOException
                    	// propagates to onCreate, which throws it on.
                    	db.execSQL(buffer);
                    	buffer = "";
                    }
                }
                // Read only after every statement has run, so the lite delete works on the fully
                // loaded table.
                String v = myContext.getString(R.string.app_edition);
                //The lite edition keeps only phrases with status 1.
                if (v.equalsIgnoreCase("lite"))
                	db.execSQL("DELETE FROM " + PHRASE_TABLE + " WHERE " + PHRASE_STATUS + " <> 1;");
            } catch (IOException e) {
            	// An IOException, such as a missing asset, is only logged and not thrown on, so
            	// onCreate finishes with the tables created, possibly empty, and the lite delete
            	// may be skipped.
            	if (DEBUG)
            		Log.i(TAG, e.getMessage());
            } finally {
                if (in != null) {
                    in.close();
                }
                if (assetsDB != null) {
                	assetsDB.close();
                }
            }

            if (DEBUG) Log.d(TAG, "DONE loading phrases.");
        }
        
    }
    
    /**
     * Both fields are null-checked, although the constructor always sets them.
     */
    public void closeDB() {
    	
    	if (myDb != null)
		{
			myDb.close();
			if (DEBUG)
	    		Log.i(TAG, "myDB closed");

		}
		if (mOpenHelper != null)
		{
			mOpenHelper.close();
			if (DEBUG)
	    		Log.i(TAG, "mOpenHelper closed");

		}
		
    }
    
    
    //========= Control Database =========
    
    public DbAdapter(Context context) 
	{
    	mOpenHelper = new LearnThaiOpenHelper(context);
    	// On first launch this call runs onCreate, and with it the whole asset load, on the
    	// calling thread before the constructor returns.
    	myDb = mOpenHelper.getWritableDatabase();
	}
    
    /**
     * Builder for categories
     * query cate: TABLE, COLUMN, WHERE, GROUP BY, HAVING, ORDER BY
     * cate fields
     */
    public Cursor getCategories() { //Return Cursor
    	
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getCatgorys()");
    	}
    	
    	// Unlike the other query methods, the cursor is returned without moveToFirst, so callers
    	// must move it before reading.
    	return myDb.query(
    			CATE_TABLE,
    			new String[] {CATE_ID, CATE_THUMB, CATE_ENG, CATE_STATUS, CATE_TIPS}, 
    			null, null, null, null,
    			CATE_ORDER_BY);

    }
        
    /**
     * Builder for get Title, Tips from Category.
     * @param categoryId
     * @return Cusor Object
     */
    public Cursor getCatgoryTitleByID(Long categoryId) {
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getCatgoryTitleByID(" + categoryId + ")");
    	}
    	 // The id is placed straight into the WHERE text; a null id gives "_id = null", which
    	 // matches no row.
    	 Cursor mCursor =
                 myDb.query(CATE_TABLE,
         				new String[] {CATE_ENG, CATE_TIPS},
                 		CATE_ID + " = " + categoryId, 
                 		null, null, null, null, null);

         if (mCursor != null) {
        	 // moveToFirst returns false on an empty result and the cursor stays before the first
        	 // row, so callers should check the count before reading.
        	 mCursor.moveToFirst();
         }
         return mCursor;
     }
    
    /**
     * Builder for get all detail phrase from Categories.
     * categoryId - Category ID
     * sex - Sex
     */
    public Cursor getPhraseItems (Long categoryId, String sex) { //Return Cursor
    	
    	String ws;
    	
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getPhraseItems(" + categoryId + ", " + sex  +")");
    	}
    	
    	// sex must not be null. Any value other than "female", in any letter case, selects the
    	// male polite translation, and rows without a translation for the chosen sex are left out.
    	if (sex.equalsIgnoreCase("female"))
    		ws = PHRASE_TRANS_P_F + " IS NOT NULL ";
    	else
    		ws = PHRASE_TRANS_P_M + " IS NOT NULL ";
    	
    	// distinct has no effect here, because _id is among the selected columns and makes every
    	// row unique.
    	Cursor phraseAll =
            myDb.query( true,
            			PHRASE_TABLE, 
            			new String[] {PHRASE_ID, PHRASE_ENG, 
										PHRASE_TIPS_MALE, PHRASE_TIPS_FEMALE,
										PHRASE_TRANS_P_M, PHRASE_TRANS_P_F, PHRASE_TRANS_N_M, PHRASE_TRANS_N_F,
										PHRASE_FAVORITE, PHRASE_VOICE,
										PHRASE_STATUS
            						}, 
            			PHRASE_CAT_ID + " = " + categoryId + " AND " + PHRASE_STATUS + " > 0 " + " AND " +  ws, 
            			null, null, null, null, null);
    	
    	if (DEBUG) {
        	Log.i(TAG, phraseAll.getCount() + " <<");
        }
   	
        if (phraseAll != null) {
        	phraseAll.moveToFirst();
        }
        return phraseAll;
    }
  
    /**
     * Builder for get detail phrase for single ID.
     * phraseID - Phrase ID
     */
    public Cursor getPhraseItemsDescFromID (Long phraseId) { //Return Cursor
    	
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getPhraseItemsDescFromID(" + phraseId + ")");
    	}
    	
    	// A phrase whose status is 0 or less gives an empty cursor, just as an unknown id does.
    	Cursor phraseItems =
            myDb.query(true, 		
            		PHRASE_TABLE, 
            		new String[] {PHRASE_ID, 
            						PHRASE_ENG, 
            						PHRASE_TIPS_MALE, PHRASE_TIPS_FEMALE,
            						PHRASE_TRANS_P_M, PHRASE_TRANS_P_F, PHRASE_TRANS_N_M, PHRASE_TRANS_N_F,
            						PHRASE_FAVORITE, PHRASE_VOICE,
            						PHRASE_STATUS
            					  }, 
            		PHRASE_ID + " = " + phraseId + " AND " + PHRASE_STATUS + " > 0", 
            		null, null, null, null, null);
        if (phraseItems != null) {
        	phraseItems.moveToFirst();
        }
        return phraseItems;
        
    }
    
    /**
     *  Builder for get favorite from phrase_id
     *  PhraseID - phrase ID for get favorite.
     */
    public Cursor getFavoriteFromPhraseID(Long phraseId) { //Return Cursor
    	
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getFavoriteFromPhraseID(" + phraseId + ")");
    	}
    	
        // Returns only the favorite column, from one row at most, with the same status filter as
        // the other reads.
        Cursor mCursor =
            myDb.query(true, PHRASE_TABLE, 
    				new String[] {PHRASE_FAVORITE }, 
    				PHRASE_ID + " = " + phraseId + " AND " + PHRASE_STATUS + " > 0", 
    				null, null, null, null, null);
        if (mCursor != null) {
        	mCursor.moveToFirst();
        }
        return mCursor;
        
    }
    
    /**
     * Update Favorite from ID
     * phraseID
     * favorite
     */
    public Boolean updateFavorite(Long PhraseID, int favorite)
	{
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "updateFavorite(" + PhraseID + ", " + favorite +")");
    	}
    	// Only the favorite column is written; every other column of the row stays unchanged.
    	ContentValues args = new ContentValues();
		
		args.put(PHRASE_FAVORITE, favorite);
		
		// update returns the number of matched rows, so the result is false for an unknown id or
		// for a row with status 0 or less.
		int u = myDb.update(PHRASE_TABLE, args, PHRASE_ID + " = " + PhraseID + " AND " + PHRASE_STATUS +" > 0 ", null);
		
    	return u > 0;
    }
    
	/**
     * Builder for get favorite phrases.
     * sex - Sex
     * Phrase field
     */
    public Cursor getPhraseItemFromFavorite(String sex) {
    	
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getPhraseItemFromFavorite(" + sex + ")");
    	}
    	
    	String ws;
    	
    	if (sex.equalsIgnoreCase("female"))
    		ws = PHRASE_TRANS_P_F + " IS NOT NULL ";
    	else
    		ws = PHRASE_TRANS_P_M + " IS NOT NULL ";
    	
        Cursor cursor =
            myDb.query(true, PHRASE_TABLE, 
            			new String[] {PHRASE_ID, 
            							PHRASE_ENG, 
            							PHRASE_TIPS_MALE, PHRASE_TIPS_FEMALE,
            							PHRASE_TRANS_P_M, PHRASE_TRANS_P_F, PHRASE_TRANS_N_M, PHRASE_TRANS_N_F,
            							PHRASE_FAVORITE, PHRASE_VOICE,
            							PHRASE_STATUS
            						}, 
        					PHRASE_FAVORITE + " = 1 AND " + PHRASE_STATUS + " > 0 AND " + ws, 
        					null, null, null, null, null);
        if (cursor != null) {
        	cursor.moveToFirst();
        }
        return cursor;
        
    }
    
    public Cursor getPhraseItemsFromTitle(String title,String sex) {
		
    	if (DEBUG) {
    		Log.i(TAG, "Call " + "getPhraseItemsFromTitle(" + title + "," + sex + ")");
    	}
    	
    	String ws;
    	// Starts empty and always gets the status filter, which is appended after the sex clause
    	// in the WHERE text.
    	String Where = "";
    	String[] selectionArgs = null;
    	
    	if (sex.equalsIgnoreCase("female"))
    		ws = PHRASE_TRANS_P_F + " IS NOT NULL ";
    	else
    		ws = PHRASE_TRANS_P_M + " IS NOT NULL ";
    	
    	Where += " AND "+ PHRASE_STATUS + " > 0 ";
    	
		// A null title adds no LIKE clause, so every active phrase for the chosen sex is returned.
		// Otherwise the title is bound as a parameter inside %...%: "good" matches "Good morning",
		// since SQLite's LIKE ignores case for ASCII letters, and any % or _ in the title acts as
		// a wildcard.
		if (title != null) {
			Where += " AND " + PHRASE_ENG + " LIKE ? ";
			selectionArgs = new String[] {"%" + title + "%"};
		}
			
		
		// GROUP BY english collapses phrases that share the same English text into one row, and
		// SQLite takes the other columns from one of the grouped rows. The result is sorted
		// alphabetically by the English text.
		final String SQL = 	"SELECT " + 
								PHRASE_ID + ", " +
								PHRASE_ENG + ", " +
								PHRASE_TIPS_MALE + ", " + PHRASE_TIPS_FEMALE + ", " +
								PHRASE_TRANS_P_M + "," + PHRASE_TRANS_P_F + ", " + PHRASE_TRANS_N_M + ", " + PHRASE_TRANS_N_F + ", " +
								PHRASE_FAVORITE + ", " +
								PHRASE_VOICE + ", " +
								PHRASE_STATUS +
								" FROM " + PHRASE_TABLE +
								" WHERE " + ws + Where +
								" GROUP BY " + PHRASE_ENG +
								" ORDER BY " + PHRASE_ENG
								;
		
		Cursor mCursor = myDb.rawQuery(SQL, selectionArgs);
		
		if (DEBUG) {
			Log.i(TAG, "Call " + "getPhraseItemsFromTitle result(" + mCursor.getCount() + ")");
    	}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
    
}
