package app.bookshelf.explorer;

import android.view.View;
import android.view.ViewGroup;

/**
 * 브라우저 리스트를 작성하기 위한 어댑터
 */
public interface BrowserAdapter {

    /**
     * 브라우저에 연결된 아이템의 개수를 반환한다.
     * @return 아이템의 개수
     */
    int getCount();

    /**
     * 지정된 위치의 아이템에 해당하는 View를 반환한다.
     * @param position 아이템 위치
     * @param convertView 재활용할 수 있는 아이템의 View
     * @param parent 아이템이 들어갈 부모 컨테이너
     * @return 아이템 View 객체
     */
    View getView( int position, View convertView, ViewGroup parent );

    /**
     * 지정된 위치의 아이템에 해당하는 View를 바인딩한다.
     * @param position 아이템 위치
     * @param view 아이템에 해당하는 View 객체
     */
    void bindView( int position, View view );

    /**
     * 필터링 검색어를 지정한다.
     * @param filter 검색어
     */
    void setFilter( String filter );

    /**
     * 지정된 위치의 아이템이 선택할 수 있는 아이템인지 반환한다.
     * @param position 아이템 위치
     * @param view 아이템에 해당하는 View 객체
     * @return 위치의 아이템을 선택할 수 있으면 true
     */
    boolean isSelectable( int position, View view );

}
