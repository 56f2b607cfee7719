/*
 * Shows a decrypted PDF book in a reader view with a page thumbnail strip, a bookmarks panel, a
 * text search panel and a back button that returns to the page left by a jump. onCreate opens the
 * file through PDFDecryptFileStream into a Document, hands that one Document to both PDFReader and
 * PDFThumbView, and restores the saved page from the database. onDestroy saves the current page
 * and closes the views before the document. A short tap toggles a fullscreen mode that slides the
 * bars away, and a Handler timer hides the bars again after a delay. Search steps through matches
 * in the reader while a background FindAll task counts all matches for the "n of m" label, and
 * OnFindResult keeps the current index in step with it. Opening either panel closes the other and
 * shows the bars without arming the auto-hide timer.
 */
package ru.cydelio.informprotect.ui;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.pdf.Page.Annotation;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb.PDFThumbListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders.Book;
import ru.cydelio.informprotect.DataHolders.Bookmark;
import ru.cydelio.informprotect.R;
import ru.cydelio.informprotect.common.Constants;
import ru.cydelio.informprotect.utils.BookmarkAdapter;
import ru.cydelio.informprotect.utils.DbOperations;
import ru.cydelio.informprotect.utils.PDFDecryptFileStream;
import ru.cydelio.informprotect.utils.PDFReader;
import ru.cydelio.informprotect.utils.PDFReader.PDFReaderFindListener;
import ru.cydelio.informprotect.utils.PDFReader.PDFReaderListener;
import ru.cydelio.informprotect.utils.PDFReader.PDFReaderScrollListener;
import ru.cydelio.informprotect.utils.Utils;

/**
 * Implements the reader, thumbnail and search callbacks itself, so PDFOpen, thumbOpen and
 * setPDFReaderFindListener are all given this activity.
 */
