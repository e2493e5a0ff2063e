/*
 * Tests the About window and its release check. A loopback HTTP server answers /latest.txt with
 * the page field, and it is set as the HTTP proxy so that the program's request for the release
 * site reaches it. Most tests set page, click the check button, answer the dialog through
 * Desk.answer and wait for the button to be enabled again, so no check is still running when close
 * disposes the windows. The last test drives WebGet directly and holds the answer back on a latch
 * so that cancel arrives while the request waits.
 */
package thistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The About window as the tray menu opens it, and its check for a new release against a test web
 * server that is set as the HTTP proxy.
 */
public class AboutTest
{
    /**
     * Desk.answer waits for a showing dialog of exactly this title, so every dialog of the release
     * check must carry it.
     */
    private static final String TITLE = "Check for New Release - About - ThisTime";
    
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String page;
    /**
     * Counted down when the first request arrives, so the cancel test knows the connection is open
     * before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    // a request waits for this before it is answered
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private Frame about;
    private JButton check;
    
    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest.txt", exchange ->
        {
            // Counted down before the wait, so a test can see the request while its answer is
            // still held.
            requested.countDown();
            try
            {
                answer.await();
            }
            catch(final InterruptedException e)
            {
                // An interrupted wait sends no response at all.
                return;
            }
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Sending the real body length gives the response a content length, so WebGet reports
            // percentages.
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // Set before the program starts, so any plain HTTP URL, whatever its host, is sent to this
        // server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        
        about = Desk.start().open("About...", "About - ThisTime");
        // The check button is a private field of the About window, read by reflection.
        check = Desk.field(about, "checkButton");
    }
    
    @After
    public void close() throws Exception
    {
        server.stop(0);
        Desk.closeAll();
    }
    
    /**
     * The link's host must be thistime-home.example; the parse test shows that another host makes
     * the page unparsable.
     */
    private static String release(final String version, final String date)
    {
        return "<version>" + version + "</version>\n<date>" + date + "</date>\n"
             + "<link>http://thistime-home.example/download.html</link>\n<about>Clocks are faster.</about>\n";
    }
    
    @Test
    public void showsAboutTextAndEscapeHidesIt() throws Exception
    {
        final String text = Desk.find(about, JTextArea.class, null).getText();
        // The About text starts with the shown version and date, which the no-new-release test
        // repeats as a release that is not newer.
        assertTrue(text, text.startsWith("ThisTime 2.0 (2008-03-30)\n"));
        assertTrue(text, text.endsWith(ResourceManipulator.resourceAsString("/thistime/resources/about_text.txt")));
        Desk.key(Desk.find(about, JScrollPane.class, null), KeyEvent.VK_ESCAPE);
        assertFalse(about.isVisible());
    }
    
    @Test
    public void newerReleaseIsOffered() throws Exception
    {
        page = release("2.5", "2009-01-01");
        Desk.click(check);
        final String offer = Desk.answer(TITLE, "Cancel");
        assertTrue(offer, offer.contains("ThisTime 2.5 (2009-01-01) is available for download."));
        assertTrue(offer, offer.contains("Clocks are faster."));
        Desk.waitFor(check::isEnabled);
    }
    
    @Test
    public void releaseOfThisDateOrBeforeIsNoNewRelease() throws Exception
    {
        page = release("2.0", "2008-03-30");
        Desk.click(check);
        assertTrue(Desk.answer(TITLE, "OK").contains("No new release"));
        Desk.waitFor(check::isEnabled);
    }
    
    @Test
    public void pageWithoutTheElementsOrWithAForeignLinkCantBeParsed() throws Exception
    {
        page = "<html>Moved</html>";
        Desk.click(check);
        assertTrue(Desk.answer(TITLE, "OK").contains("unable to parse"));
        Desk.waitFor(check::isEnabled);
        
        // Only the link's host differs from a page that would be offered.
        page = release("2.5", "2009-01-01").replace("thistime-home.example", "elsewhere.example");
        Desk.click(check);
        assertTrue(Desk.answer(TITLE, "OK").contains("unable to parse"));
        Desk.waitFor(check::isEnabled);
    }
    
    @Test
    public void unreachableSiteWarnsForEachAttemptThenFails() throws Exception
    {
        // With the server stopped, every attempt fails; WebGet tells the first two of its three
        // attempts as WARNING and the last as ERROR, hence two warning dialogs and then one
        // failure.
        server.stop(0);
        Desk.click(check);
        assertTrue(Desk.answer(TITLE, "OK").contains("will try to continue"));
        assertTrue(Desk.answer(TITLE, "OK").contains("will try to continue"));
        assertTrue(Desk.answer(TITLE, "OK").contains("unable to download"));
        Desk.waitFor(check::isEnabled);
    }
    
    @Test
    public void cancelEndsAGetUnderWayWithoutAnError() throws Exception
    {
        // The handler now holds its answer until the test counts this down.
        answer = new CountDownLatch(1);
        final WebGet webget = new WebGet();
        final List<WebGet.ObservationType> told = new ArrayList<WebGet.ObservationType>();
        webget.addObserver((o, arg) -> told.add(((WebGet.Observation)arg).observationType));
        final URL url = new URL("http://thistime-home.example/latest.txt");
        // Starts true, so the assertion fails unless get really returns false.
        final boolean[] result = {true};
        final Thread t = new Thread(() -> result[0] = webget.get(url, "release", new StringBuilder()));
        t.start();
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        // The get is blocked waiting for the response; disconnecting makes it fail, and since
        // cancelled is set, get returns false without telling a WARNING or ERROR.
        webget.cancel();
        t.join(20000);
        // Lets the held handler finish so that stopping the server is not kept waiting.
        answer.countDown();
        assertFalse(t.isAlive() || result[0]);
        // Only the connecting text was told: no progress, completion, warning or error.
        assertEquals("[PROGRESS_TEXT]", told.toString());
    }
    
} // AboutTest

// end of file
