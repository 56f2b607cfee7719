/*
 * Supplies the rows of a book list, each showing the course code, title, size and download state
 * of one Book. getView inflates a row or reuses a recycled one, keeps its child views in a
 * ViewHolder stored as the row's tag, and passes the row to makeDataInHolder. makeDataInHolder
 * picks icons, colours and visible controls from the state that Utils.getBookState reports for the
 * book. The adapter works on the caller's list itself: delBook and sort change that list and call
 * notifyDataSetChanged, while setNewData, setFileSizeToPos and setProgressToHolder change data or
 * views without asking the list to redraw.
 */
package ru.cydelio.informprotect.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.DataHolders.Book;
import ru.cydelio.informprotect.R;

public class BooksAdapter extends BaseAdapter 
{
	/**
	 * The Activity supplies resources and the layout inflater, and its application is cast to App
	 * to read live download sizes.
	 */
	private Activity context;
	/**
	 * Replaced by the list passed to setNewData; removals and sorting here change that same
	 * caller-owned list.
	 */
	private List<Book> books = new ArrayList<Book>();
	
	public BooksAdapter(Activity c, List<Book> list)
	{
		super();
		context = c;
		setNewData(list);
	}
	public void setNewData(List<Book> list)
	{
		// The list is neither copied nor announced, so rows already on screen refresh only after
		// notifyDataSetChanged is called.
		books = list;
	}
	
	/**
	 * Stores the byte count on the first book whose id matches, and does nothing if none matches.
	 * The FileStateNotFull branch reads this value at the next bind, because no redraw is
	 * triggered here.
	 */
	public void setFileSizeToPos(long fileSize, int _id)
	{
		for(Book b : books)
		{
			if (b.id == _id)
			{
				b.fileSize = fileSize;
				break;
			}
		}
	}
	
	public void delBook(DataHolders.Book b)
	{
		books.remove(b);
		notifyDataSetChanged();
	}
	
	/**
	 * Carried as the tag of the delete button, so that the click listener can find the book bound
	 * to that row at the time of the click.
	 */
	public static class BookHolder
	{
		public Book book = null;
		public ViewHolder holder = null;
		public BookHolder(Book b, ViewHolder h)
		{
			book = b;
			holder = h;
		}
	}
	
	/**
	 * Caches the child views of one inflated row, so a reused row skips the findViewById lookups.
	 */
	public static class ViewHolder 
	{
	    public TextView course;
	    public TextView title;
	    public TextView size;
	    public TextView progress;
	    public ImageView download;
	    public ImageView del;
	    public LinearLayout load;
	    public LinearLayout item;
	    public ImageView icon;
	    public View rowView;
	    public ProgressBar bar;
	    public ImageView stop;
	}
	
	/**
	 * Switches a row to its in-progress look; progress is a percentage, matching the bar maximum
	 * of 100 set in getView.
	 */
	public void setProgressToHolder(ViewHolder holder,Book b, int progress)
	{
		holder.load.setVisibility(View.VISIBLE);
	    
	    holder.bar.setProgress(progress);
	    holder.progress.setText(progress+"%");
	    holder.download.setVisibility(View.GONE);
	    
	    holder.title.setText(b.name);
	    holder.del.setVisibility(View.GONE);
	}
	
