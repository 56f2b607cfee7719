/*
 * Reads and writes the books and bookmarks tables of an SQLite database that the caller opens and
 * passes to every method. Queries go through one-shot cursors that are closed before returning,
 * and book rows become Book objects through GetBookFromCursor. Deleting a book also deletes the
 * bookmarks whose book_id points to it. The reading position kept in a book row can be read and
 * written through the two static helpers without an instance.
 */
package ru.cydelio.informprotect.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.DataHolders.Book;
import ru.cydelio.informprotect.DataHolders.Bookmark;

public class DbOperations 
{
	
	private String TAG = "ru.cydelio.informprotect.support.DbOperations";
	
	public DbOperations()
	{
		
	}
	public ArrayList<Book> getBooks(SQLiteDatabase db, String login) 
	{	
		ArrayList<Book> r_books = new ArrayList<Book>();
		
		// An empty login returns an empty list without querying.
		if (login.equals("")) return r_books;
		
		// All rows are read and filtered by login in Java; a row that fails to map is logged and
		// skipped.
		Cursor query = db.rawQuery("SELECT * from books", null);
		query.moveToFirst();
		// moveToFirst on an empty cursor leaves it after the last row, so the do/while loop is
		// skipped.
		if (!query.isAfterLast()) 
		{
		    do 
		    {
		    	try
		    	{
		    		Book b = GetBookFromCursor(query);
		    		if (login.equals(b.login)) r_books.add(b);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    while (query.moveToNext());
		}
		query.close();
		
		return r_books; 
	}
	
	/**
	 * Returns the books flagged is_del from every login, using the same read-all-then-filter
	 * pattern as getBooks.
	 */
	public ArrayList<Book> getDelBooks(SQLiteDatabase db) 
	{	
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor query = db.rawQuery("SELECT * from books", null);
		query.moveToFirst();
		if (!query.isAfterLast()) 
		{
		    do 
		    {
		    	try
		    	{
		    		Book b = GetBookFromCursor(query);
		    		books.add(b);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    while (query.moveToNext());
		}
		query.close();
		ArrayList<Book> return_b = new ArrayList<Book>();
		for(Book b : books) if(b.isDel) return_b.add(b);
		
		return return_b; 
	}
	
	/**
	 * Returns the new _id narrowed to int, or -1 when the insert reports failure or throws.
	 */
	public int addBook(SQLiteDatabase db, Book b)
	{
		ContentValues values = new ContentValues();	
	    values.put("ext_id", b.ext_id);
	    values.put("is_video", b.isVideoBook);
	    values.put("name", b.name);
	    values.put("course_code", b.cources_code);
	    values.put("size", b.size);
	    values.put("position", b.position);
	    values.put("key", b.key);
	    values.put("is_del", b.isDel ? 1 : 0);
	    values.put("login", b.login);
		long id = -1;
		try
		{
			id = db.insert("books", null, values);
		}
		catch(Exception e)
		{
			Log.i(TAG + ".addBookToDB", "FINISH error " + e.getMessage());
		}
		return (int)id;
	}
	public void delBook(SQLiteDatabase db, int _id)
	{
		// Bookmarks of the book are removed along with it.
		db.delete("books", "_id=" + _id + " ", null);
		db.delete("bookmarks", "book_id=" + _id + " ", null);
	}
	public void editBook(SQLiteDatabase db, Book b)
	{
		ContentValues values = new ContentValues();	
	    values.put("ext_id", b.ext_id);
	    values.put("is_video", b.isVideoBook);
	    values.put("name", b.name);
	    values.put("course_code", b.cources_code);
	    values.put("size", b.size);
	    values.put("position", b.position);
	    values.put("key", b.key);
	    values.put("is_del", b.isDel ? 1 : 0);
	    values.put("login", b.login);
		// Every listed column is overwritten from b in the row whose _id equals b.id.
		db.update("books", values, "_id = ? ", new String[]{b.id + ""});
	}
	public static int getPositionToBookId(SQLiteDatabase db, int bookid)
	{
		// 0 is returned when no book has this id.
		int position = 0;
		Cursor query = db.rawQuery("SELECT position from books where _id=" + bookid, null);
		if (query.getCount() > 0)
		{
			query.moveToFirst();
			position = query.getInt(query.getColumnIndex("position"));
		}
		query.close();
		return position;
	}
	private Book GetBookFromCursor(Cursor query)
	{
		Book b = new Book();
		b.cources_code = query.getString(query.getColumnIndex("course_code"));
		b.key = query.getString(query.getColumnIndex("key"));
		b.ext_id = query.getInt(query.getColumnIndex("ext_id"));
		b.id = query.getInt(query.getColumnIndex("_id"));
		b.name = query.getString(query.getColumnIndex("name"));
		b.size = query.getLong(query.getColumnIndex("size"));
		b.position = query.getInt(query.getColumnIndex("position"));
		// Flags are stored as integers; only 1 reads as true, so any other value counts as false.
		b.isDel = query.getInt(query.getColumnIndex("is_del")) == 1;
		b.isVideoBook = query.getInt(query.getColumnIndex("is_video")) == 1;
		b.login = query.getString(query.getColumnIndex("login"));
		return b;
	}
	
	public List<Bookmark> getBookmarks(SQLiteDatabase db, int bookid) 
	{	
		List<DataHolders.Bookmark> list = new ArrayList<DataHolders.Bookmark>();
		Cursor query = db.rawQuery("SELECT * from bookmarks where book_id=" + bookid, null);
		query.moveToFirst();
		if (!query.isAfterLast()) 
		{
		    do 
		    {
		    	try
		    	{
		    		// Bookmark is built from _id, book_id, position and name, in that order.
		    		DataHolders.Bookmark b = new DataHolders.Bookmark(query.getInt(query.getColumnIndex("_id")),query.getInt(query.getColumnIndex("book_id")),query.getInt(query.getColumnIndex("position")),query.getString(query.getColumnIndex("name")));
		    		list.add(b);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    while (query.moveToNext());
		}
		query.close();
		Log.i("getBookmarks", "count="+list.size());
		return list; 
	}
	
	/**
	 * Debug dump of a whole table: each column name is padded to 20 characters, then "= value"
	 * follows, e.g. "name" plus 16 spaces then "= ...", with a dashed line after each row.
	 */
	public void printTableToLog(SQLiteDatabase db, String tableName)
	{
		String sql = "select * from " + tableName;
		Log.i(tableName, "SQL=" + sql);
		Cursor query = db.rawQuery(sql, null);
		query.moveToFirst();
		Log.i(tableName, "количество записей в таблице " + tableName + " = " + query.getCount());
		int icount = query.getColumnCount();
		if (query.isAfterLast() == false)
		do
		{
			for(int i = 0; i != icount; ++i)
			{
				String s = query.getColumnName(i);
				while(s.length() < 20) s = s + " ";
				s += "= ";
				s += query.getString(i);
				Log.i(tableName, s);
			}
			Log.i(tableName, "--------------------------------------------------");
		}
		while (query.moveToNext());
		query.close();
		Log.i(tableName, "printTable " + tableName + " FINISH ");
		return;
	}
	public DataHolders.Bookmark addBookmarkToDB(SQLiteDatabase db, int book_id, int position, String title)
	{
		ContentValues values = new ContentValues();
	    values.put("book_id", book_id);
	    values.put("name", title);
	    values.put("position", position);
	    
	   	try
	   	{
	   		// insert returns -1 on failure, so a bookmark may come back with _id -1; null is
	   		// returned only when the insert throws.
	   		int _id = (int)db.insert("bookmarks", null, values);
	   		return new DataHolders.Bookmark(_id, book_id, position, title);
	   	}
	   	catch(Exception e)
	   	{
	   		Log.i(TAG + ".addBookmarkToDB", "FINISH error " + e.getMessage());
	   	}
	   	return null;
	}
	public int delBookmark(SQLiteDatabase db, int _id)
	{
		// Returns the number of deleted rows, so 0 means no bookmark had that id.
		return db.delete("bookmarks", "_id=" + _id + " ", null);
	}
	
	//запоминаем позицию чтения книги
	public static void setPositionToBookId(SQLiteDatabase db, int book_id, int position)
	{
		ContentValues values = new ContentValues();	
		values.clear();
		values.put("position", position);
		// Only the position column changes; an unknown book_id updates nothing.
		db.update("books", values, "_id = ? ", new String[]{book_id + ""});
	}
	

}
