/*
 * Android view that hosts a RadaeePDF page view and forwards drawing, touch, scrolling and search
 * calls to it. PDFOpen or PDFSetView builds the inner view for a layout mode and binds this object
 * as its listener, so the inner view's callbacks come back here. A tap on an annotation switches
 * to an outline-and-lock state until another tap misses or PDFEndAnnot runs. Plain taps are split
 * into single and double taps by a delayed check. Page jumps and scales requested before the
 * window has a size are stored and applied in onSizeChanged. getCurPage, setPage, PDFFindStart,
 * PDFFind and PDFSetScale use m_view directly, so a view must be open first.
 */
package ru.cydelio.informprotect.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewCurl;
import com.radaee.view.PDFViewDual;
import com.radaee.view.PDFViewHorz;
import com.radaee.view.PDFViewVert;

import ru.cydelio.informprotect.R;

public class PDFReader extends View implements PDFView.PDFViewListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	/**
	 * Of these callbacks, this class itself calls OnAnnotClicked, OnSelectEnd and OnPageChanged;
	 * OnAnnotClicked gets two nulls when an annotation selection ends.
	 */
	public interface PDFReaderListener {
		void OnAnnotClicked(PDFVPage page, Page.Annotation annot);

		void OnSelectEnd(String text);

		void OnOpenURI(String url);

		void OnPageChanged(int pageno);

		void OnPageModified(int pageno);

		void OnOpen3D(String path);

		void OnOpenMovie(String path);

		void OnOpenSound(int[] paras, String path);

		void OnOpenAttachment(String path);
	}
	
	public interface PDFReaderFindListener {
		void OnFindResult(boolean found);
	}

	/**
	 * Fixed-capacity set of page objects; Insert compares by reference with a linear scan, so the
	 * same object is stored once, but equal distinct objects are not merged.
	 */
	class PDFVPageSet {
		PDFVPage[] pages;
		int pages_cnt;

		PDFVPageSet(int pgcnt) {
			pages = new PDFVPage[pgcnt];
			pages_cnt = 0;
		}

		void Insert(PDFVPage page) {
			int i;
			for(i = 0; i < pages_cnt; i++) {
				if( pages[i] == page ) return;
			}
			// Here i equals pages_cnt; once pgcnt pages are stored, a new page makes this store
			// throw ArrayIndexOutOfBoundsException.
			pages[i] = page;
			pages_cnt++;
		}
	}

	static private final int STA_NORMAL = 1;
	/**
	 * STA_ANNOT holds while an annotation is selected, its outline is drawn and the inner view is
	 * locked.
	 */
	static private final int STA_ANNOT = 100;
	
	private PDFView m_view = null;
	private Document m_doc = null;
	private int m_pageno = 0;
	private boolean m_rtol = false;
	/**
	 * -1 in m_goto_pageno and m_scale means nothing is pending for onSizeChanged.
	 */
	private int m_goto_pageno = -1;
	private float m_scale = -1;
	private int m_status = STA_NORMAL;
	private Page.Annotation m_annot;
	private float[] m_annot_rect;
	private PDFReaderListener m_listener;
	
	/**
	 * Runnables posted by onTap run on the thread that created this view.
	 */
	Handler handler = new Handler();
	boolean isDown = false;
	private PDFReaderTapListener tapListener = null;
	
	public void setTapListener(PDFReaderTapListener listener)
	{
		tapListener = listener;
	}
	public PDFReaderTapListener getTapListener()
	{
		return tapListener;
	}
	public void removeTapListener()
	{
		tapListener = null;
	}
	long timeDown = 0;
	long maxTimeTap = 300+1;
	
	int countMove = 0;
	int maxCountMove = 3;
	/**
	 * Zero means no tap is waiting for the single-tap decision.
	 */
	long lastTapTime = 0;
	long maxDoubleTapTime = 400; 
	/**
	 * Taps at 1000 and 1250 ms: the second is within 400 ms, so OnDoubleTap fires and lastTapTime
	 * becomes 0. The runnable posted at 1000 then sees 0 at 1400 and reports nothing. A lone tap
	 * at 1000 leaves lastTapTime at 1000, so OnSingleTap fires at 1400.
	 */
	protected void onTap(){
		long nowTime = SystemClock.uptimeMillis();
		if(nowTime - lastTapTime < maxDoubleTapTime){
			if(tapListener!=null)this.tapListener.OnDoubleTap();
			lastTapTime = 0;
			return;
		}else{
			// report a single tap unless a second tap arrives within maxDoubleTapTime
			handler.postDelayed(new Runnable() {
				  public void run() {
					  if(tapListener!=null){
						  if(lastTapTime > 0){
							  tapListener.OnSingleTap();
						  }
					  }
					  lastTapTime = 0;
					  
				  }
				}, maxDoubleTapTime);
		}
		
		// Set after posting so the delayed runnable can tell whether a second tap cleared it.
		lastTapTime = nowTime;
		
	}
	private PDFReaderFindListener findListener =  null;
	public void setPDFReaderFindListener(PDFReaderFindListener listener){
		findListener = listener;
	}
	private PDFReaderScrollListener scrollListener = null;
	
	public void setPDFReaderScrollListener(PDFReaderScrollListener listener)
	{
		scrollListener = listener;
	}
	public PDFReaderScrollListener getPDFReaderScrollListener()
	{
		return scrollListener;
	}
	public void removePDFReaderScrollListener()
	{
		scrollListener = null;
	}
	/**
	 * Called on every computeScroll pass while a view exists, whether or not the content moved.
	 */
	protected void onScroll(){
		if(scrollListener!=null){
			this.scrollListener.OnScroll();
		}
	}
	public interface PDFReaderTapListener {
		void OnSingleTap();
		void OnDoubleTap();
		
	}
	public interface PDFReaderScrollListener {
		void OnScroll();
		
	}
	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Mode 1 is horizontal with the rtol direction, 2 is curl on white, 3 is dual with an
	 * all-false per-page mask, 4 and 6 are dual without a mask, anything else is vertical. The
	 * size may still be 0×0 here; onSizeChanged resizes later.
	 */
	public void PDFOpen(Document doc, boolean rtol, PDFReaderListener lsn) {
		PDFClose();
		m_listener = lsn;
		m_doc = doc;
		m_rtol = rtol;
		switch( Global.def_view ) {
		case 1:
			PDFViewHorz view2 = new PDFViewHorz(this.getContext());
			view2.vSetDirection(m_rtol);
			m_view = view2;
			m_view.vOpen(m_doc, 4, 0xFFCCCCCC, this);
			m_view.vResize(getWidth(), getHeight());
			break;
		case 2:
			m_view = new PDFViewCurl(this.getContext());
			m_view.vOpen(m_doc, 4, 0xFFFFFFFF, this);
			m_view.vResize(getWidth(), getHeight());
			break;
		case 3:
			{
				PDFViewDual view3 = new PDFViewDual(this.getContext());
				boolean[] vert_mask = new boolean[m_doc.GetPageCount()];
				for(int i = 0; i < vert_mask.length; i++) vert_mask[i] = false;
				view3.vSetLayoutPara(null, vert_mask, m_rtol, false);
				m_view = view3;
				m_view.vOpen(m_doc, 4, 0xFFCCCCCC, this);
				m_view.vResize(getWidth(), getHeight());
			}
			break;
		case 6:
        case 4:
            {
                PDFViewDual view3 = new PDFViewDual(this.getContext());
                view3.vSetLayoutPara(null, null, m_rtol, false);
                m_view = view3;
                m_view.vOpen(m_doc, 4, 0xFFCCCCCC, this);
                m_view.vResize(getWidth(), getHeight());
            }
            break;
		default:
			m_view = new PDFViewVert(this.getContext());
			m_view.vOpen(m_doc, 4, 0xFFCCCCCC, this);
			m_view.vResize(getWidth(), getHeight());
			break;
		}
	}
	
	/**
	 * Only drops the document reference; nothing here closes the Document. Resetting m_pageno lets
	 * the next page change be reported.
	 */
	public void PDFClose() {
		if( m_view != null ) {
			m_view.vClose();
			m_view = null;
		}
		if( m_doc != null ) {
			m_doc = null;
		}
		m_pageno = 0;
	}

	/**
	 * Does nothing unless an annotation is selected, and does not notify the listener.
	 */
	public void PDFEndAnnot() {
		if( m_status == STA_ANNOT ) {
			m_annot = null;
			m_view.vSetLock(0);
			this.invalidate();
			m_status = STA_NORMAL;
		}
	}


	public boolean PDFCanSave() {
		return m_doc == null?false:m_doc.CanSave();
	}
	
	/**
	 * The rect is converted from page to view coordinates. PDF y grows upward, so the new top
	 * comes from the old rect[3] and the new bottom from the old rect[1].
	 */
	@Override
	public boolean OnPDFSingleTapped(float x, float y) {
		PDFView.PDFPos pos = m_view.vGetPos((int)x, (int)y);
		PDFVPage page = m_view.vGetPage(pos.pageno);
		Page pg = page.GetPage();
		if( pg == null )
			m_annot = null;
		else
			m_annot = pg.GetAnnotFromPoint(pos.x, pos.y);
		if( m_annot == null ) {
			onTap();
			m_annot_rect = null;
			m_view.vSetLock(0);
			if( m_listener != null && m_status == STA_ANNOT )
				m_listener.OnAnnotClicked(null, null);
			m_status = STA_NORMAL;
		}
		else {
			m_annot_rect = m_annot.GetRect();
			int vx = page.GetVX(m_view.vGetX());
			int vy = page.GetVY(m_view.vGetY());
			// rect[1] is overwritten before rect[3] is computed, so its old value is kept here.
			float temp = m_annot_rect[1];
			m_annot_rect[0] = page.ToDIBX(m_annot_rect[0]) + vx;
			m_annot_rect[1] = page.ToDIBY(m_annot_rect[3]) + vy;
			m_annot_rect[2] = page.ToDIBX(m_annot_rect[2]) + vx;
			m_annot_rect[3] = page.ToDIBY(temp) + vy;
			m_view.vSetLock(3);
			m_status = STA_ANNOT;
			if( m_listener != null ) {
				m_listener.OnAnnotClicked(page, m_annot);
			}
			this.invalidate();
		}
		return true;
	}

	@Override
	public boolean OnPDFDoubleTapped(float x, float y) {
		return true;
	}
	
	@Override
	public void OnPDFLongPressed(float x, float y) {

	}
	
	@Override
	public void OnPDFShowPressed(float x, float y) {

	}

	@Override
	public void OnPDFZoomStart() {

	}
	
	@Override
	public void OnPDFZoomEnd() {

	}
	
	@Override
	public void OnPDFSelectEnd() {
		if( m_listener != null ) {
			m_listener.OnSelectEnd(m_view.vGetSel());
		}
	}
	
	@Override
	public void OnPDFSelecting(Canvas canvas, int[] pages_idx, int[] pages_y) {
	}
	
	public void PDFFindStart(String text, boolean backward, boolean wholeword) {
		m_view.vFindStart(text, backward, wholeword);
	}
	
	public void PDFFind(int direction) {
		m_view.vFind(direction);
	}

	@Override
	public void OnPDFPageRendered(int pageno) {

	}
	
	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage page) {
		
	}

	/**
	 * Callbacks from worker threads must use postInvalidate, because invalidate is only allowed on
	 * the UI thread.
	 */
	@Override
	public void OnPDFInvalidate(boolean is_thread) {
		if( is_thread )
			this.postInvalidate();
		else
			this.invalidate();
	}
	
	@Override
	public void computeScroll() {
		if( m_view != null ) {
			onScroll();
			m_view.vComputeScroll(); 
		}
	}
	
	protected void onDraw(Canvas canvas) {
		if( m_view != null ) { 
			m_view.vDraw(canvas);
			onDrawAnnot(canvas);
		}
	}

	private void onDrawAnnot(Canvas canvas) {
		if( m_status == STA_ANNOT ) {
			Paint paint= new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setARGB(128, 0, 0, 0);
			canvas.drawRect(m_annot_rect[0], m_annot_rect[1], m_annot_rect[2], m_annot_rect[3], paint);
		}
	}
	
	/**
	 * The page point at the window centre is read before the resize. A pending page jump wins over
	 * restoring that point, and a pending scale is applied last.
	 */
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if( m_view != null ) {
			PDFView.PDFPos oldpos = m_view.vGetPos(w / 2, h / 2);
			m_view.vResize(w, h);
			m_view.vSetScale(0, 0, 0);
			if( m_goto_pageno >= 0 ) {
				m_view.vGotoPage(m_goto_pageno);
				m_goto_pageno = -1;
			}
			else if( oldpos != null )
				m_view.vSetPos(oldpos, w / 2, h / 2);
			if( m_scale >= 0 ) {
				m_view.vSetScale(m_scale, 0, 0);
				m_scale = -1;
			}
		}
	}

	/**
	 * Reports the page found at the left edge, halfway down the window.
	 */
	public int getCurPage(){
	  	return m_view.vGetPos(0, Math.round(m_view.vGetWinH()/2)).pageno;
	}
	
	public void setPage(int numB){
		m_view.vGotoPage(numB);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( m_view == null ) return false;
		return m_view.vTouchEvent(event);
	}
	
	/**
	 * With no window size yet, the scale is stored for onSizeChanged.
	 */
	public void PDFSetScale(float scale) {
		if( m_view.vGetWinH() <= 0 || m_view.vGetWinW() <= 0 )
			m_scale = scale;
		else m_view.vSetScale(scale, 0, 0);
	}

	/**
	 * The call is ignored when no view is open. With a zero-sized window, the page is stored for
	 * onSizeChanged.
	 */
	public void PDFGotoPage(int pageno) {
		if( m_view != null ) {
			if( m_view.vGetWinH() <= 0 || m_view.vGetWinW() <= 0 )
				m_goto_pageno = pageno;
			else {
				m_view.vGotoPage(pageno);
				this.invalidate();
			}
		}
	}

	public Document PDFGetDoc() {
		return m_doc;
	}
	
	/**
	 * Rebuilds the inner view in another mode, using the same mode mapping as PDFOpen. It keeps
	 * the document, listener and direction, and restores the point that was at the top-left
	 * corner. The document is saved first because PDFClose clears m_doc. Mode 3 needs a document
	 * for its page count.
	 */
	public void PDFSetView(int def_view) {
		Document doc = m_doc;
		PDFView.PDFPos oldpos = (m_view != null) ? m_view.vGetPos(0, 0) : null;
		PDFClose();
		m_doc = doc;
		int color;
		switch(def_view) {
		case 1:
			PDFViewHorz view2 = new PDFViewHorz(this.getContext());
			view2.vSetDirection(m_rtol);
			m_view = view2;
			color = 0xFFCCCCCC;
			break;
		case 2:
			m_view = new PDFViewCurl(this.getContext());
			color = 0xFFFFFFFF;
			break;
		case 3:
			{
				PDFViewDual view3 = new PDFViewDual(this.getContext());
				boolean[] vert_mask = new boolean[m_doc.GetPageCount()];
				for(int i = 0; i < vert_mask.length; i++) vert_mask[i] = false;
				view3.vSetLayoutPara(null, vert_mask, m_rtol, false);
				m_view = view3;
				color = 0xFFCCCCCC;
			}
			break;
		case 6:
		case 4:
            {
			    PDFViewDual view3 = new PDFViewDual(this.getContext());
			    view3.vSetLayoutPara(null, null, m_rtol, false);
			    m_view = view3;
			    color = 0xFFCCCCCC;
            }
            break;
		default:
			m_view = new PDFViewVert(this.getContext());
			color = 0xFFCCCCCC;
			break;
		}
		m_view.vOpen(m_doc, 4, color, this);
		m_view.vResize(getWidth(), getHeight());
		if( m_goto_pageno >= 0 ) {
			m_view.vGotoPage(m_goto_pageno);
			m_goto_pageno = -1;
		}
		else if( oldpos != null )
			m_view.vSetPos(oldpos, 0, 0);
		this.invalidate();
	}
	
	/**
	 * Forwards only a page different from the last one reported. m_pageno is updated only while a
	 * listener is set.
	 */
	public void OnPDFPageChanged(int pageno) {
		if( m_listener != null ) {
			if( pageno != m_pageno ) {
				m_pageno = pageno;
				m_listener.OnPageChanged(pageno);
			}
		}
	}

	/**
	 * A failed search also shows a toast; the find listener gets the result in both cases.
	 */
	@Override
	public void OnPDFFound(boolean is_found) {
		if( is_found == false ) {
			Toast.makeText(this.getContext(), this.getContext().getString(R.string.no_more_found), Toast.LENGTH_SHORT).show();
			if(this.findListener!=null)
				this.findListener.OnFindResult(is_found);
		}
		else if(this.findListener!=null)
			this.findListener.OnFindResult(is_found);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onDismiss() {

	}

}
