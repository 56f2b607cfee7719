/*
 * Shows the signed-in user's list of books and drives sign-in, catalogue sync, downloads, key
 * fetching and deletion from it. onCreate wires the listeners and sets view visibility from the
 * stored sign-in flag; with "save me" set it goes on to the phone-state permission and then the
 * Authorize task. A successful Authorize stores the session, sends pending deletions, refreshes
 * the catalogue through getBooks and offers to resume partial downloads. Each server call runs in
 * an AsyncTask whose onPostExecute updates DbOperations and the shared books/booksAdapter fields,
 * which startAuth and getBooks replace outright. Download progress from DownloadService arrives as
 * broadcasts, received only between onResume and onPause, and is applied to the matching row by
 * setNewDataToList.
 */
package ru.cydelio.informprotect.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.utils.ApiGateway;
import ru.cydelio.informprotect.utils.BooksAdapter;
import ru.cydelio.informprotect.utils.DbOperations;
import ru.cydelio.informprotect.utils.DialogUtility.DialogAuth;
import ru.cydelio.informprotect.utils.DialogUtility.DialogContinue;
import ru.cydelio.informprotect.utils.DialogUtility.DialogError;
import ru.cydelio.informprotect.utils.DialogUtility.DialogExit;
import ru.cydelio.informprotect.utils.DialogUtility.DialogLoad;
import ru.cydelio.informprotect.utils.DownloadService;
import ru.cydelio.informprotect.utils.Utils;

