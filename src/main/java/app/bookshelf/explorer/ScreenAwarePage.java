/*
 * Serves as a popup page base that, while shown, keeps the screen awake and holds a
 * SimpleHttpServer and a concurrent cache of title/timestamp/progress entries for subclasses. The
 * constructor saves the host activity's screen timeout and sets it to Integer.MAX_VALUE; onBack
 * stops the server and restores the saved timeout. Three broadcast receivers are registered in
 * onActive and unregistered in onDeactive, and each one calls the subclass's refreshWifiState.
 * readUntilMarker is a helper that reads a stream until a four-character marker or its end.
 */
package app.bookshelf.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.reader.core.util.Strings;
import server.SimpleHttpServer;
import app.reader.core.lifecycle.PayActivity;
import framework.page.PageHost;

public abstract class ScreenAwarePage extends MenuDownPopup {

    /**
     * Created in the constructor and stopped in onBack; it is not started in this class.
     */
    protected final SimpleHttpServer keepAlive;
    /**
     * Concurrent map keyed by string, so entries can be changed from several threads.
     */
    protected final ConcurrentHashMap< String, CacheEntry > cache = new ConcurrentHashMap< String, CacheEntry >();

    /**
     * The activity's timeout before this page overrode it, restored in onBack.
     */
    private final int savedTimeout;
    
    // 방송을 받으면 동작을 확인하지 않고 refreshWifiState()를 호출하는 Receiver
    protected final BroadcastReceiver plainReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive( Context context, Intent intent ) { refreshWifiState(); }
        
    };
    
    // 한 가지 동작에만 반응하는 Receiver
    protected final BroadcastReceiver singleActionReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            // Reacts only when the action matches exactly; other actions on this receiver are
            // ignored.
            if( Strings.decode( "" ).equals( action ) ) refreshWifiState(); 
        }
        
    };
    
    // 세 가지 동작 중 하나에 반응하는 Receiver
    protected final BroadcastReceiver multiActionReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if( Strings.decode( "" ).equals( action ) ||
                    Strings.decode( "" ).equals( action ) ||
                    Strings.decode( "" ).equals( action ) ) refreshWifiState(); 
        }
        
    };
    
    public ScreenAwarePage( PageHost pageHost ) {
        this( pageHost, 12121 );
    }
    
    public ScreenAwarePage( PageHost pageHost, int port ) {
        super( pageHost );
        keepAlive = new SimpleHttpServer( port );
        // The page cannot be dismissed by cancelling.
        setCancelable( false );
        
        // The host activity must be a PayActivity, or this cast throws ClassCastException.
        final PayActivity activity = ( PayActivity )getActivity();
        savedTimeout = activity.getScreenTimeout(); 
        activity.setScreenTimeout( Integer.MAX_VALUE );        
    }
    
    // 네 글자의 표식이 연속으로 나올 때까지(또는 스트림 끝까지) 읽는다.
    protected String readUntilMarker( InputStream inputStream )
            throws IOException {
        final ArrayList< Byte > list = new ArrayList< Byte >( 1024 );
                
        int matchIndex = 0;
        // matchIndex counts how many marker characters have matched in a row; any mismatch resets
        // it to 0, and the loop ends after four matches or at end of stream.
        while( matchIndex < 4 ) {
            final int item = inputStream.read();
            if( item == -1 ) break;
            
            list.add( ( byte )item );
            // read() returns 0 to 255, compared directly with the marker character's code.
            if( item == Strings.decodeMarker( "" ).charAt( matchIndex ) ) ++matchIndex;
            else matchIndex = 0;
        }
        
        // The collected bytes, including the marker itself, are copied out of the boxed list and
        // decoded with the charset named by Strings.decode.
        byte[] binary = new byte[ list.size() ];
        for( int i=0; i<list.size(); i++ ) binary[ i ] = list.get( i );
        return new String( binary, Strings.decode( "" ) );
    }
    
    protected abstract void refreshWifiState();
    
    /**
     * Each registration here has a matching unregister in unregisterReceivers, which must run only
     * after this, since Android throws IllegalArgumentException when unregistering a receiver that
     * is not registered.
     */
    protected void registerReceivers() {
        final IntentFilter singleActionFilter = new IntentFilter( Strings.decode( "" ) );
        singleActionFilter.addDataScheme( Strings.decode( "" ) );
        
        final IntentFilter multiActionFilter = new IntentFilter();
        multiActionFilter.addAction( Strings.decode( "" ) );
        multiActionFilter.addAction( Strings.decode( "" ) );
        multiActionFilter.addAction( Strings.decode( "" ) );
        multiActionFilter.addDataScheme( Strings.decode( "" ) );
        
        getContext().registerReceiver( singleActionReceiver, singleActionFilter );
        getContext().registerReceiver( multiActionReceiver, multiActionFilter );
        getContext().registerReceiver( plainReceiver, new IntentFilter( Strings.decode( "" ) ) );
    }
    
    protected void unregisterReceivers() {
        getContext().unregisterReceiver( singleActionReceiver );
        getContext().unregisterReceiver( multiActionReceiver );
        getContext().unregisterReceiver( plainReceiver );
    }

    @Override
    protected void onActive( boolean newPage ) {
        super.onActive( newPage );
        // Receivers are registered on every activation and unregistered in onDeactive, so they are
        // active only while the page is.
        registerReceivers();
    }
    
    @Override
    protected boolean onBack() {
        // The server is stopped and the screen timeout restored before the base class handles
        // Back.
        keepAlive.stop();
        ((PayActivity)getActivity()).setScreenTimeout( savedTimeout );
        return super.onBack();
    }
    
    @Override
    protected void onDeactive() {
        super.onDeactive();
        unregisterReceivers();
    }
    
    public static class CacheEntry {
        
        /**
         * Defaults for a new entry: empty title, timestamp -1 and progress 0.
         */
        public String title = "";
        public long timestamp = -1;
        public float progress = 0.0f;
        
        public CacheEntry() {
            
        }
        
    }
    
}
