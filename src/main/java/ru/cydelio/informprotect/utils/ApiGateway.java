/*
 * Wraps the server's JSON-over-POST API for signing in and for listing, linking, keying and
 * deleting books. Each public book call first makes sure a session exists, signing in with the
 * saved login and password when the given session is empty, and then sends its parameters through
 * one of the two loadJsonMsgObj overloads. Responses with error_code 0 are stored in the app's
 * memory and file caches under a key built from the URL and the non-session parameters. The
 * overload without isNew can answer from those caches, and it falls back to the file cache when
 * the network fails. An error_code of 7 makes the caller sign in again, store the new session and
 * call itself again; getErrors turns other codes into localized text.
 */
package ru.cydelio.informprotect.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.common.Constants;

public class ApiGateway {
	private Context context;
	private SharedPreferences sPref;
	private App globals;
	/**
	 * Shared by every HttpClient this instance creates; getBookLink raises both timeouts to 60000
	 * ms on this object and does not restore them, so any later requests on the same instance keep
	 * the longer timeouts.
	 */
	private HttpParams httpParams;

	public ApiGateway(Context context) {
		this.context = context;
		// The context must be an Activity, or this cast throws; Authorize casts it again to get
		// the device id.
		globals = (App) (((Activity) this.context).getApplication());
		// The file cache must exist before the loaders call getTextFileCache, so it is created
		// here when the app has not done so yet.
		if (globals.getTextFileCache() == null) {
			globals.initializeFileCache();
		}
		sPref = globals.getMySharedPreferences();
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, Constants.TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, Constants.TIMEOUT_MILLISEC);
	}

	/**
	 * Stores the session in two places, the preferences and the App global; commit writes
	 * synchronously, so the value is on disk before any retry that follows.
	 */
	private void setNewSession(String newSessionId) {
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(Constants.SESSION, newSessionId);
		ed.commit();
		globals.setUserSession(newSessionId);
	}

	private JSONObject loadJsonMsgObj(final String link,
			Map<String, String> params) {
		// Cache key is the URL followed by "#key#value" for every parameter except session, so the
		// entry still matches after a re-login. For example, link L with {session:"abc",
		// book_id:"5"} gives "L#book_id#5". Parameter order follows HashMap iteration.
		String cache_id = link;
		Set set = params.entrySet();
		// Get an iterator
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			if (!((String) me.getKey()).equals("session")) {
				cache_id += "#" + (String) me.getKey() + "#"
						+ (String) me.getValue();
			}
		}
		try { // Ищем в кеше текстовик
			// A memory-cache hit skips the network entirely, so a cached answer is returned
			// however old it is.
			String s = globals.getTextMemoryCache().get(cache_id);
			if (s == null) { // Если в кеше символьника нет
				HttpClient httpclient = new DefaultHttpClient(httpParams);

				HttpPost post = new HttpPost(link);
				JSONObject holder = new JSONObject();
				for (Map.Entry<String, String> ent : params.entrySet()) {
					holder.put(ent.getKey(), ent.getValue());
				}

				Log.d("API", "=>" + params.keySet());
				StringEntity se = new StringEntity(holder.toString());
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				post.setEntity(se);

				HttpResponse response = httpclient.execute(post);

				InputStream iStream = response.getEntity().getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						iStream, "UTF-8"));
				StringBuilder total = new StringBuilder();
				String line;
				// Reading stops at the end of the stream or at the first empty line, and lines are
				// joined without separators.
				while ((line = rd.readLine()) != null && line.length() != 0) {
					total.append(line);
				}
				rd.close();
				iStream.close();
				s = total.toString();
				Log.d("API", "<=" + s.length() + " chars");
				
				// Only a non-empty body whose error_code is 0 is cached. A body such as
				// {"error_code":7} is still returned to the caller but never stored. A body that
				// is not JSON throws here, and the general catch below returns null.
				if (s.length() > 0 && new JSONObject(s).optInt("error_code", -1) == 0) {
					// Обновляем кеши
					globals.getTextMemoryCache().put(cache_id, s);
					globals.getTextFileCache().putContent(cache_id, s);
				}
			}
			// Парсим JSON и возвращаем
			return new JSONObject(s);
		} catch (IOException e) {
			// Network failures (timeouts, refused connections) are answered from the file cache,
			// and the entry's date is added as _lastUpdate. If the cached text cannot be parsed,
			// null is returned.
			Log.e("HTTP", "Error w/request: " + e.getMessage());
			// Если ошибка загрузки, пытаемся загрузить данные из файлового кеша
			LVT_FileCache.FileCache fce = globals.getTextFileCache().getContent(
					cache_id);
			String s = fce.content;
			try {
				JSONObject json = new JSONObject(s);
				json.put("_lastUpdate", fce.date);
				return json;
			} catch (JSONException e1) {
				Log.e("JSON", "Error w/file from cache: " + e1.getMessage());
				return null;
			}
		} catch (Exception e) {
			// Every other failure yields null, which callers report as no connection.
			Log.e("JSON", "Error w/file: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Always goes to the network and has no cache fallback. With isNew true the response is never
	 * cached, which is used for sign-in and for the first request after a fresh session. With
	 * isNew false a successful response refreshes both caches.
	 */
	private JSONObject loadJsonMsgObj(final String link,
			Map<String, String> params, Boolean isNew) {
		try {
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost post = new HttpPost(link);
			JSONObject holder = new JSONObject();
			for (Map.Entry<String, String> ent : params.entrySet()) {
				holder.put(ent.getKey(), ent.getValue());
			}
			Log.d("API", "link: " + link);
			Log.d("API", "=>" + params.keySet());
			StringEntity se = new StringEntity(holder.toString());
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			post.setEntity(se);

			HttpResponse response = httpclient.execute(post);

			InputStream iStream = response.getEntity().getContent();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					iStream, "UTF-8"));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null && line.length() != 0) {
				total.append(line);
			}
			rd.close();
			iStream.close();
			String s = total.toString();
			Log.d("API", "<=" + s.length() + " chars");
			if (!isNew) {
				// The key is built the same way as in the other overload, so the cache-reading
				// path finds what is written here.
				String cache_id = link;
				if (s.length() > 0 && new JSONObject(s).optInt("error_code", -1) == 0) {
					for (Map.Entry<String, String> par : params.entrySet()) {
						if (!par.getKey().equals("session")) {
							cache_id += "#" + par.getKey() + "#"
									+ par.getValue();
						}
					}
					// Обновляем кеши
					globals.getTextMemoryCache().put(cache_id, s);
					globals.getTextFileCache().putContent(cache_id, s);
				}
			}
			return new JSONObject(s);
		} catch (Exception e) {
			Log.e("JSON", "Error w/file1: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the session on error_code 0, Constants.WRONG_CODE on any other code, and null when
	 * the request fails or the expected field is missing. The password is sent as sha1(uppercased
	 * md5(password) + login). errors is only filled when it is non-null.
	 */
	@SuppressLint("DefaultLocale")
	public String Authorize(String login, String password,
			DataHolders.Errors errors) {
		Map<String, String> par = new HashMap<String, String>();
		par.put("login", login);
		par.put("pass",
				Utils.sha1(Utils.md5(password).toUpperCase() + login));
		par.put("device_id", Utils.getDeviceID((Activity) context));
		par.put("app_type", "android");
		try {
			// If the package lookup fails, app_ver is left out and the request still goes ahead.
			par.put("app_ver", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// isNew is true, so the credential response is never cached.
		JSONObject obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.AUTHENTIFICATION, par,
				true);
		String res = null;
		if (obj != null) {
			try {
				if (obj.getInt("error_code") == 0) {
					res = obj.getString("session");
				} else {
					res = Constants.WRONG_CODE;
					if (errors != null) {
						getErrors(obj, errors);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (errors != null) {
				errors.isError = true;
				errors.ErrorText = globals.getResources().getString(
						R.string.toast_no_connection);
			}
		}
		return res;
	}

	public ArrayList<DataHolders.Book> getBooksList(String SessionId,
			boolean isForceNetwork, DataHolders.Errors errors) {
		// Replacing a null errors lets the code below write to it unconditionally.
		if (errors == null) {
			errors = new DataHolders.Errors();
		}
		Map<String, String> par = new HashMap<String, String>();
		JSONObject obj;
		ArrayList<DataHolders.Book> res = null;
		boolean newSession = false;
		// With no session, the stored credentials are used; if they are absent, null is returned
		// with no error set. If sign-in fails, the request still goes out with the original empty
		// or null session.
		if (SessionId == null || SessionId.equals("")) { // Если сессии нет
			String login = sPref.getString(Constants.LOGIN, null);
			String password = sPref.getString(Constants.PASS, null);
			if (login != null && password != null) {
				String session = Authorize(login, password, null);
				if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код вернул
														// сервер
					setNewSession(session);
					SessionId = session;
					newSession = true;
				}
			}else{
				return null;
			}
		}

		par.put("session", SessionId);
		// Three modes. Forced requests go to the network and refresh the caches; the first request
		// with a fresh session goes to the network without caching; otherwise the caches are tried
		// first.
		if (isForceNetwork) { // если нужно обновлять из сети
			obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_ALL_BOOKS, par,
					false);
		} else if (newSession) {
			obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_ALL_BOOKS, par,
					true);
		} else {
			obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_ALL_BOOKS, par);
		}

		if (obj != null) {
			try {
				// Each entry must carry id, name, size and course_code, or a JSONException ends
				// the whole list; isVideo is optional and defaults to false.
				if (obj.getInt("error_code") == 0) { // если
																		// все
																		// ок
					res = new ArrayList<DataHolders.Book>(); // в масиве книг
																// будем хранить
																// все книги,
																// пришедшие с
																// сервера
					JSONArray books = obj.getJSONArray("books");
					for (int i = 0; i < books.length(); i++) {
						JSONObject b = books.getJSONObject(i);
						// сформируем из присланного свою книгу
						DataHolders.Book bk = new DataHolders.Book();
						bk.ext_id = b.getInt("id");
						bk.name = b.getString("name");
						bk.size = b.getLong("size");
						bk.cources_code = b.getString("course_code");
						bk.login = globals.getUserLogin();
						bk.isVideoBook = b.optBoolean("isVideo", false);
						res.add(bk); // добавим ее в список
					}
				} else if (obj.getInt("error_code") == 7) {
					// тут нужно залогиниться и повторить запрос
					if (globals.getUserLogin().length() > 0
							&& globals.getUserPass().length() > 0) {
						// Re-login uses the credentials held in App, not those in preferences, and
						// the retry forces the network so a cached error is not replayed. If
						// re-login fails, the result stays null and errors is left untouched.
						String session = Authorize(globals.getUserLogin(),
								globals.getUserPass(), null);
						if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код
																// вернул сервер
							setNewSession(session);
							res = getBooksList(session, true, errors);
						}
					}
				} else {
					getErrors(obj, errors);
				}
			} catch (JSONException e) {
				// A malformed list discards any partial result and reports the server's error_code
				// through getErrors.
				e.printStackTrace();
				res = null;
				getErrors(obj, errors);
			}
		} else {
			errors.isError = true;
			errors.ErrorText = globals.getResources().getString(
					R.string.toast_no_connection);
		}
		return res;
	}

	/**
	 * Unlike getBooksList, errors is not replaced when null, and the error paths write to it, so
	 * callers must pass an instance.
	 */
	public String getBookLink(String SessionId, int book_id,
			boolean isForceNetwork, DataHolders.Errors errors) { // получение
																	// ссылки на
																	// книгу
		Map<String, String> par = new HashMap<String, String>();
		JSONObject obj;
		String res = null;
		boolean newSession = false;
		if (SessionId == null || SessionId.equals("")) { // Если сессии нет
			String login = sPref.getString(Constants.LOGIN, null);
			String password = sPref.getString(Constants.PASS, null);
			if (login != null && password != null) {
				String session = Authorize(login, password, null);
				if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код вернул
														// сервер
					setNewSession(session);
					SessionId = session;
					newSession = true;
				}
			}else{
				return null;
			}
		}
		par.put("session", SessionId);
		par.put("book_id", String.valueOf(book_id));
		// Link requests get 60-second timeouts on the shared parameters.
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		if (isForceNetwork) {
			obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_BOOK_LINK, par,
					false);
		} else if (newSession) {
			obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_BOOK_LINK, par,
					true);
		} else {
			obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_BOOK_LINK, par);
		}

		if (obj != null) {
			try {
				if (obj.getInt("error_code") == 0) {
					res = obj.getString("url");
				} else if (obj.getInt("error_code") == 7) {
					// тут нужно залогиниться и повторить запрос
					if (globals.getUserLogin().length() > 0
							&& globals.getUserPass().length() > 0) {
						String session = Authorize(globals.getUserLogin(),
								globals.getUserPass(), null);
						if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код
																// вернул сервер
							setNewSession(session);
							res = getBookLink(session, book_id, true, errors);
						}
					}
				} else {
					getErrors(obj, errors);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			errors.isError = true;
			errors.ErrorText = globals.getResources().getString(
					R.string.toast_no_connection);
		}
		return res;
	}

	/**
	 * Keys are always fetched from the network with isNew false, so each success is cached even
	 * right after a new session.
	 */
	public String getBookKey(String SessionId, int book_id,
			DataHolders.Errors errors) {
		Map<String, String> par = new HashMap<String, String>();
		JSONObject obj;
		String res = null;
		if (SessionId == null || SessionId.equals("")) { // Если сессии нет
			String login = sPref.getString(Constants.LOGIN, null);
			String password = sPref.getString(Constants.PASS, null);
			if (login != null && password != null) {
				String session = Authorize(login, password, null);
				if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код вернул
														// сервер
					setNewSession(session);
					SessionId = session;
				}
			}else{
				return null;
			}
		}
		par.put("session", SessionId);
		par.put("book_id", String.valueOf(book_id));
		obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_BOOK_KEY, par,
				false);
		if (obj != null) {
			try {
				if (obj.getInt("error_code") == 0) {
					res = obj.getString("key");
				} else if (obj.getInt("error_code") == 7) {
					// тут нужно залогиниться и повторить запрос
					if (globals.getUserLogin().length() > 0
							&& globals.getUserPass().length() > 0) {
						String session = Authorize(globals.getUserLogin(),
								globals.getUserPass(), null);
						if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код
																// вернул сервер
							setNewSession(session);
							res = getBookKey(session, book_id, errors);
						}
					}
				} else if (obj.getInt("error_code") == 11) {
					// Code 11 (download limit) is reported with isToast false, unlike the generic
					// errors, whose isToast is not set here.
					errors.isError = true;
					errors.isToast = false;
					errors.ErrorText = globals.getResources().getString(
							R.string.error_download_limit_reached);
				} else {
					getErrors(obj, errors);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			errors.isError = true;
			errors.ErrorText = globals.getResources().getString(
					R.string.toast_no_connection);
		}
		return res;
	}

	/**
	 * Returns true on error_code 0 and also on code 12; a failed re-login after code 7 leaves
	 * false.
	 */
	public boolean delBook(String SessionId, int book_id,
			DataHolders.Errors errors) {
		Map<String, String> par = new HashMap<String, String>();
		JSONObject obj;
		Boolean res = false;
		if (SessionId == null || SessionId.equals("")) { // Если сессии нет
			String login = sPref.getString(Constants.LOGIN, null);
			String password = sPref.getString(Constants.PASS, null);
			if (login != null && password != null) {
				String session = Authorize(login, password, null);
				if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код вернул
														// сервер
					setNewSession(session);
					SessionId = session;
				}
			}else{
				return false;
			}
		}
		par.put("session", SessionId);
		par.put("book_id", String.valueOf(book_id));
		obj = loadJsonMsgObj(Constants.SERVER_NAME + Constants.GET_DEL_BOOK, par, false);
		if (obj != null) {
			try {
				if (obj.getInt("error_code") == 0) {
					res = true;
				} else if (obj.getInt("error_code") == 7) {
					// тут нужно залогиниться и повторить запрос
					if (globals.getUserLogin().length() > 0
							&& globals.getUserPass().length() > 0) {
						String session = Authorize(globals.getUserLogin(),
								globals.getUserPass(), null);
						if (session != null && !session.equals(Constants.WRONG_CODE)) { // верный ли код
																// вернул сервер
							setNewSession(session);
							res = delBook(session, book_id, errors);
						}
					}
				} else if (obj.getInt("error_code") == 12) {
					res = true;
				} else {
					getErrors(obj, errors);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			errors.isError = true;
			errors.ErrorText = globals.getResources().getString(
					R.string.toast_no_connection);
		}
		return res;
	}

	/**
	 * Maps codes 1 to 13 to their own strings; any other code, including -1 when the field is
	 * missing or obj cannot be read, maps to error__1. It always marks isError, and errors must be
	 * non-null.
	 */
	public DataHolders.Errors getErrors(JSONObject obj,
			DataHolders.Errors errors) {
		int error_code = -1;
		String err = "";
		try {
			error_code = obj.getInt("error_code");
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (error_code) {
		case 1:
			err = globals.getResources().getString(R.string.error_1);
			break;
		case 2:
			err = globals.getResources().getString(R.string.error_2);
			break;
		case 3:
			err = globals.getResources().getString(R.string.error_3);
			break;
		case 4:
			err = globals.getResources().getString(R.string.error_4);
			break;
		case 5:
			err = globals.getResources().getString(R.string.error_5);
			break;
		case 6:
			err = globals.getResources().getString(R.string.error_6);
			break;
		case 7:
			err = globals.getResources().getString(R.string.error_7);
			break;
		case 8:
			err = globals.getResources().getString(R.string.error_8);
			break;
		case 9:
			err = globals.getResources().getString(R.string.error_9);
			break;
		case 10:
			err = globals.getResources().getString(R.string.error_10);
			break;
		case 11:
			err = globals.getResources().getString(R.string.error_11);
			break;
		case 12:
			err = globals.getResources().getString(R.string.error_12);
			break;
		case 13:
			err = globals.getResources().getString(R.string.error_13);
			break;
		default:
			err = globals.getResources().getString(R.string.error__1);
			break;
		}
		errors.isError = true;
		errors.ErrorText = err;
		return errors;
	}
}