public final class MainActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Book table helper; each query is given the shared database handle and, where it filters by
	 * user, the login.
	 */
	private DbOperations DbOp = new DbOperations();
	/**
	 * One handle from App, used by every task's onPostExecute on the main thread.
	 */
	private SQLiteDatabase database;
	public App globals;
	private Button authoriz;
	private ImageView exit;
	private ImageView like;
	private LinearLayout info_btn;
	private ListView list;
	/**
	 * Null until startAuth or a successful getBooks builds it; delBook's constructor checks for
	 * null before touching it.
	 */
	public BooksAdapter booksAdapter = null;
	/**
	 * Rows loaded from the database; setNewDataToList finds a book's list position by searching
	 * this list for its id.
	 */
	private ArrayList<DataHolders.Book> books;
	/**
	 * The three dot views of the loading indicator, filled in by Authorize.onPreExecute before the
	 * blink loop starts.
	 */
	private ImageView[] dotsArray;
	private LinearLayout dotsHolder;
	/**
	 * onRequestPermissionsResult acts only on this request code.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 1;
	private static final int REQUEST_WRITE_SETTINGS = 2;

	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;

	/**
	 * Created on the main thread, so every posted runnable runs there; it carries only the dot
	 * animation, and Authorize clears all of its callbacks at once.
	 */
	Handler handler = new Handler();
	private int totalDots = 3;
	/**
	 * Index of the next dot to blink, cycling 0, 1, 2 across ticks.
	 */
	private int currentDot = 0;

	/**
	 * Square layout sizes stepping one pixel at a time from the small dot size towards the big
	 * one, played forwards to grow a dot and backwards to shrink it.
	 */
	ArrayList<RelativeLayout.LayoutParams> dotLayouts;

	/**
	 * Also looked up with findViewById in onCreate, so the field is set either way.
	 */
	@BindView(R.id.swiperefresh)
	SwipeRefreshLayout swiperefresh;
	private RelativeLayout not_auth;

	/**
	 * Requested together by checkSDPermissions.
	 */
	private String storage_permissions[] = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_SETTINGS,
			Manifest.permission.READ_PHONE_STATE,};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The App object holds the sign-in flag, stored credentials, session and the "save me"
		// choice.
		globals = (App) getApplication();
		database = App.getDatabase();

		dotsHolder =(LinearLayout) findViewById(R.id.mainLoadingIndicatorHolder);
		like = (ImageView) findViewById(R.id.like_btn);
		exit = (ImageView) findViewById(R.id.exit_btn);
		info_btn = (LinearLayout) findViewById(R.id.info_company);
		authoriz = (Button) findViewById(R.id.button_authoriz);
		list = (ListView) findViewById(R.id.courses_listview);
		swiperefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		not_auth = (RelativeLayout) findViewById(R.id.not_auth);

		// Fonts come from static typefaces on App.
		authoriz.setTypeface(App.regular);
		((TextView)findViewById(R.id.textView1)).setTypeface(App.regular);
		((TextView)findViewById(R.id.textView2)).setTypeface(App.regular);
		((TextView)findViewById(R.id.aid_tv)).setTypeface(App.bold);
		((TextView)findViewById(R.id.info_tv)).setTypeface(App.bold);
		authoriz.setText(Html.fromHtml(getResources().getString(R.string.Authorisation)));

		// A tap looks up the book's current file state and lets clickOnBook choose what to do.
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickOnBook(Utils.getBookState(MainActivity.this, booksAdapter.getItem(position)), booksAdapter.getItem(position));
			}
		});
		// A long press acts only on partly downloaded books, offering a dialog in mode 2; for any
		// other state it returns false, so the press is not consumed.
		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DataHolders.Book book = booksAdapter.getItem(position);
				if (Utils.getBookState(MainActivity.this, book) == DataHolders.Book.FileStateNotFull) {
					// Shows bytes already on disk in megabytes, e.g. fileSize 5242880 / 1024 /
					// 1024 gives "5.00".
					DialogLoad dialogFragment = new DialogLoad(MainActivity.this, getResources().getString(R.string.DOWNLOAD_DELETE), getResources().getString(R.string.Size) + " " + String.format("%.2f",(double)book.fileSize/1024/1024) + MainActivity.this.getResources().getString(R.string.mb), book, 2);
					dialogFragment.setCanceledOnTouchOutside(false);
					dialogFragment.show();
					return true;
				}
				return false;
			}
		});

		// Pull-to-refresh reloads the catalogue; getBooks.onPostExecute stops the spinner whatever
		// the result.
		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshBook();
			}
		});

		info_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this, InfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
				// The package name is appended to the share text.
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getPackageName());
				startActivity(Intent.createChooser(share, getString(R.string.share)));
			}
		});

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogExit dialogFragment = new DialogExit(MainActivity.this, true);
				dialogFragment.setCanceledOnTouchOutside(false);
				dialogFragment.show();
			}
		});

		authoriz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogAuth dialogFragment = new DialogAuth(MainActivity.this);
				dialogFragment.setCanceledOnTouchOutside(false);
				dialogFragment.show();
			}
		});
		// Visibility is set from the stored flag at once, before any network reply.
		checkAuth();
		// Automatic sign-in only happens when the user chose to be remembered.
		if (globals.isSaveMe()) {
			checkPermissionsAndAuth();
		}


		// A four-finger touch on the background sends a plane across the screen
		final ImageView bgv = (ImageView) findViewById(R.id.image_bg_main);
		bgv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getActionMasked()) {
					case MotionEvent.ACTION_POINTER_DOWN:
						// Fires when a further finger goes down and four are on the screen.
						if(motionEvent.getPointerCount() == 4) {
							final ImageView xplane = new ImageView(MainActivity.this);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dp2px(300,MainActivity.this), Utils.dp2px(100, MainActivity.this));
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
							// Top margin is random between 50 and height minus 51 pixels, e.g. a
							// 1920 px display gives nextInt(1820) + 50, so 50 to 1869.
							params.setMargins(0, (new Random().nextInt(getWindowManager().getDefaultDisplay().getHeight() - 100)) + 50, 0, 0);
							xplane.setLayoutParams(params);
							xplane.setImageResource(R.drawable.xplane);
							((RelativeLayout)bgv.getParent()).addView(xplane);
							// Starts fully off the left edge (image width plus 100 px) and ends
							// 100 px past the right edge, taking 5 seconds.
							TranslateAnimation animation = new TranslateAnimation(-Utils.dp2px(300,MainActivity.this) - 100, getWindowManager().getDefaultDisplay().getWidth() + 100, 0, 0);
							animation.setDuration(5000);
							animation.setFillAfter(true);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								// Removing the view at the end keeps repeated planes from piling
								// up in the layout.
								@Override
								public void onAnimationEnd(Animation animation) {
									((RelativeLayout)bgv.getParent()).removeView(xplane);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}
							});
							xplane.startAnimation(animation);
						}
					// The case has no break and falls through here, so the listener never consumes
					// a touch.
					default:
						return false;
				}
			}
		});
	}

	/**
	 * Runs only on API 23 and later, and asks only when both read and write storage are ungranted.
	 * When rationales are due for both it shows an explanation dialog whose OK button requests all
	 * four permissions with code 0; otherwise it requests them with
	 * MY_PERMISSIONS_REQUEST_STORAGE. onRequestPermissionsResult does nothing for either code.
	 */
	private void checkSDPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.READ_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("To get storage access you have to allow us access to your sd card content.");
						builder.setTitle("Storage");
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityCompat.requestPermissions(MainActivity.this,
												storage_permissions, 0);
									}
								});
						builder.show();
					} else
						ActivityCompat.requestPermissions(this, storage_permissions, 0);
				} else {
					ActivityCompat.requestPermissions(
							this,
							storage_permissions,
							MY_PERMISSIONS_REQUEST_STORAGE);
				}
			}
		}
	}

	/**
	 * Credentials must be saved before the overload below runs, because startAuth reads them back
	 * from globals.
	 */
	public void checkPermissionsAndAuth(String login, String pass) {
		checkSDPermissions();
		globals.saveAuthData(login, pass);
		checkPermissionsAndAuth();
	}

	/**
	 * If phone-state access is already granted, sign-in starts now; otherwise the request's result
	 * callback starts it. The WRITE_SETTINGS check runs in both cases and does not hold up
	 * sign-in.
	 */
	private void checkPermissionsAndAuth() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
		} else {
			startAuth(globals.getUserLogin(), globals.getUserPass());
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, REQUEST_WRITE_SETTINGS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_PHONE_STATE:{
				// A denial or an empty result array leaves the user signed out without any
				// message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startAuth(globals.getUserLogin(), globals.getUserPass());
				}
				break;
			}
		}
	}

	/**
	 * The list and exit button show only when signed in; otherwise the sign-in placeholder takes
	 * their place.
	 */
	public void checkAuth() {
		if(globals.isAuth()) {
			list.setVisibility(LinearLayout.VISIBLE);
			exit.setVisibility(LinearLayout.VISIBLE);
			not_auth.setVisibility(RelativeLayout.GONE);
		}
		else {
			list.setVisibility(LinearLayout.INVISIBLE);
			exit.setVisibility(LinearLayout.INVISIBLE);
			not_auth.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * Gathers the current user's books whose files are only partly on disk and offers one resume
	 * dialog for all of them; with none it shows nothing.
	 */
	private void checkContinueLoad() {
		boolean isListCreate = false;
		ArrayList<DataHolders.Book> rbooks = new ArrayList<>();
		ArrayList<DataHolders.Book> allbooks = DbOp.getBooks(database, globals.getUserLogin());
		for(DataHolders.Book book: allbooks){
			if(Utils.getBookState(MainActivity.this, book) == DataHolders.Book.FileStateNotFull){
				rbooks.add(book);
				isListCreate = true;
			}
		}

		if (isListCreate){
			DialogContinue dialogFragment = new DialogContinue(this, rbooks);
			dialogFragment.setCanceledOnTouchOutside(false);
			dialogFragment.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of finishing this activity, so it stays
		// on the task stack.
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A missing file only shows a toast. With an empty key it fetches one first; getKeyBooks
	 * stores it and calls back here with isOpen true. Video books go to the video player, others
	 * to the PDF reader, both given the absolute path and the book.
	 */
	private void openBook(DataHolders.Book book) {
		File bookPath = Utils.getFileToBook(this, book);
		if(!bookPath.exists()) {
			Toast.makeText(getBaseContext(), R.string.Book_not_found_error, Toast.LENGTH_LONG).show();
		} else {
			if(book.key.equals("")) {
				new getKeyBooks(book, true).execute();
			} else {
				Intent intent;
				if (book.isVideoBook) {
					intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
				} else {
					intent = new Intent(MainActivity.this, PDFReaderActivity.class);
				}
				intent.putExtra(Constants.PATH, bookPath.getAbsolutePath());
				intent.putExtra(Constants.BOOK, book);
				startActivity(intent);
			}
		}
	}

	/**
	 * Maps the file state to an action: no file offers a download of the full size, a full file
	 * opens directly, a partial file offers a resume of the remaining bytes, and an active
	 * download offers a pause showing its percentage.
	 */
	private void clickOnBook(int book_state, DataHolders.Book book){
		DialogLoad dialogFragment = null;
		switch(book_state) {
			case DataHolders.Book.FileStateNone:{
				String message = getResources().getString(R.string.Size) + " " + String.format("%.2f", (double) book.size / 1024 / 1024) + getResources().getString(R.string.mb);
				dialogFragment = new DialogLoad(MainActivity.this, getResources().getString(R.string.Download), message, book, 0);
				break;
			}
			case DataHolders.Book.FileStateFull:{
				openBook(book);
				return;
			}
			case DataHolders.Book.FileStateNotFull:{
				// Remaining megabytes, e.g. size 10485760 and fileSize 4194304 leave 6291456
				// bytes, shown as "6.00".
				String message = getResources().getString(R.string.DOWNLOAD_LEFT) + " " + String.format("%.2f", (double) (book.size - book.fileSize) / 1024 / 1024) + getResources().getString(R.string.mb);
				dialogFragment = new DialogLoad(MainActivity.this, getResources().getString(R.string.DOWNLOAD_RELOAD), message, book, 0);
				break;
			}
			case DataHolders.Book.FileStateDownloadNow:{
				// E.g. 3 MB of 12 MB on disk gives 300 / 12 = 25, shown as "25%".
				String message = String.valueOf(Math.round((book.fileSize * 100) / book.size)) + "%";
				dialogFragment = new DialogLoad(MainActivity.this, getResources().getString(R.string.DOWNLOAD_PAUSE), message, book, 1);
				break;
			}
		}

		assert dialogFragment != null;
		dialogFragment.setCanceledOnTouchOutside(false);
		dialogFragment.show();
	}

	/**
	 * The download link must be fetched first; getLinkBooks starts DownloadService once it has
	 * one.
	 */
	public void startDownload(DataHolders.Book book) {
		new getLinkBooks(book, this).execute();
	}

	/**
	 * Authorize runs in the background while the cached books for this login are shown at once, so
	 * the list appears before the server replies.
	 */
	private void startAuth(String login, String password) {
		new Authorize(login, password).execute();
		books = DbOp.getBooks(database, login);
		booksAdapter = new BooksAdapter(MainActivity.this, books);
		booksAdapter.sort();
		list.setAdapter(booksAdapter);
	}

	public void delBook(DataHolders.Book book) {
		new delBook(book).execute();
	}

	/**
	 * Calls checkSDPermissions first; the catalogue fetch does not wait for the user's answer.
	 */
	public void refreshBook() {
		checkSDPermissions();
		new getBooks().execute();
	}

	/**
	 * A non-null session means the server answered; a null one means sign-in failed and errors
	 * says why.
	 */
	private class Authorize extends AsyncTask<Void, Void, Void> {
		private String login;
		private String pass;
		private String session;
		private DataHolders.Errors errors;
		public Authorize(String login, String pass) {
			this.login = login;
			this.pass = pass;
			errors = new DataHolders.Errors();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dotsHolder.setVisibility(View.VISIBLE);

			dotsArray = new ImageView[totalDots];
			dotsArray[0] = (ImageView)dotsHolder.findViewById(R.id.splashDot1);
			dotsArray[1] = (ImageView)dotsHolder.findViewById(R.id.splashDot2);
			dotsArray[2] = (ImageView)dotsHolder.findViewById(R.id.splashDot3);

			// E.g. a 12 px small dot and a 24 px big dot give delta 12, so twelve sizes from 12 to
			// 23 px.
			int min = Utils.dp2px(SplashActivity.SMALL_DOT_RADIUS, MainActivity.this);
			int delta = Utils.dp2px(SplashActivity.BIG_DOT_RADIUS, MainActivity.this) - min;
			dotLayouts = new ArrayList<>(delta);
			for(int i = 0; i < delta; i++) dotLayouts.add(new RelativeLayout.LayoutParams(min + i, min + i));

			startDotsFadeIn();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The network call runs off the main thread; errors is filled in as a side effect.
			session = new ApiGateway(MainActivity.this).Authorize(login, pass, errors);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stops the dot blink loop and any grow or shrink steps still pending.
			handler.removeCallbacksAndMessages(null);
			dotsHolder.setVisibility(View.GONE);
			if(session != null) {
				if(!session.equals(Constants.WRONG_CODE)) {
					not_auth.setVisibility(RelativeLayout.GONE);
					// The session must be stored before refreshBook, since getBooks reads it in
					// its constructor.
					globals.saveAuthData(login, pass);
					globals.setUserSession(session);
					globals.setAuth(true);
					checkAuth();
					// Books marked deleted while offline are sent to the server now; each one is
					// removed from the list at once by the delBook constructor.
					ArrayList<DataHolders.Book> delBooks = DbOp.getDelBooks(database);
					for (DataHolders.Book book: delBooks){
						delBook(book);
					}
					refreshBook();
					checkContinueLoad();
				} else{//мобильный код не подошел
					books = DbOp.getBooks(database, globals.getUserLogin());
					booksAdapter = new BooksAdapter(MainActivity.this, books);
					booksAdapter.sort();
					list.setAdapter(booksAdapter);
				}
			} else if (!globals.isSaveMe()) not_auth.setVisibility(RelativeLayout.VISIBLE);
			if(errors.isError) showError(errors);
		}
	}


	/**
	 * Keeps the local book table in step with the server list, matching books by ext_id.
	 */
	private class getBooks extends AsyncTask<Void, Void, Void> {
		private String session;
		private ArrayList<DataHolders.Book> data;
		private DataHolders.Errors errors;
		public getBooks() {
			// The session is read on the calling thread when the task is built, not when it runs.
			session = globals.getSession();
			errors = new DataHolders.Errors();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			data = new ApiGateway(MainActivity.this).getBooksList(session, true, errors);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Null data means the request failed, and the table and list stay as they were.
			if(data != null) {
				ArrayList<DataHolders.Book> oldBooks = DbOp.getBooks(database, globals.getUserLogin());
				for(DataHolders.Book nbook: data){
					boolean isBookAdd = true;
					for(DataHolders.Book obook: oldBooks){
						if (nbook.ext_id == obook.ext_id) {
							isBookAdd = false;
							break;
						}
					}
					if (isBookAdd){
						// New server books are inserted and get their local id from the insert.
						nbook.id = DbOp.addBook(database, nbook);
					}
				}
				for(DataHolders.Book obook: oldBooks){
					boolean isBookDel = true;
					for(DataHolders.Book nbook: data){
						if (obook.ext_id == nbook.ext_id) {
							isBookDel = false;
							break;
						}
					}
					if (isBookDel){
						// Local rows whose ext_id the server no longer lists are deleted.
						DbOp.delBook(database, obook.id);
					}
				}
				// Reloaded from the table so the adapter sees the ids assigned above.
				books = DbOp.getBooks(database, globals.getUserLogin());
				booksAdapter = new BooksAdapter(MainActivity.this, books);
				booksAdapter.sort();
				list.setAdapter(booksAdapter);
			}
			if(swiperefresh != null){
				swiperefresh.setRefreshing(false);
			}
			if(errors.isError) showError(errors);
		}
	}

	/**
	 * Fetches a book's key and stores it in the table; with isOpen set it then opens the book.
	 */
	private class getKeyBooks extends AsyncTask<Void, Void, Void> {
		private String session;
		private DataHolders.Book book;
		private String data;
		private DataHolders.Errors errors;
		private boolean isOpen = false;
		public getKeyBooks(DataHolders.Book book, boolean isOpen) {
			session = globals.getSession();
			this.book = book;
			this.isOpen = isOpen;
			errors = new DataHolders.Errors();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			data = new ApiGateway(MainActivity.this).getBookKey(session, book.ext_id, errors);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// A null key with a no-connection error, or with no error at all, shows the "no key"
			// toast rather than the error.
			if(data != null) {
				book.key = data;
				DbOp.editBook(database,book);
				if(isOpen) {
					openBook(book);
					if(errors.isError) showError(errors);
				}
			}
			else if(errors.isError &&
					!errors.ErrorText.equalsIgnoreCase(getString(R.string.toast_no_connection))) showError(errors);
			else Toast.makeText(MainActivity.this, R.string.toast_not_key,
					Toast.LENGTH_SHORT).show();
		}
	}

	private class getLinkBooks extends AsyncTask<Void, Void, Void> {
		private String session;
		private DataHolders.Book book;
		private String data;
		private DataHolders.Errors errors;
		/**
		 * The activity itself, passed by startDownload, and cast back to MainActivity below.
		 */
		private Context context;
		public getLinkBooks(DataHolders.Book book, Context context) {
			session = globals.getSession();
			this.book = book;
			errors = new DataHolders.Errors();
			this.context = context;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			data = new ApiGateway(MainActivity.this).getBookLink(session, book.ext_id, true, errors);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(data != null) {
				book.file = Utils.getFileToBook(context, book);
				int percent = 0;
				// An existing partial file gives the resume percentage, e.g. 2 MB of 8 MB gives
				// 25; otherwise an empty file is created and any failure to create it is ignored.
				if(book.file.exists()) {
					percent = Math.round((book.file.length() * 100)/book.size);
				} else {
					try {
						book.file.createNewFile();
					}
					catch(Exception e) {

					}
				}
				((MainActivity)context).setNewDataToList(book.id, false, false, percent, book.file.length());
				// The download URL is the server name, the books path and the link returned by the
				// server.
				book.url = Constants.SERVER_NAME + Constants.ENC_BOOKS + data;
				// The whole book, with its file and URL, is handed to the service as an extra.
				Intent bookintent = new Intent(context, DownloadService.class);
				bookintent.putExtra(Constants.BOOK, book);
				context.startService(bookintent);
			}
			if(errors.isError) showError(errors);
		}
	}

	/**
	 * The constructor runs on the calling thread and marks the book deleted locally before the
	 * request, so a failed request leaves it marked and the next successful sign-in sends it
	 * again.
	 */
	private class delBook extends AsyncTask<Void, Void, Void> {
		private String session;
		private DataHolders.Book book;
		private boolean data = false;
		private DataHolders.Errors errors;
		public delBook(DataHolders.Book book) {
			session = globals.getSession();
			this.book = book;
			errors = new DataHolders.Errors();
			if(booksAdapter != null) {
				booksAdapter.delBook(book);
			}
			book.isDel = true;
			DbOp.editBook(database,book);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			data = new ApiGateway(MainActivity.this).delBook(session, book.ext_id, errors);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Only a confirmed server deletion removes the row from the table.
			if(data) {
				DbOp.delBook(database,book.id);
			}
			if(errors.isError) showError(errors);
		}
	}

	/**
	 * The errors object decides between a short toast and a dialog that needs dismissing.
	 */
	private void showError(DataHolders.Errors errors) {
		if(errors.isToast)
			Toast.makeText(this, errors.ErrorText, Toast.LENGTH_SHORT).show();
		else {
			DialogError dialogFragment = new DialogError(this, errors.ErrorText);
			dialogFragment.setCanceledOnTouchOutside(false);
			dialogFragment.show();
		}
	}

	/**
	 * Finds the book by id in books and redraws its row: a stop without success marks it partial;
	 * a successful stop fetches its key without opening it and marks it full; otherwise it shows
	 * as downloading. A size of -1 means unknown and leaves the stored size alone. It returns
	 * after the first match, so an unknown id changes nothing.
	 */
	public void setNewDataToList(int id, boolean isStop, boolean isSucc, int percent, long size) {
		for(int i = 0; books != null && i<books.size(); i++) {
			if(list != null && books.get(i).id == id) {
				if (size != -1 && booksAdapter != null) booksAdapter.setFileSizeToPos(size, id);
				BooksAdapter.ViewHolder holder = (BooksAdapter.ViewHolder)
						list.getAdapter().getView(i, null, list).getTag();
				if(holder != null) {
					if (isStop) {
						if (!isSucc) booksAdapter.makeDataInHolder(this, holder, books.get(i), DataHolders.Book.FileStateNotFull);
						else {
							new getKeyBooks(books.get(i), false).execute();
							booksAdapter.makeDataInHolder(this, holder, books.get(i), DataHolders.Book.FileStateFull);
						}
					} else booksAdapter.makeDataInHolder(this, holder, books.get(i), DataHolders.Book.FileStateDownloadNow);
				}
				booksAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any missing extra falls back to these defaults, e.g. no "curSize" gives -1, so the
			// size update is skipped.
			boolean isStop = intent.getBooleanExtra("isstop", false);
			int id = intent.getIntExtra("bookid", -1);
			int percent = intent.getIntExtra("progress", 0);
			boolean isSucc = intent.getBooleanExtra("successfull", false);
			long fileSize = intent.getLongExtra("curSize", -1);
			setNewDataToList(id, isStop, isSucc, percent, fileSize);
		}
	};

	@Override
	protected void onResume() {
		dotsHolder.setVisibility(View.GONE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_DOWNLOAD_PROGRESS);
		// Registered here and unregistered in onPause, so progress arrives only while visible;
		// notifyDataSetChanged below redraws rows from the adapter's data on return.
		registerReceiver(receiver, intentFilter);
		if (booksAdapter != null) {
			booksAdapter.notifyDataSetChanged();
		}
		// Re-applies visibility in case the sign-in state changed while the activity was hidden.
		checkAuth();
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	/**
	 * Fades the indicator in over 200 ms, then posts a runnable that blinks the current dot, moves
	 * on to the next one cyclically and posts itself again every DOTS_CHANGE_DELAY until Authorize
	 * clears the handler.
	 */
	public void startDotsFadeIn() {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(200);
		dotsHolder.startAnimation(fadeIn);
		dotsHolder.setVisibility(View.VISIBLE);

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < totalDots; i++) {
					if (i == currentDot) {
						blinkDot(dotsArray[i]);
					}
				}
				currentDot++;
				if (currentDot >= totalDots){
					currentDot = 0;
				}
				handler.postDelayed(this, SplashActivity.DOTS_CHANGE_DELAY);
			}
		});
	}

	public void blinkDot(View target) {
		// Integer division spreads about 150 ms over the steps, e.g. 12 sizes give 12 ms per step,
		// roughly 144 ms to grow and as long to shrink.
		final int iterationTime = 150 / dotLayouts.size();

		// Steps the dot back down through the sizes in reverse order
		class Shrink implements Runnable {
			View v;
			int cnt;
			final int iterationTime;
			final MainActivity activity;

			Shrink(MainActivity activity, View v, int iterationTime){
				this.activity = activity;
				this.iterationTime = iterationTime;
				this.cnt = 0;
				this.v = v;
			}

			public void run() {
				if (cnt < activity.dotLayouts.size()) {
					// cnt 0 takes the last (largest) size and moves down to index 0.
					v.setLayoutParams(activity.dotLayouts.get(activity.dotLayouts.size() - 1 - cnt++));
					activity.handler.postDelayed(this, iterationTime);
				}
			}
		}

		// Steps the dot up through every size, then schedules Shrink one step later.
		class Grow implements Runnable {
			View v;
			int cnt = 0;
			Grow(View v){
				this.v = v;
			}
			public void run() {
				if(cnt < dotLayouts.size()){
					v.setLayoutParams(dotLayouts.get(cnt++));
					handler.postDelayed(this, iterationTime);
				} else {
					handler.postDelayed(new Shrink(MainActivity.this, v, iterationTime), iterationTime);
				}
			}

		}

		handler.post(new Grow(target));
	}
}