	/**
	 * Sets defaults first (black text and icon, white background, stop hidden), then lets the
	 * state branch override them. Because rows are recycled, these defaults undo whatever a
	 * previous book's state left on the row.
	 */
	public void makeDataInHolder(Activity context, ViewHolder holder, final Book b, int bookState)
	{
	    holder.course.setText(b.cources_code);
	    // Size in bytes is shown as megabytes with two decimals, e.g. 5,242,880 bytes gives 5.00
	    // followed by the mb string; String.format uses the default locale, so the separator may
	    // be a comma.
	    holder.size.setText(String.format("%.2f", b.size / 1024.0 / 1024.0) + context.getResources().getString(R.string.mb));
	    holder.title.setText(b.name);
	    
	    holder.course.setTextColor(context.getResources().getColorStateList(R.drawable.item_text_black_color));
		holder.title.setTextColor(context.getResources().getColorStateList(R.drawable.item_text_black_color));
		holder.rowView.setBackgroundResource(R.drawable.item_background_white);
	    
	    if(b.isVideoBook) holder.icon.setImageResource(R.drawable.video_black);
		else holder.icon.setImageResource(R.drawable.book_black);
	    
	    holder.stop.setVisibility(View.GONE);
	    
	    // A state value matching no case keeps the defaults set above.
	    switch (bookState) 
	    {
			// not downloaded
			case Book.FileStateNone:
			    holder.load.setVisibility(View.GONE);
			    holder.download.setVisibility(View.VISIBLE);
			    holder.del.setVisibility(View.GONE);
				if (b.isVideoBook) holder.icon.setImageResource(R.drawable.video_gray);
				else holder.icon.setImageResource(R.drawable.book_gray);
			    holder.course.setTextColor(context.getResources().getColorStateList(R.drawable.item_text_gray_color));
				holder.title.setTextColor(context.getResources().getColorStateList(R.drawable.item_text_gray_color));				
			break;
			
			// downloaded
			case Book.FileStateFull:
			    holder.load.setVisibility(View.GONE);
			    holder.download.setVisibility(View.GONE);
			    holder.del.setVisibility(View.VISIBLE);
			    // The tag is reset on every bind, so a recycled row's delete button acts on the
			    // book it shows now.
			    holder.del.setTag(new BookHolder(b, holder));
			    holder.del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Reads the tag at click time; this local b hides the outer Book parameter.
					BookHolder b = (BookHolder)v.getTag();
					if (b != null)
					{
						// mode 2: delete dialog
						DialogUtility.DialogLoad dload = new DialogUtility.DialogLoad(context, context.getResources().getString(R.string.DOWNLOAD_DELETE), context.getResources().getString(R.string.Size) + " " + String.format("%.2f", b.book.fileSize / 1024.0 / 1024.0) + context.getResources().getString(R.string.mb), b.book, 2);
						dload.setCanceledOnTouchOutside(false);
						dload.show();
					}
				}
			    });
			break;
			
			// waiting for download
			case Book.FileStateNotFull:
			{
			    holder.rowView.setBackgroundResource(R.drawable.item_background_gray);
			    holder.load.setVisibility(View.VISIBLE);
			    
			    // Integer percentage of bytes already on disk: fileSize 3,000,000 of size
			    // 12,000,000 gives 300,000,000 / 12,000,000 = 25. The long division truncates
			    // before rounding, so 2,999,999 gives 24. A zero size yields 0 instead of dividing
			    // by zero.
			    int progress = b.size == 0?0:Math.round(b.fileSize * 100L / b.size);
			    
			    holder.bar.setProgress(progress);
			    holder.progress.setText(progress+"%");
			    holder.download.setVisibility(View.GONE);
			    holder.del.setVisibility(View.GONE);
			    // The stop control appears only once at least one whole percent is done.
			    if (progress != 0) holder.stop.setVisibility(View.VISIBLE);
			break;
			}
			
			// downloading
			case Book.FileStateDownloadNow:
			{
			    holder.rowView.setBackgroundResource(R.drawable.item_background_gray);
			    // Live byte count from the application for this book id; negative values are
			    // treated as 0 before the same percentage formula.
			    long size = ((App)context.getApplication()).getBookDownloadReadySize(b.id);
			    if (size < 0) size = 0;
			    setProgressToHolder (holder, b, b.size == 0?0:Math.round(size * 100L / b.size));
			break;
			}
		}
	    
	    Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		// Only the size bits of screenLayout are compared, so other flags in that field do not
		// affect the test.
		boolean small = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
		boolean normal = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
		boolean orientation = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
		
		// On small or normal screens in portrait, the size text and the icon get zero width to
		// save room. Otherwise they return to wrap-content and 32 dp, which also restores a
		// recycled row narrowed earlier.
		if (normal && orientation  || small && orientation)
		{
			holder.size.getLayoutParams().width = 0;
			holder.icon.getLayoutParams().width = 0;
		}
		else
		{
			holder.size.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		    holder.icon.getLayoutParams().width = Utils.dp2px(32, context);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		// With no recycled row, one is inflated and its views are looked up once; with a null
		// root, the inflate call returns the inflated row itself.
		if (convertView == null)
		{
			convertView = context.getLayoutInflater().inflate(R.layout.books_list_item, null, true);
			holder = new ViewHolder();
			holder.course = (TextView)convertView.findViewById(R.id.item_course);
			holder.icon =  (ImageView)convertView.findViewById(R.id.item_icon);
		    holder.title = (TextView)convertView.findViewById(R.id.item_title);
		    holder.size = (TextView)convertView.findViewById(R.id.item_size);
		    holder.download = (ImageView)convertView.findViewById(R.id.download_iv);
		    holder.del = (ImageView)convertView.findViewById(R.id.delete);
		    holder.stop = (ImageView)convertView.findViewById(R.id.stop);
		    holder.load = (LinearLayout)convertView.findViewById(R.id.item_load);
		    holder.item = (LinearLayout)convertView.findViewById(R.id.item_items);
		    holder.progress = (TextView)convertView.findViewById(R.id.item_progress);
		    holder.bar = (ProgressBar)convertView.findViewById(R.id.progressbar);
		    
		    holder.course.setTypeface(App.bold);
		    holder.title.setTypeface(App.regular);
		    holder.size.setTypeface(App.regular);
		    holder.progress.setTypeface(App.regular);
		    holder.rowView = convertView;
		    convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// The maximum of 100 matches the percentages computed in makeDataInHolder.
		holder.bar.setMax(100);
		makeDataInHolder(context, holder, books.get(position), Utils.getBookState(context, books.get(position)));
		
		return convertView;
	}

	@Override
	public int getCount() 
	{
		return books.size();
	}

	@Override
	public Book getItem(int position) 
	{
		return books.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The book's database _id serves as the list row id.
		return books.get(position).id;
	}
	
	public void sort()
	{
		// Sorts the shared list in place, by course code and then by name, and redraws.
		Collections.sort(books, new myCompator());
		notifyDataSetChanged();
	}
	
	class myCompator implements Comparator<Book>
	{
		@Override
		public int compare(Book a, Book b) 
		{
			// Titles are compared only within the same course code; otherwise the course codes
			// decide the order.
			if (a.cources_code.equals(b.cources_code)) return a.name.compareTo(b.name);
			else return a.cources_code.compareTo(b.cources_code); 
		}
	}
}
