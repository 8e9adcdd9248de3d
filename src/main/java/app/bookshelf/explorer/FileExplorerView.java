/*
 * Builds the file explorer screen: it inflates a title bar, a two-page FlipView (import page
 * first, browser page second) and a TabBar, then wires them so that picking a tab moves the pager
 * and flipping the pager picks the tab. The tab bar's background draws an indicator line whose
 * horizontal position follows the pager's scroll fraction, and it is redrawn whenever scrolling
 * settles. The browser page reports its selection state through a listener that sets the Select
 * All button's label, and a click on that button reads the label back to decide whether to select
 * or unselect every browser file. handleBack forwards Back to the browser page only while it is
 * visible.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.reader.ui.widget.FlipView;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.reader.ui.widget.TabBar;
import framework.page.FeatureHost;
import app.reader.common.util.UiThread;

// 파일 탐색기 화면의 최상위 View다.
public class FileExplorerView extends FrameLayout {
    
    // ---- 그리기 상수 정의 ----
    private static final int dividerColor = Color.rgb( 0xc2, 0xc2, 0xc2 );
    /**
     * Colour of the full-width line drawn along the bottom of the tab bar, under the shorter
     * indicator line.
     */
    private static final int dividerShadowColor = Color.rgb( 0xcc, 0xcc, 0xcc );
    
    // ---- 기본 컨트롤 정의 ----
    private TabBar tabBar;
    /**
     * Holds two pages: index 0 is the import page and index 1 is the browser, matching the tab
     * indices.
     */
    private FlipView contentPager;
    /**
     * The button's current label doubles as its state: the click handler compares it with the
     * select-all string to choose the action.
     */
    private TextButton selectAllButton;
    
    // ---- 디스플레이 요소 정의 ----
    private PageLink browserView;
    
    // 생성자
    public FileExplorerView( Context context, final Runnable backAction ) {
        // The inflate below attaches the layout to this view, so every later findViewById call
        // depends on it running first.
        super( context );
        
        // View 계층 구조의 최상위에 TitleBar와 ContentView를 설정
        final LayoutInflater inflater = LayoutInflater.from( context );
        inflater.inflate( AppResources.LayoutIds.bookshelf__file_explorer_view, this, true );
        
        // TitleBar를 설정
        final TitleBar header = ( TitleBar )findViewById( AppResources.IdRes.bookshelf__file_explorer_view__header );
        header.setLeftTitle( getResources().getString(
                AppResources.StringRes.bookshelf__file_explorer_view__local_books ) );
        // Back posts backAction to the UI thread instead of running it inline, and returning true
        // marks the event as consumed.
        header.setOnBackListener( new TitleBar.BackListener() {
            
            @Override
            public boolean onBack() {
                UiThread.post( backAction );
                return true;
            }
        } );
        
        // Select All 버튼을 설정하고, 탐색기 화면에서 안 보이게 한다.
        selectAllButton = ( TextButton )header.findViewById( AppResources.IdRes.bookshelf__file_explorer_view__select );
        // INVISIBLE rather than GONE keeps the button's space in the title bar, so the header does
        // not change size between tabs.
        selectAllButton.setVisibility( View.INVISIBLE );
        selectAllButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // The label is set by the selection listener below: when it reads select-all, the
                // click selects everything, and any other label (unselect-all) makes the click
                // clear the selection.
                final String currentText = selectAllButton.getText().toString();
                final String selectAllText = getContext().getString(
                        AppResources.StringRes.bookshelf__shared__select_all );
                
                final boolean selectAll = currentText.equals( selectAllText );
                browserView.setSelectBrowserFiles( selectAll );
            }
        } );
        
        // 가져오기 페이지를 얻는다.
        final View importPage = inflater.inflate( AppResources.LayoutIds.bookshelf__file_explorer_import_view, contentPager, false );
        // The scan button asks the hosting feature container for FileOpenHandler and opens the
        // system file browser through it.
        importPage.findViewById( AppResources.IdRes.bookshelf__file_explorer_import_view__scan ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                FeatureHost.from( getContext() ).queryFeature(
                        FileOpenHandler.class ).openFileBrowser();
            }
            
        } );
        
        // 브라우저 페이지를 생성한다.
        browserView = new PageLink( context, backAction );
        
        // 컨텐츠를 위한 페이지를 설정한다.
        contentPager = ( FlipView )findViewById( AppResources.IdRes.bookshelf__file_explorer_view__content );
        // Pages are added in this order so that their indices (import 0, browser 1) line up with
        // the tab order added below.
        contentPager.addView( importPage, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
        contentPager.addView( browserView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
        
        // 탭 컨트롤을 생성한다.
        tabBar = new TabBar( context );
                
        // 탭 타이틀을 설정하고, 컨트롤에 추가한다.
        final String importTitle = getResources().getString( AppResources.StringRes.bookshelf__file_explorer_view__imported );
        final String browserTitle = getResources().getString( AppResources.StringRes.bookshelf__file_explorer_view__browser );
        // Tabs are added in the same order as the pager pages, so a tab index can be passed
        // straight to setCurrentPage.
        tabBar.addTab( createTabView( importTitle, 0, 2 ) );
        tabBar.addTab( createTabView( browserTitle, 1, 2 ) );
        
        // 탭 컨트롤의 배경을 설정한다.
        tabBar.setBackgroundDrawable( new Drawable() {

            // Drawing is delegated to drawTabShadow so the indicator can be placed from the
            // pager's current scroll position each time the bar is drawn.
            @Override
            public void draw( Canvas canvas ) {
                drawTabShadow( canvas );
            }

            @Override
            public int getOpacity() {
                // Only thin lines are drawn, so the rest of the bar stays see-through.
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha( int alpha ) { }

            @Override
            public void setColorFilter( ColorFilter cf ) { }
            
        } );
        
        // 탭 컨트롤을 추가하고, 선택 변경 이벤트를 설정한다.
        final FrameLayout tabContainer = ( FrameLayout )findViewById( AppResources.IdRes.bookshelf__file_explorer_view__tab );
        // The bar fills the container's width and takes only the height its tabs need.
        tabContainer.addView( tabBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
        
        tabBar.setSelectionChangeListener( new TabBar.TabSelectionListener() {

            @Override
            public void onTabPreselect( int currentTab, int nextTab, boolean selfProvoked ) { }

            @Override
            public void onTabSelected( int currentTab, int nextTab, boolean selfProvoked ) {
                // Switching tabs moves the pager, and the Select All button appears only on the
                // browser page (index 1).
                contentPager.setCurrentPage( nextTab );
                selectAllButton.setVisibility( nextTab == 0 ? View.INVISIBLE : View.VISIBLE );
            }
            
        } );
        
        // Content를 전환하는 FlipView를 설정한다.
        contentPager.setOnFlipListener( new FlipView.FlipListener() {

            @Override
            public void onPageFlipped( int currentPage, int nextPage ) {
                // Keeps the tab highlight in step when the user flips pages directly instead of
                // tapping a tab.
                tabBar.selectTab( nextPage );
            }
            
        } );
        
        contentPager.setOnScrollListener( new ListView2.ScrollListener() {

            @Override public void onScrollStateChanged( ListView2 listView, ListView2.ScrollState oldScrollState, ListView2.ScrollState newScrollState ) { }

            // The indicator position comes from the pager's viewport, so the bar must be
            // invalidated once scrolling stops or the line stays at a stale position.
            @Override
            public void onScrollSettled( ListView2 listView, boolean directionLeft ) {
                // 이동이 멈추면 탭의 그림자 영역을 다시 그린다.
                tabBar.invalidate();
            }
            
        } );
        
        // 선택 상태 변경 리스너를 설정한다.
        browserView.setSelectionListener( new PageLink.SelectionListener() {
            
            @Override
            public void onSelectionStateChanged( boolean asExisting, boolean selectionLocked ) {
                // While selection is locked the button shows select-all but is disabled and shown
                // as selected, so it cannot be clicked.
                if( selectionLocked ) {
                    selectAllButton.setText( AppResources.StringRes.bookshelf__shared__select_all );
                    selectAllButton.setEnabled( false );
                    selectAllButton.setSelected( true );
                } else {
                    // When asExisting is true the label becomes unselect-all, so the next click
                    // clears the selection instead of selecting.
                    if( asExisting ) selectAllButton.setText( AppResources.StringRes.bookshelf__shared__unselect_all );
                    else selectAllButton.setText( AppResources.StringRes.bookshelf__shared__select_all );
                    
                    selectAllButton.setEnabled( true );
                    selectAllButton.setSelected( false );
                }
            }
            
        } );
    }
    
    /**
     * Inflates one tab as a TextButton with no parent and 15 dp padding above and below; index and
     * count do not affect the result.
     */
    private View createTabView( String title, int index, int count ) {
        // 레이아웃을 얻는다.
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from( context );
        final TextButton textButton = ( TextButton )inflater.inflate(
                AppResources.LayoutIds.bookshelf__file_explorer_tab_view, null, false );
        
        // 위아래 여백을 설정한다.
        textButton.setPadding( 0, DisplayUtils.dpToPx( context, 15 ), 0, DisplayUtils.dpToPx( context, 15 ) );
        
        // 타이틀을 설정한다.
        textButton.setText( title );
        
        return textButton;
    }
    
    // 오른쪽으로 최대한 이동하는 오프셋
    private int getRightOffset() {
        // The position at which the doubled indicator shape starts when the line is at its
        // rightmost point, i.e. the bar's right edge minus its width.
        return -tabBar.getWidth() + tabBar.getRight();
    }
    
    // 왼쪽으로 최대한 이동하는 오프셋
    private int getLeftOffset() {
        // The leftmost starting position, the bar's left edge minus its width; for a 720 px bar at
        // left 0 this is -720.
        return -tabBar.getWidth() + tabBar.getLeft();
    }

    // 탭 컨트롤의 배경
    private final Drawable tabShadow = new Drawable() {

        @Override
        public void draw( Canvas canvas ) {
            // Draws two lines near the bottom of the bounds: a 100 dp indicator centred
            // horizontally, then a full-width shadow line.
            final Rect bounds = getBounds();
            
            // 표시선 색상의 페인트를 얻는다.
            final Paint paint = DisplayUtils.PaintPool.obtain();
            // The 2 dp stroke is centred on its y coordinate, so the line is raised by half the
            // stroke width to keep it inside the bottom edge.
            paint.setColor( dividerColor );
            paint.setStrokeWidth( DisplayUtils.dpToPx( getContext(), 2.0f ) );
            canvas.drawLine(
                    ( bounds.width() - DisplayUtils.dpToPx( getContext(), 100.0f ) ) / 2.0f,
                    bounds.bottom - 1 - ( DisplayUtils.dpToPx( getContext(), 2.0f ) / 2.0f ),
                    ( bounds.width() + DisplayUtils.dpToPx( getContext(), 100.0f ) ) / 2.0f,
                    bounds.bottom - 1 - ( DisplayUtils.dpToPx( getContext(), 2.0f ) / 2.0f ), paint );
            // A fixed 2 px line across the full width, one pixel above the last row.
            paint.setColor( dividerShadowColor );
            paint.setStrokeWidth( 2.0f );
            canvas.drawLine( 0, bounds.bottom - 1 - 1.0f, bounds.right, bounds.bottom - 1 - 1.0f, paint );
            // The Paint comes from a shared pool and must be returned once drawing is finished.
            DisplayUtils.PaintPool.release( paint );
        }

        @Override public void setAlpha( int alpha ) { }

        @Override public void setColorFilter( ColorFilter cf ) { }

        @Override
        public int getOpacity() {
            // The drawable is only ever drawn by hand from drawTabShadow and is never attached to
            // a view, so its opacity is not used for compositing.
            return PixelFormat.UNKNOWN;
        }
        
    };
    
    
    // 탭을 선택하는 그림자를 그린다.
    protected void drawTabShadow( Canvas canvas ) {
        // The shape is drawn twice the bar's width, so its centred line sits at offset + tabWidth
        // once the canvas has been shifted.
        final int tabWidth = tabBar.getWidth();
        final int tabHeight = tabBar.getHeight();
        
        // Scroll fraction of the pager, taken as the viewport's left edge divided by the total
        // content width.
        final float contentPagerScroll = ( float )contentPager.getViewportBounds().left / contentPager.getContentWidth();
        int offset = 0;
        // Example with a 720 px bar at left 0 and two tabs: fraction 0 gives -720 + 0 + 180 =
        // -540, so the line centre lands at 180, the middle of the first tab; fraction 0.5 gives
        // -180 and a centre at 540, the middle of the second tab. The tabs-per-width term is added
        // only when the bar has children.
        if( tabBar.getChildCount() > 0 )            
            offset = Math.round( getLeftOffset() +
                    ( getRightOffset() - getLeftOffset() ) *
                    contentPagerScroll + tabWidth / tabBar.getTabCount() / 2 );
        else offset = getLeftOffset();
        
        // Shifting the canvas moves the whole shape, so tabShadow can always draw at origin-based
        // bounds.
        canvas.translate( offset, 0 );
        
        // 그릴 Shape를 캔버스에 맞춘다.
        tabShadow.setBounds( 0, 0, tabWidth * 2, tabHeight );
        // Draws the lines at the shifted position computed above.
        tabShadow.draw( canvas );
        
        // 원래의 위치로 돌아간다.
        canvas.translate( -offset, 0 );
    }
    
    /**
     * Back goes to the browser page only while it is visible; false lets the caller handle Back
     * itself.
     */
    public boolean handleBack() {
        if( browserView.getVisibility() == View.VISIBLE )
            return browserView.handleBack();
        else return false;
    }
    
}
