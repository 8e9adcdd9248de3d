package app.bookshelf.explorer;

import android.content.Context;

import java.util.List;

import app.book.model.DbRecord;
import app.reader.util.CommonUtils;
import app.reader.res.AppResources;

/**
 * 파일 탐색기 화면 중 책장을 나타내는 그리드 레이아웃과 관련한 유틸리티 모음
 */
public class GridLayoutUtils {
    
    /**
     * 지정된 Columns가 유효한지 확인하고 필요하다면 적절한 값으로 수정한다.
     * @param columns 유효한지 결정할 기준 Columns
     * @return 유효한 Columns 값
     */
    static public int clampColumns( int columns ) {
        if( columns > 9 || columns < 1 ) columns = 5;
        return columns;
    }
    
    /**
     * 화면의 너비를 기반으로 보일 Columns의 개수를 반환한다.
     * @param context 컨텍스트
     * @return 화면의 너비를 기반으로 한 Columns 개수
     */
    static public int columnsForScreen( Context context ) {
        final int screenWidth = CommonUtils.getScreenWidth( context );
        return columnsForWidth( context, screenWidth );
    }

    /**
     * 지정된 너비를 기반으로 보일 Columns의 개수를 반환한다.
     * @param context 컨텍스트
     * @param width 기반으로 할 너비
     * @return 지정된 너비를 기반으로 한 Columns 개수
     */
    static public int columnsForWidth( Context context, int width ) {
        // 컬럼 사이의 여백을 구한다.
        final int margin = CommonUtils.dpToPx( context, 15 );
        final int coverWidth = ( int )context.getResources().getDimension(
                AppResources.DimenIds.general__shared__cover_grid_width ) + margin;
        
        // 컬럼의 개수를 계산한다.
        width -= margin * 2;
        int columnCount = 0, currentWidth = 0;
        while( currentWidth < width ) {
            final int preWidth = currentWidth + coverWidth;
            if( preWidth >= width ) break;
            else currentWidth = preWidth + margin;
            ++columnCount;
        }
        
        // 최소 Column은 3개다.
        if( columnCount < 3 )
            columnCount = 3;
        
        return columnCount;
    }
    
    /**
     * 양쪽 DbRecord 리스트의 아이템이 동일한지 확인한다.
     * @param lh 왼쪽 리스트
     * @param rh 오른쪽 리스트
     * @return 양쪽 아이템이 같으면 true
     */
    static public boolean sameItems( List< DbRecord > lh, List< DbRecord > rh ) {
        // 둘 다 null이면 같은 것으로 본다.
        if( lh == null && rh == null ) return true;
        
        // 아이템의 개수가 같은지 확인한다.
        if( lh != null && rh == null ) return false;
        if( lh == null && rh != null ) return false;
        if( lh.size() != rh.size() ) return false;
        
        // 각 아이템의 ID만을 비교한다.
        for( int i=0, size=lh.size(); i < size; ++i )
            if( lh.get( i ).getId() !=
                    rh.get( i ).getId() ) return false;
        
        return true;
    }
    
}
