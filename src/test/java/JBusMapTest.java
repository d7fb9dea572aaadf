/*
 * These tests run the JBusMap applet end to end without a browser. Each test builds a Host, which
 * plays both applet stub and applet context, and passes it to start(). start() shows the applet,
 * waits for its loader and returns a first painted image. The test then feeds mouse, list and
 * scrollbar events on the AWT event thread and checks fields, pixels, label text and the URLs Host
 * recorded. The fields app, host and frame are set by start() and released by tearDown(). Map
 * coordinates become screen pixels as value / div + horz for x and value / div + vert for y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each job of the applet run as javaws joins it: a stub with the JNLP's parameters, the applet in
 * a shown 800 x 600 frame, init(), start(), then the job's own handler on the AWT event thread.
 * Expected values come from the sample data in src/main/web.
 */
public class JBusMapTest {
    /**
     * Holds the JNLP, the data jar, the palette and the button images; the tests that need damaged
     * input copy or write files into a temporary directory and point a Host there instead.
     */
    static final File WEB = new File("src/main/web");

    /**
     * Set by start() and read by tearDown() and by the assertions; a test that calls start() twice
     * replaces all three.
     */
    JBusMap app;
    Host host;
    Frame frame;

    /** The host's side: code base, the JNLP's parameters, images through the Toolkit, showDocument recorded. */
    static class Host implements AppletStub, AppletContext {
        /**
         * Serves as both code base and document base, so every file the applet asks for resolves
         * against this directory.
         */
        final URL codeBase;
        final Map<String, String> params = new HashMap<>();
        final List<String> shown = new ArrayList<>();
        String status;

        /**
         * The parameters always come from the JNLP in WEB, even when dir points elsewhere, so only
         * the data files follow dir. A repeated param name keeps its last value, and tests may add
         * entries to params before or after start().
         */
        Host(File dir) throws Exception {
            codeBase = dir.toURI().toURL();
            NodeList ps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(WEB, "JBusMap.jnlp")).getElementsByTagName("param");
            for (int i = 0; i < ps.getLength(); i++) {
                Element p = (Element) ps.item(i);
                params.put(p.getAttribute("name"), p.getAttribute("value"));
            }
        }

