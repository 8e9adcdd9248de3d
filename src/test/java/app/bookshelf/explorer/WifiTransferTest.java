/*
 * Tests the Wi-Fi book transfer page opened from the shelf. It checks the screen-on window flag
 * and a server on port 12121, both of which should last only while the page is shown, as well as
 * the list of books the page reports. A raw socket client reads the server's status line, and the
 * main looper is idled after each click so posted page changes take effect before checking.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.PageRange;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.bookshelf.WifiBookTransferPage;
import framework.page.FeatureHost;

/** The Wi-Fi transfer page on the started main screen: its server on port 12121, and the books it lists. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean screenKeptOn(Activity activity) {
        // Tests only the FLAG_KEEP_SCREEN_ON bit of the window's flags; other bits are ignored.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String firstLine(int port) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            // A minimal HTTP/1.1 request with Connection: close, so the server may end its reply
            // by closing the socket.
            out.write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            // Reads byte by byte up to the first carriage return or the end of the stream, giving
            // just the status line, for example HTTP/1.1 200 OK. Casting each byte straight to
            // char is enough for ASCII.
            for (int c = in.read(); c != -1 && c != '\r'; c = in.read()) {
                line.append((char) c);
            }
            return line.toString();
        }
    }

    @Test
    public void theShelfMenusWifiRowOpensThePageWhosePortAnswersTillBack() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        // the shelf tab's menu, its Wi-Fi row
        ((BookshelfPage) main.getHome().getCurrentPage()).findViewById(app.reader.res.R.id.bookshelf__bookshelf_tab_view__menu).performClick();
        idle();
        activity.findViewById(app.reader.res.R.id.bookshelf__bookshelf_menu_view__show_wifi).performClick();
        idle();
        assertTrue(screenKeptOn(activity));
        // Any status is accepted; the check is only that something answers HTTP on the port.
        assertTrue(firstLine(12121).startsWith("HTTP/1.1 "));

        activity.onBackPressed();
        idle();
        // Going back closes the page, and the flag is cleared with it.
        assertTrue(!screenKeptOn(activity));
        try {
            // A connection that succeeds here means the server is still up, which fails the test.
            // Only ConnectException, a refused connection, passes.
            new Socket(InetAddress.getLoopbackAddress(), 12121).close();
            fail("the port still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void onlyTheBooksInTheWifiFoldersAreListed() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        File sent = write(new File(ReaderEnv.get().getWiFiDirectory(), "sent.txt"));
        File other = write(new File(DkApp.get().getFilesDir(), "other.txt"));
        // Both files go onto the shelf, but only sent.txt lies under the Wi-Fi folder.
        PageRange.getInstance().addFiles(new File[]{sent, other});
        WifiBookTransferPage page = new WifiBookTransferPage(main.getPageHost());
        // The page is cast to WifiTransferServer to reach buildCacheListJson. One array entry
        // means the book outside the Wi-Fi folder is left out.
        assertEquals(1, new JSONArray(((WifiTransferServer) page).buildCacheListJson()).length());
        // Closes the page the test built, and lets the looper finish its exit before the test
        // ends.
        page.requestBack();
        idle();
    }

    private static File write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("a book".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