@SuppressLint("UseSparseArrays")
public class PDFReaderActivity extends AppCompatActivity implements OnClickListener, PDFReaderListener,
        PDFThumbListener, PDFReaderFindListener{
    /**
     * Direction of the last search step, read by OnFindResult. BORDER marks a step that found
     * nothing; the next button press turns it into NONE, so the result of that press leaves
     * searchIndex unchanged.
     */
    private enum SEARCH_DIRECTION {
        BORDER, SEARCH_DIRECTION_NONE, SEARCH_DIRECTION_FORWARD, SEARCH_DIRECTION_BACKWARD
    }

    private SEARCH_DIRECTION searchDirection = SEARCH_DIRECTION.SEARCH_DIRECTION_NONE;
    /**
     * 1-based position of the current match shown in find_cur. OnFindResult clamps it to the range
     * 1 to searchTotalCount after each step.
     */
    private int searchIndex = 0;
    /**
     * Total matches over all pages. It is filled only when FindAll finishes, so it stays 0 while
     * the count is still running.
     */
    private int searchTotalCount = 0;
    
    /**
     * The document and its decrypting stream exist from construction and are opened in onCreate;
     * the stream must open before OpenStream reads from it.
     */
    private Document m_doc = new Document();
    private PDFDecryptFileStream m_stream = new PDFDecryptFileStream();
    private DbOperations DbOp = new DbOperations();
    private PDFReader m_reader = null;
    private PDFThumbView m_thumb = null;
    private LinearLayout top_bar;
    private LinearLayout bar_find;

    private ImageButton btn_prev;
    private ImageButton btn_next;
    private LinearLayout markerLL;
    private LinearLayout markerLLB;
    /**
     * Last search term that was started. A press with the same text steps to the next or previous
     * match instead of starting the search again.
     */
    private String str_find = "";
    private LinearLayout page_info;
    private TextView cur_page;
    private TextView count_page;
    private ViewGroup m_layout;
    private LinearLayout find_ll;
    private LinearLayout bookmark_ll;
    private View gray_view;
    private LinearLayout toBack;
    private ToggleButton star;
    private ToggleButton find;
    private TextView title;
    private TextView find_cur;
    private TextView find_from;
    private TextView find_all;
    private ProgressBar find_progress;
    /**
     * Page to return to when the back button is tapped, or -1 when no jump is recorded.
     * startToBack sets it and ToBackRunnable resets it.
     */
    private int lastPage = -1;
    /**
     * Shorter and longer screen sides in pixels; onCreate swaps them so width is the shorter side
     * in either orientation, and checkOrientation sizes the panels from them.
     */
    private int width = 0;
    private int height = 0;
    private int pageCount = 0;
    private TextView new_bm_number;
    private Button btn_add_bookmark;
    private Button ok;
    private Button cancel;

    /**
     * hide() replaces both with fresh instances on every run, so listeners from an earlier hide
     * never pile up on the same set.
     */
    private AnimatorSet set = new AnimatorSet();
    private ArrayList<Animator> anims = new ArrayList<Animator>();
    private App application;

    private int book_id;

    /**
     * handlerToBack carries runToBack, which slides the back button away. isToBackVisible turns
     * true only after the slide-in animation has ended.
     */
    private Handler handlerToBack = new Handler();
    private boolean isToBackVisible = false;
    private Runnable runToBack = new ToBackRunnable();
    /**
     * isFullscreenMode is true while the bars are hidden. preventFullscreenMode is set while a
     * panel is open, so reader scrolls then do not rearm the auto-hide timer.
     */
    private boolean isFullscreenMode = false;
    private boolean preventFullscreenMode = false;

    /**
     * Right margin the back button had in the layout; startToBack restores it after ToBackRunnable
     * has pushed the button off screen.
     */
    private int defMargin;

    private ViewGroup bar_bookmark;
    private ImageView corner_y;
    private ImageView corner_w;
    private ListView bmList;
    private BookmarkAdapter bmAdapter = null;
    private EditText txt_bookmark;
    private EditText txt_find;

    /**
     * Runs hideRunnable for the auto-hide timer. setFullScreenMode always removes a pending run
     * before deciding what to do.
     */
    private Handler handler = new Handler();
    private Runnable hideRunnable = new HideRunnable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The library's global state is set up before any Document call; onDestroy pairs this with
        // Global.RemoveTmp.
        Global.Init(this);
        application = (App) getApplication();
        Bundle arguments = getIntent().getExtras();
        String path = arguments.getString(Constants.PATH);
        Book book = arguments.getParcelable(Constants.BOOK);
        book_id = book.id;
        // If the stream cannot open, the activity ends before the document is touched.
        if (!m_stream.open(path, book)) {
            finish();
            return;
        }

        // Only result 0 means the document opened; every other code, listed or not, finishes the
        // activity.
        switch (m_doc.OpenStream(m_stream, "")) {
            case 0:
                break;
            case -1:
                finish();
                break;
            case -2:
                finish();
                break;
            case -3:
                finish();
                break;
            case -10:
                finish();
                break;
            default:
                finish();
        }
        // finish() does not leave this method, so this check stops view setup from running on a
        // document that failed to open.
        if (isFinishing()) return;
        pageCount = m_doc.GetPageCount();

        m_layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_pdf_reader, null);
        m_reader = (PDFReader) m_layout.findViewById(R.id.view);
        m_thumb = (PDFThumbView) m_layout.findViewById(R.id.thumbs);
        // Reader and thumbnail strip share the same Document object, and both report back to this
        // activity.
        m_reader.PDFOpen(m_doc, false, this);
        m_thumb.thumbOpen(m_doc, this, false);

        // Touching the thumbnail strip shows the bars and restarts the auto-hide timer; returning
        // false lets the strip still handle the touch.
        m_thumb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	setFullScreenMode(false, false);
                return false;
            }
        });

        m_reader.setPDFReaderFindListener(this);
        top_bar = (LinearLayout) m_layout.findViewById(R.id.top_bar);
        bar_find = (LinearLayout) m_layout.findViewById(R.id.bar_find);
        markerLL = (LinearLayout) m_layout.findViewById(R.id.linear_marker);
        markerLLB = (LinearLayout) m_layout.findViewById(R.id.linear_marker_btn);
        page_info = (LinearLayout) m_layout.findViewById(R.id.page_info);
        find_ll = (LinearLayout) m_layout.findViewById(R.id.find_ll);
        bookmark_ll = (LinearLayout) m_layout.findViewById(R.id.bookmark_ll);
        bar_bookmark = (ViewGroup) m_layout.findViewById(R.id.bookmarks_container);
        btn_add_bookmark = (Button) m_layout.findViewById(R.id.add_bookmark_btn);
        bmList = (ListView) m_layout.findViewById(R.id.bookmarks_list);
        gray_view = m_layout.findViewById(R.id.view_gray);
        title = (TextView) m_layout.findViewById(R.id.title);
        find_cur = (TextView) m_layout.findViewById(R.id.find_cur);
        find_from = (TextView) m_layout.findViewById(R.id.find_from);
        find_all = (TextView) m_layout.findViewById(R.id.find_all);
        find_progress = (ProgressBar) m_layout.findViewById(R.id.find_progress);
        new_bm_number = (TextView) m_layout.findViewById(R.id.new_bookmark_nuber);
        cur_page = (TextView) m_layout.findViewById(R.id.cur_page);
        count_page = (TextView) m_layout.findViewById(R.id.count_page);
        txt_find = (EditText) m_layout.findViewById(R.id.txt_find);
        txt_bookmark = (EditText) m_layout.findViewById(R.id.bookmark_name_new);
        btn_prev = (ImageButton) m_layout.findViewById(R.id.btn_prev);
        btn_next = (ImageButton) m_layout.findViewById(R.id.btn_next);
        ok = (Button) m_layout.findViewById(R.id.bookmark_save_new);
        cancel = (Button) m_layout.findViewById(R.id.bookmark_cansel_new);
        toBack = (LinearLayout) m_layout.findViewById(R.id.toBack);
        star = (ToggleButton) m_layout.findViewById(R.id.bookmark);
        find = (ToggleButton) m_layout.findViewById(R.id.find);
        corner_y = (ImageView) m_layout.findViewById(R.id.corner_y);
        corner_w = (ImageView) m_layout.findViewById(R.id.corner_w);

        // Panels, gray overlay and pointer arrows start hidden; clickOnStar and clickOnFind reveal
        // them.
        bar_bookmark.setVisibility(View.GONE);
        corner_w.setVisibility(View.GONE);
        gray_view.setVisibility(View.GONE);
        bar_find.setVisibility(View.GONE);
        // A clickable bar takes taps on its empty area itself instead of letting them reach the
        // reader behind it.
        bar_find.setClickable(true);
        corner_y.setVisibility(View.GONE);

        markerLL.setVisibility(View.GONE);
        markerLLB.setVisibility(View.GONE);

        ok.setTypeface(application.medium);
        cancel.setTypeface(application.medium);
        btn_add_bookmark.setTypeface(application.medium);
        txt_find.setTypeface(application.regular);
        find_cur.setTypeface(application.regular);
        find_cur.setText("0");
        find_all.setTypeface(application.regular);
        find_all.setText("0");
        cur_page.setTypeface(application.regular);
        count_page.setTypeface(application.regular);
        count_page.setText(String.valueOf(pageCount));
        ((TextView)m_layout.findViewById(R.id.find_from)).setTypeface(application.regular);
        ((TextView)m_layout.findViewById(R.id.from_page)).setTypeface(application.regular);
        title.setText(book.name);
        title.setSelected(true);
        // The tag records whether the bars are shown. OnPageChanged updates the page number only
        // while it is true, and show() refreshes the number when the bars come back.
        page_info.setTag(true);
        title.setTypeface(application.regular);

        btn_prev.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        star.setOnClickListener(this);
        bookmark_ll.setOnClickListener(this);
        find.setOnClickListener(this);
        find_ll.setOnClickListener(this);

        btn_add_bookmark.setOnClickListener(this);

        // The layout's margin is kept so startToBack can put the button back where it started.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toBack.getLayoutParams();
        defMargin = params.rightMargin;
        // Jumps to the recorded page if there is one, then slides the button away. The pending
        // slide-out is removed first so only one is ever queued.
        toBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerToBack.removeCallbacks(runToBack);
                if (lastPage != -1)
                    m_reader.PDFGotoPage(lastPage);
                handlerToBack.post(runToBack);
            }
        });

        // Loads the bookmarks for book_id, which is set above, before the add-bookmark handler
        // reads the adapter's count.
        createBmAdapter();
        configureFullScreenMode();

        // The saved page is held in a local here, so the field lastPage stays -1 and no back jump
        // is recorded. The label is 1-based: saved page 0 shows as "1".
        int lastPage = DbOp.getPositionToBookId(application.getDatabase(), book_id);
        m_reader.PDFGotoPage(lastPage);
        cur_page.setText(String.valueOf(lastPage + 1));

        // The view tree is fully wired before it becomes the content view.
        setContentView(m_layout);

        // For a 1920 x 1080 display this gives width 1080 and height 1920; a landscape reading of
        // 1080 x 1920 is swapped to the same pair.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        if (width > height) {
            int value = width;
            width = height;
            height = value;
        }

        // Replaces the activity as this button's click listener, since a view holds only one. It
        // switches the panel into entry mode: the button hides, the numbered entry row and
        // OK/Cancel show.
        btn_add_bookmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_add_bookmark.setVisibility(View.GONE);
                markerLL.setVisibility(View.VISIBLE);
                // The new row is numbered by the current count; with three bookmarks it reads
                // "3.".
                new_bm_number.setText(bmAdapter.getCount() + ".");
                markerLLB.setVisibility(View.VISIBLE);
                bmList.smoothScrollToPosition(bmAdapter.getCount() - 1);
                txt_bookmark.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden right after focus moves to the name field.
                imm.hideSoftInputFromWindow(txt_bookmark.getWindowToken(), 0);
            }
        });

        // Cancel clears the typed name and returns the panel to list mode without saving anything.
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                txt_bookmark.setText("");
                btn_add_bookmark.setVisibility(View.VISIBLE);
                markerLL.setVisibility(View.GONE);
                markerLLB.setVisibility(View.GONE);
            }
        });

        // An empty name is ignored. If addNewBookmark refuses or fails, it shows its own toast and
        // the entry row stays open with the text, so the name can be changed.
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = txt_bookmark.getText().toString();
                if (name.length() > 0) {
                    if (addNewBookmark(name)) {
                        btn_add_bookmark.setVisibility(View.VISIBLE);
                        markerLL.setVisibility(View.GONE);
                        markerLLB.setVisibility(View.GONE);
                        bmList.smoothScrollToPosition(bmAdapter.getCount() - 1);
                        txt_bookmark.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txt_bookmark.getWindowToken(), 0);
                    }
                }
            }
        });

        // Enter on key-down acts as the OK button. Returning true consumes it, so no line break
        // enters the field; key-up and other keys pass through.
        txt_bookmark.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ok.performClick();
                    return true;
                }
                return false;
            }
        });

        // Enter in the search field steps forward, just like the next button.
        txt_find.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btn_next.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Position of the first pointer at ACTION_DOWN, used to tell a tap from a drag.
     */
    private float touchStartX;
    private float touchStartY;

    private void configureFullScreenMode() {
        // Returns false in every case, so the reader still scrolls and zooms on the same events.
        m_reader.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchStartX = event.getX(0);
                    touchStartY = event.getY(0);
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Distance in pixels between down and up. dx 18 and dy 24 give exactly 30,
                        // which counts as a drag, not a tap.
                        float dx = event.getX(0) - touchStartX;
                        float dy = event.getY(0) - touchStartY;
                        // a short tap toggles the fullscreen mode
                        if (Math.sqrt(dx * dx + dy * dy) < 30.0) {
                            setFullScreenMode(!isFullscreenMode, false);
                        }
                    }
                }
                return false;
            }
        });

        // A scroll while the bars are shown and no panel is open only restarts the auto-hide
        // delay, because setFullScreenMode(false, false) on visible bars just reschedules.
        m_reader.setPDFReaderScrollListener(new PDFReaderScrollListener() {
            @Override
            public void OnScroll() {
                if (!isFullscreenMode && !preventFullscreenMode) {
                    setFullScreenMode(false, false);
                }
            }
        });
    }

    /**
     * Slides the bars off screen, and any open panel with them. At the end it closes the panels,
     * so the next open starts from a rest position. The flag is set before the try, so even if an
     * animation step throws, the bars count as hidden.
     */
    private void hide() {
        if (!isFullscreenMode) {
            isFullscreenMode = true;
            try {
                set = new AnimatorSet();
                anims = new ArrayList<Animator>();

                // The thumbnail strip moves down and the top bar moves up, each by its own height,
                // which takes both fully off screen.
                anims.add(ObjectAnimator.ofFloat(m_thumb, "translationY", 0, m_thumb.getHeight()));
                anims.add(ObjectAnimator.ofFloat(top_bar, "translationY", 0, -top_bar.getHeight()));

                // page_info fades with a view animation; fillAfter keeps it invisible after the
                // end until show() runs its own fade-in.
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(Constants.anim_hide_duration);
                anim.setFillAfter(true);

                // An open panel and its arrow fade and rise with the top bar.
                if (bar_bookmark.getVisibility() == View.VISIBLE) {
                    anims.add(ObjectAnimator.ofFloat(bar_bookmark, "alpha", 1.0f, 0.5f, 0.0f));
                    anims.add(ObjectAnimator.ofFloat(bar_bookmark, "translationY", 0, -top_bar.getHeight()));
                    anims.add(ObjectAnimator.ofFloat(corner_w, "alpha", 1.0f, 0.5f, 0.0f));
                    anims.add(ObjectAnimator.ofFloat(corner_w, "translationY", 0, -top_bar.getHeight()));
                }

                if (bar_find.getVisibility() == View.VISIBLE) {
                    anims.add(ObjectAnimator.ofFloat(bar_find, "alpha", 1.0f, 0.5f, 0.0f));
                    anims.add(ObjectAnimator.ofFloat(bar_find, "translationY", 0, -top_bar.getHeight()));
                    anims.add(ObjectAnimator.ofFloat(corner_y, "alpha", 1.0f, 0.5f, 0.0f));
                    anims.add(ObjectAnimator.ofFloat(corner_y, "translationY", 0, -top_bar.getHeight()));
                }

                set.addListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

                    // Puts alpha and translation back to rest before setting GONE. Without this, a
                    // panel reopened later would still be transparent and shifted. The toggles are
                    // unchecked to match.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (bar_find.getVisibility() == View.VISIBLE) {
                            ViewHelper.setAlpha(bar_find, 1.0f);
                            ViewHelper.setAlpha(corner_y, 1.0f);
                            ViewHelper.setTranslationY(bar_find, 0.0f);
                            ViewHelper.setTranslationY(corner_y, 0.0f);
                            bar_find.setVisibility(View.GONE);
                            corner_y.setVisibility(View.GONE);
                            find.setChecked(false);
                        }

                        if (bar_bookmark.getVisibility() == View.VISIBLE) {
                            ViewHelper.setAlpha(bar_bookmark, 1.0f);
                            ViewHelper.setAlpha(corner_w, 1.0f);
                            ViewHelper.setTranslationY(bar_bookmark, 0.0f);
                            ViewHelper.setTranslationY(corner_w, 0.0f);
                            corner_w.setVisibility(View.GONE);
                            bar_bookmark.setVisibility(View.GONE);
                            gray_view.setVisibility(View.GONE);
                            star.setChecked(false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}
                });

                set.playTogether(anims);
                set.setDuration(Constants.anim_hide_duration);
                set.setStartDelay(0);
                anim.setStartOffset(0);
                // The gray overlay fades only when the bookmark panel was open, since only that
                // panel shows it; it becomes GONE when the fade ends.
                if (bar_bookmark.getVisibility() == View.VISIBLE) {
                    anim.setAnimationListener(new AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            gray_view.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    gray_view.startAnimation(anim);
                }
                page_info.startAnimation(anim);
                set.start();
                // Stops OnPageChanged from writing page numbers while the bars are hidden.
                page_info.setTag(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Brings the bars back from the offsets hide() used. The page number is refreshed first
     * because updates were paused while hidden. This set is a local and leaves the field used by
     * hide() alone.
     */
    private void show() {
        if (isFullscreenMode) {
            isFullscreenMode = false;
            try {
                cur_page.setText(String.valueOf(m_reader.getCurPage() + 1));
                page_info.setTag(true);
                AnimatorSet set = new AnimatorSet();
                set.setStartDelay(0);
                set.setDuration(Constants.anim_hide_duration);
                set.playTogether(ObjectAnimator.ofFloat(m_thumb, "translationY", m_thumb.getHeight(), 0), ObjectAnimator.ofFloat(top_bar, "translationY", -top_bar.getHeight(), 0));

                // A 0 to 1 fade with fillAfter replaces the invisible state that hide() left on
                // page_info.
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setStartOffset(0);
                animation.setDuration(Constants.anim_hide_duration);
                animation.setFillAfter(true);
                page_info.startAnimation(animation);

                set.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always cancels the pending auto-hide first. true hides the bars at once. false shows them if
     * hidden; then, unless restart is set, it arms the hide timer and clears
     * preventFullscreenMode. Panels pass restart true so the bars stay up with no timer while they
     * are open.
     */
    private void setFullScreenMode(boolean isFullscreen, boolean restart) {
        handler.removeCallbacks(hideRunnable);
        if (isFullscreen) {
            hide();
        } else {
            if (isFullscreenMode) {
                show();
            }

            if (!restart) {
                handler.postDelayed(hideRunnable, Constants.TIMEOUT_FULLSCREEN);
                preventFullscreenMode = false;
            }
        }
    }

    /**
     * Refuses when book_id is -1 or when a bookmark with exactly the same name already exists; the
     * check is case-sensitive. Otherwise it saves the current page under the name. The adapter
     * gets the new item only when the database returns it, and true means it was stored.
     */
    private boolean addNewBookmark(String nameBM) {
        if (book_id == -1) {
            Toast.makeText(getBaseContext(), R.string.Book_not_found_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        for (Bookmark bookmark : DbOp.getBookmarks(application.getDatabase(), book_id)) {
            if (bookmark.name.equals(nameBM)) {
                Toast.makeText(this, R.string.toast_addBookmark_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        Bookmark item = DbOp.addBookmarkToDB(application.getDatabase(), book_id, m_reader.getCurPage(), nameBM);
        if (item == null) {
            Toast.makeText(this, R.string.toast_added_error, Toast.LENGTH_SHORT).show();
            return false;
        } else
            bmAdapter.addNewItem(item);
        return true;
    }

    /**
     * Builds the list from the database once. New entries are appended through addNewItem, not by
     * reloading.
     */
    private void createBmAdapter() {
        List<Bookmark> bmDataList = DbOp.getBookmarks(application.getDatabase(), book_id);
        bmAdapter = new BookmarkAdapter(PDFReaderActivity.this, bmDataList);
        bmAdapter.setTextColor(getResources().getColor(R.color.black));
        bmList.setAdapter(bmAdapter);
        bmList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The back button is offered only when the bookmark is on another page, so a jump
                // to the current page records nothing.
                Bookmark item = (Bookmark) bmAdapter.getItem(position);
                if (m_reader != null) {
                    if (m_reader.getCurPage() != item.position) {
                        startToBack(m_reader.getCurPage());
                    }
                    m_reader.setPage(item.position);
                }
                // Closes the panel at once, without the fade. Clearing preventFullscreenMode lets
                // scrolling arm the auto-hide again.
                bar_bookmark.setVisibility(View.GONE);
                gray_view.setVisibility(View.GONE);
                corner_w.setVisibility(View.GONE);
                star.setChecked(false);
                preventFullscreenMode = false;
            }
        });
    }

    /**
     * Stores the current page so the next open resumes there. The thumb strip and reader are
     * closed before the document. Library temp files are removed last; after a search the document
     * closes later, once its match counts have stopped.
     */
    @Override
    protected void onDestroy() {
        // The strip is closed first. The reader saves its page before PDFClose, while getCurPage
        // still reflects the reader's state.
        if (m_thumb != null) {
            m_thumb.thumbClose();
            m_thumb = null;
        }
        if (m_reader != null) {
            DbOp.setPositionToBookId(application.getDatabase(), book_id, m_reader.getCurPage());
            m_reader.PDFClose();
        }
        // cancel(false) does not interrupt doInBackground; its loop checks isCancelled before each
        // page, so the page in progress still finishes before the close runs.
        if (findAll != null) {
            // Match counts run one after another; the document closes after the last has stopped.
            findAll.cancel(false);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    m_doc.Close();
                }
            });
        } else if (m_doc != null)
            m_doc.Close();
        Global.RemoveTmp();
        super.onDestroy();
    }

    /**
     * Toggles the bookmark panel. Closing hides panel and arrow at once and fades the overlay out.
     * Closing leaves preventFullscreenMode set, so scrolls do not rearm the timer until a tap, a
     * thumbnail touch or a bookmark pick clears it.
     */
    private void clickOnStar() {
        if (bar_bookmark.getVisibility() == View.VISIBLE) {
            bar_bookmark.setVisibility(View.GONE);
            corner_w.setVisibility(View.GONE);
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(Constants.anim_hide_duration);
            anim.setAnimationListener(new AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    gray_view.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            gray_view.startAnimation(anim);
            star.setChecked(false);
        } else {
            // Alpha is reset so the panel appears opaque whatever an earlier animation left
            // behind.
            ViewHelper.setAlpha(bar_bookmark, 1.0f);
            ViewHelper.setAlpha(corner_w, 1.0f);
            btn_add_bookmark.setVisibility(View.VISIBLE);
            markerLL.setVisibility(View.GONE);
            markerLLB.setVisibility(View.GONE);
            // Only one panel shows at a time, so an open search bar closes first.
            if (bar_find.getVisibility() == View.VISIBLE) {
                bar_find.setVisibility(View.GONE);
                corner_y.setVisibility(View.GONE);
                find.setChecked(false);
            }
            bar_bookmark.setVisibility(View.VISIBLE);
            gray_view.setVisibility(View.VISIBLE);
            corner_w.setVisibility(View.VISIBLE);
            txt_bookmark.setText("");
            // Called after the views are made visible, because checkOrientation acts only on
            // panels that are not GONE.
            checkOrientation();
            // The bars come up with no timer, and scrolls cannot hide them while the panel is
            // open.
            preventFullscreenMode = true;
            setFullScreenMode(false, true);
        }
    }
    
    /**
     * Steps to the previous match. A new non-empty term instead starts a fresh search at the first
     * match forward and starts a new background count. Empty new text does nothing.
     */
    private void onFindPrev() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_find.getWindowToken(), 0);
        String find = txt_find.getText().toString();

        // After a step that found nothing, this press sets NONE, so its result does not move the
        // index.
        if (searchDirection == SEARCH_DIRECTION.BORDER) {
            searchDirection = SEARCH_DIRECTION.SEARCH_DIRECTION_NONE;
        } else {
            searchDirection = SEARCH_DIRECTION.SEARCH_DIRECTION_BACKWARD;
        }

        if ((find != null) && (find.compareTo(str_find) == 0)) {
            m_reader.PDFFind(-1);
        }
        else if ((find != null) && (find.length() > 0)) {
            m_reader.PDFFindStart(find, false, false);
            m_reader.PDFFind(1);
            // The task is kept in findAll so onDestroy can cancel it before closing the document.
            str_find = find;
            (findAll = new FindAll(find, false, false)).execute();
        }
    }

    /**
     * Mirror of onFindPrev for the forward direction; a new term likewise starts at the first
     * match and starts a new count.
     */
    private void onFindNext() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_find.getWindowToken(), 0);
        String find = txt_find.getText().toString();

        if (searchDirection == SEARCH_DIRECTION.BORDER) {
            searchDirection = SEARCH_DIRECTION.SEARCH_DIRECTION_NONE;
        } else {
            searchDirection = SEARCH_DIRECTION.SEARCH_DIRECTION_FORWARD;
        }

        if ((find != null) && (find.compareTo(str_find) == 0)) {
            m_reader.PDFFind(1);
        }
        else if ((find != null) && (find.length() > 0)) {
            m_reader.PDFFindStart(find, false,false);
            m_reader.PDFFind(1);
            str_find = find;
            (findAll = new FindAll(find, false, false)).execute();
        }
    }

    /**
     * Moves the 1-based index one step in the recorded direction when a match is found. With 5
     * matches and index 5, a forward hit gives 6, which is clamped back to 5. While the count is
     * still running the total is 0: the upper clamp gives 0, the lower clamp then gives 1.
     */
    @Override
    public void OnFindResult(boolean found) {
        if (!found) {
            searchDirection = SEARCH_DIRECTION.BORDER;
        } else {
            switch (searchDirection) {
                case SEARCH_DIRECTION_FORWARD:
                    searchIndex++;
                    break;
                case SEARCH_DIRECTION_BACKWARD:
                    searchIndex--;
                    break;
                default:
                    break;
            }
        }

        // The upper clamp runs first, so when the total is 0 the lower clamp leaves the index at
        // 1.
        if (searchIndex > searchTotalCount) {
            searchIndex = searchTotalCount;
        }
        if (searchIndex < 1) {
            searchIndex = 1;
        }
        // While counting, find_all shows "-", and a miss keeps "-" here. A hit is overwritten with
        // the index just below.
        if (find_all.getText().equals("-")) {
            find_cur.setText("-");
        }
        if (found) {
            find_cur.setText(String.valueOf(searchIndex));
        } else if (findResults.size() == 0) {
            find_cur.setText("0");
        }
    }

    /**
     * Counts every match of the term over the whole document on a background thread, so the label
     * shows the total. Results go into its own map and reach the activity only in onPostExecute.
     */
    private class FindAll extends AsyncTask<Void, Void, Void>{
        private HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
        String key;
        boolean match_case;
        boolean whole_word;
        int totalCount = 0;

        public FindAll(String key, boolean match_case, boolean whole_word) {
            this.key = key;
            this.match_case = match_case;
            this.whole_word = whole_word;
        }
        
        @Override
        protected void onPreExecute() {
            // Resets the index and total and shows the spinner in place of the "n of m" labels
            // until the count ends.
            searchIndex = searchTotalCount = 0;
            findResults.clear();
            find_cur.setText("-");
            find_all.setText("-");
            find_cur.setVisibility(View.GONE);
            find_from.setVisibility(View.GONE);
            find_all.setVisibility(View.GONE);
            find_progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
                
        @Override
        protected Void doInBackground(Void... voids) {
        	// One page is open at a time. The loop checks isCancelled before each page, so
        	// onDestroy can stop it between pages.
        	int pgCount = m_doc.GetPageCount();
            for (int i = 0; i < pgCount && !isCancelled(); i++) {
            	Page page = m_doc.GetPage(i);
            	// Page objects are loaded before a finder is opened on the page.
            	page.ObjsStart();
                Page.Finder finder = page.FindOpen(key, match_case, whole_word);
                if (finder != null) {
                    if (finder.GetCount() > 0) {
                        totalCount += finder.GetCount();
                        // Only pages with at least one match go into the map, keyed by page index;
                        // the total sums the same counts.
                        results.put(i, finder.GetCount());
                    }
                    // Finder and page are closed on every pass, so at most one of each is open.
                    finder.Close();
                }
                page.Close();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void voids) {
            // Runs only for a count that was not cancelled; AsyncTask calls onCancelled instead,
            // so a cancelled count never replaces findResults.
            findResults = results;
            searchTotalCount = totalCount;
            find_all.setText(String.valueOf(totalCount));
            find_cur.setVisibility(View.VISIBLE);
            find_from.setVisibility(View.VISIBLE);
            find_all.setVisibility(View.VISIBLE);
            find_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Page index to match count from the last finished count; onPreExecute clears it when a new
     * count starts.
     */
    private HashMap<Integer, Integer> findResults = new HashMap<Integer, Integer>();
    private FindAll findAll;

    /**
     * Toggles the search bar. Opening closes the bookmark panel with the same overlay fade that
     * clickOnStar uses, then shows the bar with no auto-hide timer.
     */
    private void clickOnFind() {
        if (bar_find.getVisibility() == View.VISIBLE) {
            bar_find.setVisibility(View.GONE);
            corner_y.setVisibility(View.GONE);
            find.setChecked(false);
        } else {
            if (bar_bookmark.getVisibility() == View.VISIBLE) {
                bar_bookmark.setVisibility(View.GONE);
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(Constants.anim_hide_duration);
                anim.setAnimationListener(new AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        gray_view.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                gray_view.startAnimation(anim);
                corner_w.setVisibility(View.GONE);
                star.setChecked(false);
            }
            ViewHelper.setAlpha(bar_find, 1.0f);
            ViewHelper.setAlpha(corner_y, 1.0f);
            bar_find.setVisibility(View.VISIBLE);
            corner_y.setVisibility(View.VISIBLE);
            checkOrientation();
            preventFullscreenMode = true;
            setFullScreenMode(false, true);
        }
    }

    /**
     * Each toggle and its surrounding row share a handler, so a tap on either does the same thing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev:
                onFindPrev();
                break;
            case R.id.btn_next:
                onFindNext();
                break;
            case R.id.bookmark:
            case R.id.bookmark_ll:
                clickOnStar();
                break;
            case R.id.find:
            case R.id.find_ll:
                clickOnFind();
                break;
            default:
                break;
        }
    }

    /**
     * Thumbnail taps record the page being left, but only when it differs, so the back button can
     * return to it.
     */
    @Override
    public void OnPageClicked(int pageno) {
        if (m_reader.getCurPage() != pageno)
            startToBack(m_reader.getCurPage());
    	m_reader.PDFGotoPage(pageno);
    }

    @Override
    public void OnPageChanged(int pageno) {
    	if (isToBackVisible) {
            handlerToBack.post(runToBack);
            isToBackVisible = false;
        }
        
    	if ((Boolean) page_info.getTag())
    		cur_page.setText(String.valueOf(pageno + 1));
        m_thumb.thumbGotoPage(pageno);
    }

    /**
     * The thumbnail for an edited page is redrawn.
     */
    @Override
    public void OnPageModified(int pageno) {
        m_thumb.thumbUpdatePage(pageno);
    }

    /**
     * An internal link (dest 0 or more) records the current page for the back button and jumps.
     * Otherwise a non-empty URI opens in another app.
     */
    @Override
    public void OnAnnotClicked(PDFVPage page, Annotation annot) {
    	if (annot == null)  return;
    	int dest = annot.GetDest();
    	if (dest >= 0) {
            startToBack(m_reader.getCurPage());
    		m_reader.setPage(dest);
            m_reader.PDFEndAnnot();
    	}
    	else {
    		String url = annot.GetURI();
    		// Failure to start an app, such as no handler for the link, is caught and printed. The
    		// annotation is ended only when a URI was present.
    		if (url != null && url.length() > 0) {
    			try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
    			m_reader.PDFEndAnnot();
    		}
    	}
    }

    /**
     * These reader callbacks are accepted and ignored.
     */
    @Override
    public void OnOpenURI(String url) {}

    @Override
    public void OnOpenMovie(String path) {}

    @Override
    public void OnOpen3D(String path) {}

    @Override
    public void OnOpenSound(int[] param, String path) {}

    @Override
    public void OnOpenAttachment(String path) {}

    @Override
    public void OnSelectEnd(String txt) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs checkOrientation after the next layout pass and then removes itself, so each
     * registration fires once.
     */
    class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final View view;

        LayoutListener(View view) {
            this.view = view;
        }

        public void onGlobalLayout() {
            checkOrientation();
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Places the pointer arrow under the toggle of the open panel. When the shorter screen side
     * exceeds 380 dp, it also pins the panel to the right edge at 380 dp wide. If the bookmark
     * panel is visible, the search bar branch is skipped.
     */
    private void checkOrientation() {
        if ((bar_bookmark.getVisibility() != View.GONE)
                || (bar_find.getVisibility() != View.GONE)) {
            if (bar_bookmark.getVisibility() == View.VISIBLE) {
                // The arrow is 30 dp wide, sits under the top bar, and starts 2 dp right of the
                // left edge of the toggle's row.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dp2px(30, this), LayoutParams.WRAP_CONTENT);
                params.leftMargin = bookmark_ll.getLeft() + Utils.dp2px(2, this);
                params.addRule(RelativeLayout.BELOW, top_bar.getId());
                corner_w.setLayoutParams(params);

                // If dp2px(380) gives 760 and width is 1080, the bookmark panel becomes 760 px
                // wide. Its height is half the longer side in portrait (960) and half the shorter
                // side otherwise (540).
                if (width > Utils.dp2px(380, this)) {
                    RelativeLayout.LayoutParams params2;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        params2 = new RelativeLayout.LayoutParams(Utils.dp2px(380, this), height / 2);
                    } else {
                        params2 = new RelativeLayout.LayoutParams(Utils.dp2px(380, this), width / 2);
                    }
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.BELOW, corner_w.getId());
                    bar_bookmark.setLayoutParams(params2);
                }
            } else if (bar_find.getVisibility() == View.VISIBLE) {
                // Same placement for the search bar, except its height stays wrap-content in both
                // orientations.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dp2px(30, this), LayoutParams.WRAP_CONTENT);
                params.leftMargin = find_ll.getLeft() + Utils.dp2px(2, this);
                params.addRule(RelativeLayout.BELOW, top_bar.getId());
                corner_y.setLayoutParams(params);
                if (width > Utils.dp2px(380, this)) {
                    RelativeLayout.LayoutParams params2;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        params2 = new RelativeLayout.LayoutParams(Utils.dp2px(380, this), LayoutParams.WRAP_CONTENT);
                    } else {
                        params2 = new RelativeLayout.LayoutParams(Utils.dp2px(380, this), LayoutParams.WRAP_CONTENT);
                    }
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params2.addRule(RelativeLayout.BELOW, corner_y.getId());
                    bar_find.setLayoutParams(params2);
                }
            }
        }
    }

    /**
     * Forgets the recorded page and slides the back button right by twice its width. When the
     * slide ends, a negative margin of the same size keeps the button off screen in the layout,
     * not just in the drawn animation.
     */
    class ToBackRunnable implements Runnable {
        @Override
        public void run() {
            lastPage = -1;
            Animation anim = new TranslateAnimation(0, toBack.getWidth() * 2, 0, 0);
            anim.setDuration(250);
            anim.setFillAfter(true);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toBack.getLayoutParams();
                    params.rightMargin = -toBack.getWidth() * 2;
                    toBack.setLayoutParams(params);
                }
            });
            toBack.startAnimation(anim);
        } 
    }

    /**
     * Records the page to return to and puts the margin back, then slides the button in from twice
     * its width away. The pending slide-out is removed last, so a queued one cannot hide the
     * button straight away.
     */
    private void startToBack(int lastPage) {
        this.lastPage = lastPage;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toBack.getLayoutParams();
        params.rightMargin = defMargin;
        toBack.setLayoutParams(params);
        Animation anim = new TranslateAnimation(toBack.getWidth() * 2, 0, 0, 0);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isToBackVisible = true;
            }
        });
        toBack.startAnimation(anim);
        handlerToBack.removeCallbacks(runToBack);
    }

    /**
     * Thin wrappers over the View property setters, used to reset panels after animations.
     */
    private static class ViewHelper {
        public static void setAlpha(View view, float alpha){
            view.setAlpha(alpha);
        }

        public static void setTranslationY(View view, float y){
            view.setTranslationY(y);
        }
    }

    /**
     * Posted with the fullscreen timeout; when it runs, the bars hide through the same path as a
     * tap.
     */
    class HideRunnable implements Runnable {
        @Override
        public void run() {
            setFullScreenMode(true, false);
        }
    }
}