        public boolean isActive() { return true; }
        public URL getDocumentBase() { return codeBase; }
        public URL getCodeBase() { return codeBase; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int w, int h) { }
        public AudioClip getAudioClip(URL url) { return null; }
        /**
         * The Toolkit loads images asynchronously, which is why job02 polls checkImage before it
         * checks a pixel of the second image.
         */
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
        public void showDocument(URL url) { showDocument(url, null); }
        /**
         * Records the URL and target joined by one space; the one-argument form records the target
         * as "null".
         */
        public void showDocument(URL url, String target) { shown.add(url + " " + target); }
        /**
         * Keeps only the latest message, so checks see whatever was shown last.
         */
        public void showStatus(String s) { status = s; }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }

    /** Starts the applet and waits until its loader thread has ended; a loaded map then gets its first paint. */
    BufferedImage start(Host h) throws Exception {
        host = h;
        app = new JBusMap();
        app.setStub(h);
        frame = new Frame();
        // With no decorations, no title bar takes a share of the 800 x 600.
        frame.setUndecorated(true);
        frame.add(app);
        frame.setSize(800, 600);
        // Showing the frame, init() and start() run as one task on the event thread, so no other
        // queued event runs between them.
        EventQueue.invokeAndWait(() -> { frame.setVisible(true); app.init(); app.start(); });
        // Polls every 20 ms, for at most 20 seconds, until no live thread is a JLoadThread. On a
        // timeout the test carries on, and its later assertions report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
               && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof JLoadThread))
            Thread.sleep(20);
        // Paints into an off-screen image rather than reading the screen, so pixel checks do not
        // depend on the display.
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> app.paint(img.getGraphics()));
        return img;
    }

    @After
    public void tearDown() {
        // The palette test calls this itself between its two start() calls, so the first applet is
        // stopped and its frame disposed before the second is built.
        if (app != null) app.stop();
        if (frame != null) frame.dispose();
    }

    @Test
    public void job01_loadsListsButtonsAndPalette() throws Exception {
        start(new Host(WEB));
        // A full load leaves data_read true; job13 and the palette test check the false case.
        assertTrue(app.data_read);
        assertEquals(Arrays.asList("Dworzec Główny", "Plac Wolności", "Rynek", "Żabia",
                                   "Łąkowa", "Nowy Świat", "Szkoła", "Pętla Leśna",
                                   "Źródlana"),
                     Arrays.asList(app.cSlupki.getItems()));
        assertEquals(Arrays.asList("1", "7", "Żółta"), Arrays.asList(app.cLinie.getItems()));
        // The palette image of the line-list button is expected to be 24 pixels wide.
        assertEquals(24, app.cListaLinii.img.getWidth(null));
        assertEquals(new Color(0xFFFFF0), app.getBackground());
    }

    @Test
    public void job02_drawsRoutesStopsAndExtraElements() throws Exception {
        BufferedImage img = start(new Host(WEB));
        assertEquals(2, app.div); // 1.3 * 1400 / 800, truncated
        // Each row holds a map x, a map y and the route colour expected there. For example, (450,
        // 300) at div 2 is read at screen (225 + horz, 150 + vert).
        int[][] routes = {{450, 300, 0xE02020}, {450, 550, 0x2040E0}, {600, 425, 0xC0A000}, {300, 650, 0x909090}};
        for (int[] r : routes)
            assertEquals(r[2], img.getRGB(r[0] / 2 + app.horz, r[1] / 2 + app.vert) & 0xFFFFFF);
        for (int i = 0; i < app.ile_S; i++) {
            int x = app.sX[i] / 2 + app.horz, y = app.sY[i] / 2 + app.vert;
            // Palette colour 0 marks stops whose sW is 1, and colour 1 marks all the others.
            int want = app.getCol(app.sW[i] == 1 ? 0 : 1).getRGB();
            boolean found = false;
            // d runs 0..80, so d % 9 - 4 and d / 9 - 4 cover offsets -4..4 in a 9 x 9 square
            // around the stop's point.
            for (int d = 0; d < 81; d++) found |= img.getRGB(x + d % 9 - 4, y + d / 9 - 4) == want;
            assertTrue("marker of stop " + i, found);
        }
        // Counts pixels in palette colour 13 inside the map box from (380, 620) to (700, 660).
        // More than 50 of them shows that the label text was drawn.
        int text = 0;
        for (int x = 380 / 2; x < 700 / 2; x++)
            for (int y = 620 / 2; y < 660 / 2; y++)
                if (img.getRGB(x + app.horz, y + app.vert) == app.getCol(13).getRGB()) text++;
        assertTrue("Park Miejski drawn as text", text > 50);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for IMG[1] to finish loading, then paints again so the image
        // appears at map (750, 420).
        while ((app.checkImage(app.IMG[1], null) & ImageObserver.ALLBITS) == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        EventQueue.invokeAndWait(() -> app.paint(img.getGraphics()));
        assertEquals(0x60B060, img.getRGB(750 / 2 + app.horz, 420 / 2 + app.vert) & 0xFFFFFF);
    }

    @Test
    public void job02_initialScaleAndStopFromParameters() throws Exception {
        Host h = new Host(WEB);
        // init_s fixes the starting div, and init_p names the stop to centre on, which lies at map
        // (630, 520).
        h.params.put("init_s", "1");
        h.params.put("init_p", "Nowy Świat");
        start(h);
        assertEquals(1, app.div);
        // w is the map area to the right of bigPanel and hh is the header height; the stop must
        // land at the middle of both.
        int w = app.getWidth() - app.bigPanel.getWidth(), hh = app.lHeader.getHeight();
        assertEquals(w / 2 + app.bigPanel.getWidth(), 630 + app.horz);
        assertEquals((app.getHeight() - hh) / 2 + hh / 2, 520 + app.vert);
    }

    @Test
    public void job03_zoomButtonsKeepTheCentreAndShowHelp() throws Exception {
        start(new Host(WEB));
        EventQueue.invokeAndWait(() -> // the stop list narrows the view and moves its centre
            app.cPrzystanki.dispatchEvent(new MouseEvent(app.cPrzystanki, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        // (cx, cy) is the screen centre of the view beside the open stop list, and (mx, my) is the
        // map point under it before any zoom.
        int cx = app.bigPanel.getWidth() + app.hhorz, cy = app.hvert;
        int mx = (cx - app.horz) * app.div, my = (cy - app.vert) * app.div;
        JLogo[] buttons = {app.cPowieksz, app.cPomniejsz};
        String[] help = {"Powiększ / Zoom in ", "Pomniejsz / Zoom out "};
        int[] divs = {1, 2};
        // First zoom in, to div 1, then zoom out, to div 2. After each step the map point under
        // the centre may drift by less than one div of map units.
        for (int i = 0; i < 2; i++) {
            JLogo b = buttons[i];
            EventQueue.invokeAndWait(() -> {
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            });
            // Hovering over a button shows its help text in the label before the click.
            assertEquals(help[i], app.lPrzystanek.getText());
            assertEquals(divs[i], app.div);
            assertEquals(mx, (cx - app.horz) * app.div, app.div);
            assertEquals(my, (cy - app.vert) * app.div, app.div);
        }
    }

    @Test
    public void job04_wholeMapButtonRestoresTheFirstFit() throws Exception {
        start(new Host(WEB));
        // The view as fitted by the first load, which the whole-map button must bring back.
        int[] fit = {app.div, app.horz, app.vert};
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            app.cPowieksz.dispatchEvent(new MouseEvent(app.cPowieksz, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            // Drags a box to zoom and change the view first, so that restoring the fit is an
            // actual change.
            app.mouseDown(new Event(app, Event.MOUSE_DOWN, null), 100, 100);
            app.mouseUp(new Event(app, Event.MOUSE_UP, null), 300, 250);
            app.cStandard.dispatchEvent(new MouseEvent(app.cStandard, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            app.paint(img.getGraphics());
        });
        assertEquals(Arrays.toString(fit), Arrays.toString(new int[] {app.div, app.horz, app.vert}));
    }

    @Test
    public void job05_lineListDrawsTheChosenLineAndFitsItWhenOutside() throws Exception {
        start(new Host(WEB));
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() ->
            app.cListaLinii.dispatchEvent(new MouseEvent(app.cListaLinii, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertTrue(app.cLinie.isShowing());
        int[] view = {app.div, app.horz, app.vert};
        EventQueue.invokeAndWait(() -> {
            // List.select fires no event, so the LIST_SELECT that the applet reacts to is
            // delivered by hand.
            app.cLinie.select(2);
            app.handleEvent(new Event(app.cLinie, Event.LIST_SELECT, 2));
        });
        // The chosen line is already fully in view, so choosing it keeps div, horz and vert.
        assertEquals("inside: view kept", Arrays.toString(view), Arrays.toString(new int[] {app.div, app.horz, app.vert}));
        EventQueue.invokeAndWait(() -> {
            // Zooms in and scrolls to the far right so that part of the line lies outside the
            // view; choosing the line again must refit the view.
            app.cPowieksz.dispatchEvent(new MouseEvent(app.cPowieksz, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            app.hScroll.setValue(app.hScroll.getMaximum());
            app.handleEvent(new Event(app.hScroll, Event.SCROLL_PAGE_DOWN, null));
            app.handleEvent(new Event(app.cLinie, Event.LIST_SELECT, 2));
            app.paint(img.getGraphics());
        });
        // The visible map runs right of bigPanel, left of vScroll, below panel and above the
        // hScroll's container.
        int left = app.bigPanel.getWidth(), right = app.getWidth() - app.vScroll.getWidth();
        int top = app.panel.getHeight(), bottom = app.hScroll.getParent().getY();
        // linStart and linEnd bound the line's entries in linIdx. Each entry points into ODC,
        // where the pair at linIdx[k] * 2 and the pair after it are a segment's two ends; p takes
        // 0 and 2 to check both ends.
        for (int k = app.linStart[2]; k <= app.linEnd[2]; k++)
            for (int p = 0; p < 4; p += 2) {
                int x = app.ODC[app.linIdx[k] * 2 + p] / app.div + app.horz;
                int y = app.ODC[app.linIdx[k] * 2 + p + 1] / app.div + app.vert;
                assertTrue(x + "," + y, x > left && x < right && y > top && y < bottom);
            }
        // The chosen line is drawn in palette colour 4; map (600, 425) is a point on it.
        assertEquals(app.getCol(4).getRGB(), img.getRGB(600 / app.div + app.horz, 425 / app.div + app.vert));
    }

    @Test
    public void job06_stopListCentresAndMarksTheChosenStop() throws Exception {
        start(new Host(WEB));
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            app.cPrzystanki.dispatchEvent(new MouseEvent(app.cPrzystanki, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            app.cSlupki.select(2); // Rynek, stop 3: the post 0003 has no row
            app.handleEvent(new Event(app.cSlupki, Event.LIST_SELECT, 2));
            app.paint(img.getGraphics());
        });
        assertTrue(app.cSlupki.isShowing());
        // Rynek lies at map (900, 300), so choosing it must put that point at the centre of the
        // view beside the list.
        int x = 900 / app.div + app.horz, y = 300 / app.div + app.vert;
        assertEquals(app.bigPanel.getWidth() + app.hhorz, x);
        assertEquals(app.hvert, y);
        // 20 pixels up and left of the centre lies the mark drawn in palette colour 10.
        assertEquals(app.getCol(10).getRGB(), img.getRGB(x - 20, y - 20));
        // A second click on the same button hides the list again.
        EventQueue.invokeAndWait(() ->
            app.cPrzystanki.dispatchEvent(new MouseEvent(app.cPrzystanki, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertFalse(app.cSlupki.isShowing());
    }

    @Test
    public void job07_mouseOverAStopNamesIt() throws Exception {
        start(new Host(WEB));
        // Two points on stops and one on empty map; the empty point clears the label and restores
        // the default cursor.
        int[][] at = {{600, 550}, {620, 340}, {750, 700}};
        String[] text = {"Nowy Świat", "Plac Wolności", ""}; // the post 0003 takes the name before it
        int[] cursor = {Cursor.HAND_CURSOR, Cursor.HAND_CURSOR, Cursor.DEFAULT_CURSOR};
        for (int i = 0; i < 3; i++) {
            int x = at[i][0] / 2 + app.horz, y = at[i][1] / 2 + app.vert;
            EventQueue.invokeAndWait(() -> app.mouseMove(new Event(app, Event.MOUSE_MOVE, null), x, y));
            assertEquals(text[i], app.lPrzystanek.getText());
            assertEquals(cursor[i], app.getCursor().getType());
        }
    }

    @Test
    public void job08_clickOnAStopOpensItsTimetable() throws Exception {
        start(new Host(WEB));
        // This click uses the JNLP parameters, so the timetable opens under the code base with
        // target _blank.
        EventQueue.invokeAndWait(() ->
            app.mouseDown(new Event(app, Event.MOUSE_DOWN, null), 600 / 2 + app.horz, 550 / 2 + app.vert));
        // Set after start(); the second recorded URL shows that the applet reads r_url and r_frame
        // on each click.
        host.params.put("r_url", "http://127.0.0.1:8000/rozklady/");
        host.params.put("r_frame", "rozklad");
        EventQueue.invokeAndWait(() ->
            app.mouseDown(new Event(app, Event.MOUSE_DOWN, null), 620 / 2 + app.horz, 340 / 2 + app.vert));
        assertEquals(Arrays.asList(host.codeBase + "przys.htm?0007 _blank",
                                   "http://127.0.0.1:8000/rozklady/przys.htm?0003 rozklad"), host.shown);
        // A click that opens a timetable does not start a drag.
        assertFalse(app.mouse_drag);
    }

    @Test
    public void job09_dragOnEmptyMapZoomsIntoTheBox() throws Exception {
        Host h = new Host(WEB);
        // div 4 leaves room to zoom in.
        h.params.put("init_s", "4");
        start(h);
        int[] view = {app.div, app.horz, app.vert};
        EventQueue.invokeAndWait(() -> {
            // A 3 x 2 pixel box is below the 5 pixel threshold and must leave the view unchanged.
            app.mouseDown(new Event(app, Event.MOUSE_DOWN, null), 600, 500);
            app.mouseDrag(new Event(app, Event.MOUSE_DRAG, null), 603, 502);
            app.mouseUp(new Event(app, Event.MOUSE_UP, null), 603, 502);
        });
        assertEquals("box under 5 pixels", Arrays.toString(view), Arrays.toString(new int[] {app.div, app.horz, app.vert}));
        // (400, 200) is the centre of the box from (100, 100) to the release point (700, 300); the
        // drag point is not a corner.
        int mx = (400 - app.horz) * app.div, my = (200 - app.vert) * app.div;
        EventQueue.invokeAndWait(() -> {
            app.mouseDown(new Event(app, Event.MOUSE_DOWN, null), 100, 100);
            app.mouseDrag(new Event(app, Event.MOUSE_DRAG, null), 400, 250);
            app.mouseUp(new Event(app, Event.MOUSE_UP, null), 700, 300);
        });
        // The new div scales the old one by the 600 pixel box width over the view width, 2 *
        // hhorz, truncated.
        assertEquals(4 * 600 / (2 * app.hhorz), app.div);
        assertEquals(mx, (app.bigPanel.getWidth() + app.hhorz - app.horz) * app.div, 2);
        assertEquals(my, (app.hvert - app.vert) * app.div, 2);
    }

    @Test
    public void job10_altDragMovesAStopNameWithTheMouse() throws Exception {
        start(new Host(WEB));
        for (int round = 0; round < 2; round++) {
            // Screen position of the name of stop 3, which depends on sXn, sYn and the current
            // view.
            int x = app.sXn[3] / app.div + app.horz, y = app.sYn[3] / app.div + app.vert;
            EventQueue.invokeAndWait(() -> {
                // ALT_MASK in the event's modifiers makes the press take hold of the stop name
                // instead of starting a box or opening a timetable.
                app.mouseDown(new Event(app, 0, Event.MOUSE_DOWN, x, y, 0, Event.ALT_MASK), x, y);
                app.mouseUp(new Event(app, Event.MOUSE_UP, null), x + 40, y - 40);
            });
            // Releasing 40 pixels right and 40 up moves the name by exactly that many screen
            // pixels; the second round repeats the move after a zoom out.
            assertEquals(x + 40, app.sXn[3] / app.div + app.horz);
            assertEquals(y - 40, app.sYn[3] / app.div + app.vert);
            EventQueue.invokeAndWait(() ->
                app.cPomniejsz.dispatchEvent(new MouseEvent(app.cPomniejsz, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        }
        // Moving names this way opens no timetable.
        assertTrue(host.shown.isEmpty());
    }

    @Test
    public void job11_scrollbarsPanTheMap() throws Exception {
        start(new Host(WEB));
        Scrollbar[] bars = {app.hScroll, app.vScroll};
        // The applet reads each bar's value as a relative shift and then resets it, so horz drops
        // by 100 and vert rises by 60.
        int[] values = {100, -60};
        for (int i = 0; i < 2; i++) {
            Scrollbar bar = bars[i];
            int value = values[i], before = i == 0 ? app.horz : app.vert;
            EventQueue.invokeAndWait(() -> {
                bar.setValue(value);
                app.handleEvent(new Event(bar, Event.SCROLL_LINE_DOWN, null));
            });
            assertEquals(before - value, i == 0 ? app.horz : app.vert);
            assertEquals(0, bar.getValue());
        }
    }

    @Test
    public void job12_pathFromThePageIsDrawnAndFitted() throws Exception {
        start(new Host(WEB));
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            app.RysujTekst("5300 3300;5600 3300;#5900 3550;5900 3750;"); // subX 5, subY 3: (300,300) ...
            app.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
            app.paint(img.getGraphics());
        });
        // The path is fitted: its 450 map units of height fit at div 1.
        assertEquals(1, app.div); // 1.3 * 450 / (600 - header - status row), truncated
        int c10 = app.getCol(10).getRGB();
        // (450, 300) is the midpoint of the first segment and (900, 650) the midpoint of the
        // segment after the #.
        assertEquals(c10, img.getRGB(450 + app.horz, 300 + app.vert));
        assertEquals(c10, img.getRGB(900 + app.horz, 650 + app.vert));
        // (750, 425) is the midpoint of the jump from (600, 300) to (900, 550), which the # leaves
        // undrawn.
        assertNotEquals("pen lifted by #", c10, img.getRGB(750 + app.horz, 425 + app.vert));
        // The whole path box, from (300, 300) to (900, 750), must lie inside the visible map.
        assertTrue(300 + app.horz > 0 && 900 + app.horz < app.getWidth() - app.vScroll.getWidth());
        assertTrue(300 + app.vert > app.panel.getHeight() && 750 + app.vert < app.hScroll.getParent().getY());
        EventQueue.invokeAndWait(() -> { // with the stop list open the path is centred beside it
            app.cPrzystanki.dispatchEvent(new MouseEvent(app.cPrzystanki, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            app.RysujTekst("5300 3300;5900 3750;");
            app.paint(img.getGraphics());
        });
        int left = app.bigPanel.getWidth();
        // The path's centre x of 600 must land at the middle of the area right of the stop list,
        // within one pixel.
        assertEquals(left + (app.getWidth() - left) / 2, 600 / app.div + app.horz, 1);
    }

    @Test
    public void job13_brokenDataFileIsReportedAndNothingIsDrawn() throws Exception {
        Path dir = Files.createTempDirectory("jbusmap");
        // Builds a data jar whose nazwy entry holds a non-numeric line, so parsing fails with a
        // NumberFormatException; the directory has no palette or button images.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dir.resolve("dane.jar").toFile()))) {
            z.putNextEntry(new ZipEntry("odc"));
            DataOutputStream d = new DataOutputStream(z);
            for (int s : new int[] {4, 3, 4, 0, 0, 1, 10, 20, 10, 20, 10, 10, 20, 20, 0}) d.writeShort(s);
            d.flush();
            z.putNextEntry(new ZipEntry("nazwy"));
            z.write("abc\r\n".getBytes());
        }
        BufferedImage img = start(new Host(dir.toFile()));
        assertFalse(app.data_read);
        // The exception message goes to the status line and to the label alike.
        assertEquals("For input string: \"abc\"", host.status);
        assertEquals(host.status, app.lPrzystanek.getText());
        int bar = 0;
        // Every pixel must be either black or the loading bar's colour; no map is painted.
        for (int x = 0; x < 800; x++)
            for (int y = 0; y < 600; y++) {
                int c = img.getRGB(x, y) & 0xFFFFFF;
                if (c == 0x2060C0) bar++;
                else assertEquals("only the loading bar", 0, c);
            }
        assertTrue(bar > 0);
    }

    @Test
    public void paletteShortLineStaysWhiteMissingLineStopsLoading() throws Exception {
        Path dir = Files.createTempDirectory("jbusmap");
        // Copies everything but the palette, which is written altered below.
        for (String f : new String[] {"dane.jar", "button1.gif", "button2.gif", "button3.gif", "button4.gif", "button5.gif"})
            Files.copy(new File(WEB, f).toPath(), dir.resolve(f));
        List<String> colours = Files.readAllLines(new File(WEB, "kolory.txt").toPath());
        // A three-digit entry is not read as a colour, so palette colour 4 stays white and colour
        // 13 keeps its own value.
        colours.set(4, "F80");
        Files.write(dir.resolve("kolory.txt"), colours);
        start(new Host(dir.toFile()));
        assertTrue(app.data_read);
        assertEquals(Color.white, app.getCol(4));
        assertEquals(new Color(0x008000), app.getCol(13));
        tearDown();
        // A palette of only 13 lines stops the load, and the error text shows in both the status
        // line and the label.
        Files.write(dir.resolve("kolory.txt"), colours.subList(0, 13));
        start(new Host(dir.toFile()));
        assertFalse(app.data_read);
        assertTrue(host.status != null && host.status.equals(app.lPrzystanek.getText()));
    }

    @Test
    public void buttonsHoverHoldAndReleaseRules() throws Exception {
        start(new Host(WEB));
        JLogo in = app.cPowieksz, stops = app.cPrzystanki;
        EventQueue.invokeAndWait(() -> {
            // Hovering paints the button in palette colour 7, and leaving it restores colour 6.
            in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
        });
        assertEquals(app.getCol(7), in.getBackground());
        EventQueue.invokeAndWait(() -> {
            in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_EXITED, 0, 0, 50, 5, 0, false));
            stops.dispatchEvent(new MouseEvent(stops, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            stops.dispatchEvent(new MouseEvent(stops, MouseEvent.MOUSE_EXITED, 0, 0, 50, 5, 0, false));
        });
        assertEquals(app.getCol(6), in.getBackground());
        // While the stop list is open, its button keeps the held colour 8 even after the mouse
        // leaves it, and leaving clears the label.
        assertEquals("list open: held down", app.getCol(8), stops.getBackground());
        assertEquals("", app.lPrzystanek.getText());
        int div = app.div;
        EventQueue.invokeAndWait(() -> {
            // A press and a release at the same point leave div as it is, since the click event
            // carries the action.
            in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
            in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
        });
        assertEquals("an unmoved release waits for the click", div, app.div);
        EventQueue.invokeAndWait(() -> {
            in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
            // A release at another point inside the button acts at once, so div drops by one, for
            // example from 2 to 1.
            in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_RELEASED, 0, 0, 9, 8, 1, false));
        });
        assertEquals("a moved release inside counts as a click", div - 1, app.div);
    }
}
