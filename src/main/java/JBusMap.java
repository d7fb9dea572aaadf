/*
 * Draws a zoomable transit map in an applet: stop markers and names, route polylines, an optional
 * highlighted line and an optional path string, all held in short arrays of map units. Every draw
 * and hit test maps a coordinate c to a pixel as c / div * mult + horz (or + vert), so div, mult,
 * horz, vert, hhorz and hvert are the view state that the handlers share. Zoom controls, the drag
 * box, scrollbars, list selections and the fit-to-map reset rewrite that state, then call
 * SetScrolls and repaint. init builds the widgets before it starts JLoadThread, and paint shows a
 * progress bar until data_read is set.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;

/**
 * Runs as an applet. It implements Runnable only for the idle thread that start creates, and acts
 * as ImageObserver so that drawImage calls in paint report back to imageUpdate. The map itself
 * takes events through the old AWT model (mouseDown, action, handleEvent), while the JLogo
 * controls use a TargetListener.
 */
public class JBusMap extends Applet implements Runnable, ImageObserver {

    // S - Stops

    short ile_S;		   // Ilosc slupkow

    /**
     * Paint and the URL builders treat the first four characters of an entry as a code and the
     * rest as the display name. An entry with nothing after the code takes its name from the
     * nearest earlier entry that has one; mouseMove and mouseDown walk backwards to find it.
     */
    String [] sNazwy;		   // Nazwy zajezdni i przystankow

    /**
     * Filled by LoadChoice: position k in cSlupki shows the name of entry sIdx[k]. Entries whose
     * names are too short to list are left out, so the two indices differ, and every lookup from
     * the list must go through this array.
     */
    short [] sIdx;		   // Indeksy zajezdni i przystankow (jak w cSlupki)

    /**
     * Marker positions in map units; a pixel is sX[i] / div * mult + horz. The integer division
     * comes first, so at div 10 the values 1234 and 1239 land on the same pixel.
     */
    short [] sX, sY;		   // Wspolrzedne slupkow
    /**
     * (sX1, sY1) is a second point that gives each marker its orientation in paint, and (sXn, sYn)
     * is where its name is drawn. ALT-dragging a name through mouseDown and mouseUp changes only
     * sXn and sYn.
     */
    short [] sX1, sY1, sXn, sYn;   // punkty kierunku i polozenie nazw

    /**
     * Paint fills the marker with palette colour 0 when the value is exactly 1, and with colour 1
     * for any other value.
     */
    short [] sW;		   // Waga; 1 - kolor 0, inne - kolor 1

    /**
     * Paint draws sGrafika[i] at (sgX[i], sgY[i]) only when miasto is 1 and the names checkbox is
     * on, using the same font size pr as the stop names; ile_gr bounds that loop.
     */
    short [] sgX, sgY;		   // Dodatkowe napisy na mapie
    String [] sGrafika;
    short ile_gr;


    // D - Dodatkowe elementy

    short ile_IMG;
    /**
     * Box corners in map units for each extra element. Paint draws IMG[i] scaled into the box or,
     * if IMG[i] is null, the text imgN[i] in a font as tall as the box; an entry whose imgX1 or
     * imgY1 is 0 is skipped.
     */
    short [] imgX1, imgY1, imgX2, imgY2;
    String [] imgN;
    Image [] IMG;

    /**
     * Number of coloured groups in ODC. When it is above zero, paint begins at IDXG[0] + 3 and
     * switches to colour (rlg, glg, blg)[jj] each time the index reaches IDXG[jj] + 3. It then
     * draws ODC from 0 up to IDXG[0] in palette colour 3.
     */
    short ileLinii = 0;

    short [] IDXG;      // Poczatki kolorowych linii w ODC
    short [] rlg, glg, blg;

    /**
     * Four-corner scratch buffers for fillPolygon, sized in makeLayout. paint and drawLineBold
     * overwrite them for every segment, marker and path piece.
     */
    int x[], y[];			// Wierzcholki rysowanego wielokata

    short ileGrafik;
    short [][] pg;
    short [] rcpg, gcpg, bcpg;
    short [] rcbg, gcbg, bcbg;
    short [] wpg;

    /**
     * Cache of each segment's half-width offset in map units, indexed by the ODC position of the
     * segment's end point. Paint fills an entry the first time it sees dXi as 0, so a segment
     * whose x offset truncates to 0, such as any horizontal one, is recomputed on every paint.
     */
    short [] dXi, dYi, dDi;	// Wartosci dla ODC (liczone dynamicznie)



    // O - Ogólne

    short minX, minY, maxX, maxY;  // Minima i maksima wspolrzednych
    /**
     * Map units per pixel before mult is applied; larger values show more of the map. Every
     * projection divides by it, so each handler that changes it forces it back to 1 when the
     * result comes out as 0 or, in most of them, below 1.
     */
    short div ;                    // Dzielnik przez ktory dzielimy wszystko
    /**
     * Pixel multiplier applied after the division. The fit routines set it to 1, and zoom-out
     * drops it from 2 to 1 before it starts raising div.
     */
    short mult;			   // Czasami tez mnozymy
    /**
     * Reference scale for marker and font sizes. paint, mouseMove and mouseDown derive the radius
     * pr from div_start / divider (or divider_font) / div, so markers shrink as div grows. Paint
     * sets it to 58 on each fit, and a stop-list selection recentres the view only while div is
     * below it.
     */
    short div_start;
    /**
     * Pixel position where map coordinate 0 lands. horz already includes the width of bigPanel, so
     * formulas that aim at the middle of the map area add that width back after computing the
     * offset.
     */
    short horz,vert;		   // Offset pozioma i pionowa
    /**
     * hhorz is half the pixel width of the map area right of bigPanel, and hvert is half the
     * applet height including the header. Paint sets them when it fits the map, and showing or
     * hiding a side list moves hhorz by half of that list's width.
     */
    int hhorz, hvert;		   // Polowa szerokosci i wysokosc applet'a
    /**
     * While false, the next paint recomputes div, horz and vert so that the whole map fits; the
     * 1:1 controls clear it to reset the view.
     */
    boolean size_inited=false;
    /**
     * Guards the one-time work in paint: the init_s and init_p parameters and the makeColors call
     * apply only on the first fit, not after later resets.
     */
    boolean first_inited=false;
    /**
     * While false, paint draws only the progress bar and returns.
     */
    boolean data_read=false;
    boolean odc_read=false;
    boolean c_slupki=false, c_linie=false;
    /**
     * Pixel width of the filled part of the 200-pixel progress bar. Paint prints _load / 2 as the
     * percentage, so 200 reads 100 %.
     */
    short _load = 0;
    String s_err = "";

    // L - Linie

    short ile_L;	// Liczba linii
    short ile_Idx;
    String [] sLinie; // Nazwy Linil

    /**
     * Holds segment numbers: a value k names the segment from (ODC[2k], ODC[2k+1]) to (ODC[2k+2],
     * ODC[2k+3]). linStart[l] to linEnd[l], both inclusive, select the part of this array that
     * belongs to line l.
     */
    short [] linIdx;	// Indeksy odcinkow w ODC

    short [] linStart;	// Poczotek i koniec opisu
    short [] linEnd;	// w linIdx

    // ODC - Trasa

    short ile_ODC;	// Ile danych
    /**
     * Flat list of coordinates in map units, x and y in turn. Paint reads consecutive points as a
     * polyline and treats 0 values as a break between polylines; ile_ODC is the count of values in
     * use.
     */
    short [] ODC;	// wspolrzedne odcinkow

    // T - Teksty

    String [] sT;

    /**
     * Button captions for the plain-button layout; makeLayout swaps them for short symbols when
     * miasto is 1 or 3.
     */
    String lPowieksz = "Powi\u0119ksz";
    String lPomniejsz = "Pomniejsz";
    String lCalaMapa = "Ca\u0142a mapa";

    // K - kolory

    short [] ColorsR, ColorsG, ColorsB;
    /**
     * Size of the palette. makeLayout fills every entry with white, and getCol reads ColorsR,
     * ColorsG and ColorsB at the same index, so an index at or above this size throws.
     */
    short ile_kolorow = 14;



    // T - trojkaty
    int ile_tt;
    short [] tType; // 0 - wielokat, inne - owal
    short [] rgbR, rgbG, rgbB;
    short [] tX,tY,tX1,tY1,tX2,tY2,tX3,tY3;

    // GUI

    // AWT

    Button butPowieksz;
    Button butPomniejsz;
    Button butStandard;
    Button butTrasa;
    Button butPrzyst;
    Button butRozklad;
    Checkbox checkPrzyst; // czy chce przystanki
    Scrollbar vScroll, hScroll;

    /**
     * cSlupki lists stop names and cLinie lists line names. Neither is in the layout until it is
     * added to bigPanel: cSlupki by DoPrzystanki or the ABC button, cLinie by DoLinie.
     */
    JBusList cSlupki;
    JBusList cLinie;

    Label lWybierzLinie;
    Label lWybierzSlupki;
    Label lHeader;
    Label lCopyright;
    Label lPrzystanek;
    Label lAut, lTram;

    Panel panel;
    Panel bigPanel;

    /**
     * Palette colour 6, the background of the panel and the controls. makeLayout reads it from the
     * still all-white palette, and makeColors reads it again once paint has run its first fit.
     */
    Color c2 ;

    // JLOGO

    Image iLogo;
    /**
     * Clickable JLogo controls that all share buttonListener; TargetListener tells them apart by
     * comparing the event's component with these fields. cLogo is created only when opcja_logo is
     * set.
     */
    JLogo cLogo;
    JLogo cPowieksz;
    JLogo cPomniejsz;
    JLogo cStandard;
    JLogo cListaLinii;
    JLogo cPrzystanki;

    /**
     * Offsets and scale for coordinates from outside the map data. Path points have _subX * 1000
     * and _subY * 1000 subtracted, and mouseDown rebuilds outside coordinates as sX * _div + _subX
     * * 1000.
     */
    int _subX=0,_subY=0,_div=1;

    // F - Flags

    int miasto = 3;

    /**
     * Feature switches set by SetConfig in the constructor, before init builds the layout.
     */
    boolean opcja_kwadraty = false;
    boolean opcja_tloscroll = false;
    boolean opcja_pxy = false;
    boolean opcja_pnazwa = false;
    boolean opcja_dzielnice = false;
    boolean opcja_logo = false;
    boolean opcja_przyshtm = false;

    // M - Mouse

    TargetListener buttonListener;
    /**
     * mouseDown sets mouse_drag when the press misses every stop; it makes mouseDrag draw the zoom
     * box and mouseUp zoom into it. nazwa_drag marks an ALT-drag of the name at nazwa_idx.
     */
    boolean mouse_drag=false;
    boolean nazwa_drag=false;

    int nazwa_idx;
    /**
     * xstart and ystart hold the press point, and oldx and oldy the last box corner drawn, with 0
     * meaning that no box is on screen yet.
     */
    int xstart=0, ystart=0, oldx=0, oldy=0;

    /**
     * Path text that paint parses as points written "x y;" in map units; a point preceded by '#'
     * starts a new piece with no line from the previous point. sciezka_resize asks the next paint
     * to fit the view to the path once.
     */
    public String sciezka;
    public boolean sciezka_resize;

    /**
     * Idle thread made by start; stop clears it so that a later start can create a fresh one.
     */
    private Thread m_JBusMap = null;
    private boolean m_fStandAlone = false;

    /**
     * Finds the first stop whose marker lies within pr pixels of the pointer in both x and y and
     * shows its name in lPrzystanek, or clears the label if none is found. Returning true tells
     * AWT that the event was handled.
     */
    public boolean mouseMove(Event e, int x, int y)
    {
        // Hit radius in pixels. With div_start 58, divider 2, div 4 and mult 1: 58 / 2 = 29, 29 /
        // 4 = 7, 7 / 3 = 2 and 2 * 2 = 4, so the pointer must be within 3 pixels. Each step
        // truncates, so the result drops to 0 quickly as div grows.
        int pr = div_start/divider/div * mult / 3 * 2;
        int i,j;
        boolean strip = false;

        // At far zoom levels the radius would vanish, so a fixed 5 is used instead. strip records
        // that the match came from this fallback, which keeps the default cursor.
        if (pr<2) {pr=5; strip=true;}

        for (i=0;i<ile_S;i++)
        {
            int xp = sX[i]/div * mult + horz;
            int yp = sY[i]/div * mult + vert;
            if (x<xp+pr && x>xp-pr && y<yp+pr && y >yp-pr) break;
        }

        if (i < ile_S)
        {
            // sip keeps the code of the stop actually hit, taken before i moves.
            String sip = sNazwy[i].substring(0,4);
            // Walks back over entries that hold only a four-character code, so that a bare code
            // shows the name of the nearest earlier full entry.
            for (;i>=0 && sNazwy[i].length()==4;i--);
            // With miasto 1 the label shows the name followed by the hit stop's code in brackets;
            // otherwise underscores in the name become spaces.
            if (miasto==1)
                lPrzystanek.setText(sNazwy[i].substring(4)+" ("+sip+")");
            else lPrzystanek.setText(sNazwy[i].substring(4).replace('_',' '));

            if (strip)
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            else setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
        else
        {
            lPrzystanek.setText("");
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        return true;
    }

    /**
     * Applet lifecycle stop: halts the idle thread and drops the reference so that start will make
     * a new one.
     */
    public void stop() {
        if (m_JBusMap != null)
        {
            m_JBusMap.stop();
            m_JBusMap = null;
        }
    }

    public boolean mouseEnter(Event e, int x, int y)
    {
        return true;
    }

    /**
     * Toggles the stop list in bigPanel for the JLogo control. Showing it paints a white column
     * with a wait message straight onto the applet, adds the list at a quarter of the applet width
     * and lays the applet out again. Hiding it reverses the view shift and removes the list.
     * cPrzystanki.down tracks the state so that mouseExited picks the right background.
     */
    public void DoPrzystanki()
    {
        if (!c_slupki)
        {
            Graphics g = this.getGraphics();
            g.setFont(new Font("Helvetica", Font.BOLD, 15));
            g.setColor(Color.white);
            g.fillRect(0, 0, size().width / 4, size().height);

            g.setColor(Color.black);
            g.drawString("Czekaj...", 0, lHeader.size().height + 20);
            g.dispose();

            cSlupki.w = size().width / 4;
            bigPanel.add("Center",cSlupki);

            validate();

            // The shift uses the list's real width, which is known only after validate. Moving
            // horz right and shrinking hhorz by half that width keeps the same map point at the
            // middle of the now smaller map area.
            horz+= cSlupki.size().width / 2;
            hhorz-= cSlupki.size().width / 2;
            c_slupki = true;
            cPrzystanki.down = true;
            repaint();
        }
        else
        {
            // Reads the width while the list is still in the panel, so the reversal matches the
            // shift made when the list was shown.
            horz-= cSlupki.size().width / 2;
            hhorz+= cSlupki.size().width / 2;
            cSlupki.deselect(cSlupki.getSelectedIndex());
            bigPanel.remove(cSlupki);
            validate();
            c_slupki = false;
            cPrzystanki.down = false;
            cPrzystanki.setBackground(c2);
            repaint();
        }
    }

    Color getCol(int i)
    {
        return new Color(ColorsR[i], ColorsG[i], ColorsB[i]);
    }

    void makeLayout()
    {
        try
        {
            ColorsR = new short[ile_kolorow];
            ColorsG = new short[ile_kolorow];
            ColorsB = new short[ile_kolorow];
            for (int i=0;i<ile_kolorow;i++)
            {
                ColorsR[i] =
                    ColorsG[i] =
                        ColorsB[i] = 255;
            }

            x = new int[4];
            y = new int[4];

            if (miasto==1 || miasto==3)
            {
                lPowieksz = "+";
                lPomniejsz	= "-";
                lCalaMapa	= "1:1";
            }
            setLayout(new BorderLayout());

            // cb is palette colour 2, the map background. At this point the palette is still all
            // white, so makeColors applies these colours again after the first fit.
            Color cb  = getCol(2);
            c2  = getCol(6);

            setBackground(cb);

            String title = getParameter("title");
            lHeader = new Label(title, Label.LEFT);
            Font fcp = new Font("Helvetica", Font.PLAIN, 15);
            lHeader.setFont(fcp);
            lHeader.setBackground(c2);
            lHeader.setForeground(getCol(9));

            // Placeholder ranges; SetScrolls replaces the value, the visible amount and the bounds
            // once the view is known.
            vScroll = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 255);
            add("East", vScroll);
            hScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 255);
            Panel southPanel = new Panel();
            add("South", southPanel);
            southPanel.setLayout(new BorderLayout());
            southPanel.add("North", hScroll);

            bigPanel = new Panel();
            bigPanel.setLayout(new BorderLayout());
            add("West", bigPanel);

            panel = new Panel();
            panel.setBackground(c2);
            panel.setLayout(new FlowLayout(FlowLayout.LEFT));

            GridBagConstraints gbc = new GridBagConstraints();

            lCopyright = new Label("(C) Northwind Maps", Label.RIGHT);
            lCopyright.setFont(new Font("Helvetica", Font.PLAIN, 10));
            lCopyright.setForeground(getCol(9));
            lCopyright.setBackground(c2);



            gbc.fill = GridBagConstraints.BOTH;

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.weighty = 0;


            gbc.gridy++;

            Font ffont;
            if (miasto==1 || miasto==3)
                ffont = new Font("Helvetica", Font.BOLD, 20);
            else ffont = new Font("Helvetica", Font.PLAIN, 12);

            butPowieksz = new Button(lPowieksz);
            butPomniejsz = new Button(lPomniejsz);
            if (miasto==3) butTrasa = new Button("100%");
            else butTrasa = new Button("Ca\u0142a trasa");
            butPowieksz.setFont(ffont);
            butPomniejsz.setFont(ffont);
            if (miasto==3) butTrasa.setFont(new Font("Helvetica", Font.PLAIN, 15));
            else butTrasa.setFont(ffont);
            butStandard = new Button(lCalaMapa);

            if (miasto==1 || miasto==3)
                butStandard.setFont(new Font("Helvetica", Font.BOLD, 15));
            else butStandard.setFont(new Font("Helvetica", Font.PLAIN, 12));

            butRozklad = new Button("R"); 
            if (miasto==3) butPrzyst = new Button("ABC... >>");
            else butPrzyst = new Button("Przystanki >>");
            if (miasto==3) butPrzyst.setFont(new Font("Helvetica", Font.PLAIN, 15));
            else butPrzyst.setFont(new Font("Helvetica", Font.PLAIN, 12));

            gbc.gridy++;

            cLinie = new JBusList();

            cLinie.w = 120;
            cLinie.setBackground(cb);
            cLinie.setFont(fcp);

            gbc.gridy++;
            gbc.weighty = 0.0;
            if (miasto==1)
            {
                lTram = new Label("tramwajowe", Label.CENTER);
                lTram.setFont(new Font("Helvetica", Font.PLAIN, 10));
                panel.add(lTram, gbc);

                gbc.gridy++;
                gbc.weighty = 0.0;
                lAut  = new Label("autobusowe", Label.CENTER);
                lAut.setFont(new Font("Helvetica", Font.PLAIN, 10));
                panel.add(lAut, gbc);

            }

            // The checkbox is always created because paint reads its state. With miasto 3 it is
            // never added, so it keeps its initial true and names are always drawn.
            checkPrzyst = new Checkbox("Poka\u017c nazwy");
            checkPrzyst.setState(true);
            if (miasto!=3)
            {
                gbc.gridy++;
                gbc.weighty = 1.0;
                panel.add(checkPrzyst, gbc);
            }
            gbc.gridy++;
            gbc.weighty = 1.0;
            lPrzystanek = new Label("");
            lPrzystanek.setBackground(cb);

            southPanel.add("Center", lPrzystanek);

            // The JLogo controls are created only for miasto 1, 2 or 3; miasto starts at 3.
            if (miasto == 2 || miasto == 1 || miasto==3)
            {
                gbc.gridheight = 1;

                gbc.weightx = 1.0;
                gbc.weighty = 1.0;

                // One listener serves every JLogo. Its newBackground is the hover colour, which
                // makeColors replaces with palette colour 7.
                buttonListener = new TargetListener(this, cb);

                if (opcja_logo)
                {
                    cLogo= new JLogo();
                    cLogo.app = this;
                    cLogo.setBackground(c2);
                    panel.add(cLogo, gbc);
                    cLogo.addMouseListener(buttonListener);
                }

                gbc.gridy++;

                cPowieksz= new JLogo();
                cPowieksz.app = this;
                cPowieksz.setBackground(c2);
                panel.add(cPowieksz, gbc);
                cPowieksz.addMouseListener(buttonListener);

                cPomniejsz= new JLogo();
                cPomniejsz.app = this;
                cPomniejsz.setBackground(c2);
                panel.add(cPomniejsz, gbc);
                cPomniejsz.addMouseListener(buttonListener);


                cStandard= new JLogo();
                cStandard.app = this;
                cStandard.setBackground(c2);
                panel.add(cStandard, gbc);
                cStandard.addMouseListener(buttonListener);


                // cListaLinii is added to the panel further down, after the others, so it sits next
                // to the header.
                cListaLinii= new JLogo();
                cListaLinii.app = this;
                cListaLinii.setBackground(c2);
                cListaLinii.addMouseListener(buttonListener);

                cPrzystanki= new JLogo();
                cPrzystanki.app = this;
                cPrzystanki.setBackground(c2);
                panel.add(cPrzystanki, gbc);
                cPrzystanki.addMouseListener(buttonListener);

            }

            // Created here, but added to bigPanel only when the stop list is first shown.
            cSlupki = new JBusList();

            cSlupki.setFont(new Font("Helvetica", Font.PLAIN, 12));
            cSlupki.setBackground(cb);

            panel.add(cListaLinii);
            panel.add(lHeader);
            southPanel.add("East", lCopyright);

            add("North", panel);

        }
        catch (Exception e)
        {
            // Any failure while building the layout is reported in the browser status line, and
            // the remaining widgets stay uncreated.
            showStatus(e.getMessage());
        }

    }

    public boolean mouseExit(Event e, int x, int y)
    {
        return true;
    }

    /**
     * Draws, in order: a progress bar until the data is read, then background images and labels,
     * route segments, the sciezka path, the selected line, the stop markers, the stop names and the
     * selected-stop marker. Later layers paint over earlier ones.
     */
    public void paint(Graphics g)
    {
        try
        {
            // Until data_read is set, only a progress bar centred in the map area is drawn.
            if (!data_read)
            {
                int x = (size().width - bigPanel.size().width) / 2;

                int y = size().height / 2;

                int w = 200;
                int h = 20;


                // wp is the horizontal centre of the map area right of bigPanel. The 200-by-20 bar
                // is centred on it and on half the applet height.
                int wp = bigPanel.size().width + x;

                // pasek postepu ladowania
                String pc = getParameter("p_col");
                // The p_col parameter is read as six hex digits, two each for red, green and blue;
                // for "FF8000" the three decodes give 255, 128 and 0.
                int pr = Short.decode("0x"+pc.substring(0,2)).shortValue();

                int pgr= Short.decode("0x"+pc.substring(2,4)).shortValue();

                int pb = Short.decode("0x"+pc.substring(4,6)).shortValue();
                g.setColor(new Color(pr,pgr,pb));
                g.drawRect (wp-w/2,y-h/2,w,h);
                // The fill grows with _load, so a _load of 100 fills half the bar and the label
                // beside it reads 50 %.
                g.fillRect(wp-w/2, y - h/2, _load, h);
                g.setColor(Color.black);
                g.drawString((_load/2)+" %", wp-5, y+5);
                return;
            }

            // Fits the whole map. div is the larger of two truncated values: 1.3 times the map's x
            // span per pixel of width and 1.3 times its y span per pixel of height. For a
            // 26000-unit x span in 520 pixels, 1.3 * 26000 / 520 = 65, so the map covers about 1 /
            // 1.3 of that width.
            if (!size_inited) //dynamiczne nadanie
            {
                // With no segments or stops there is nothing to fit, so paint draws nothing and
                // tries again on the next repaint.
                if (ile_ODC==0 || ile_S ==0) return;

                int w = size().width - bigPanel.size().width ;
                int hh= lHeader.size().height;
                int h = size().height - hh;
                // A zero-sized map area means that layout has not sized the applet yet; returning
                // here leaves size_inited false, so the fit runs again on the next paint.
                if (w==0 || h ==0)
                {
                    return;
                }
                short mapX =(short) (1.3 * (maxX - minX) / w);
                short mapY =(short) (1.3 * (maxY - minY) / h);

                if (mapX > mapY) div = mapX;
                else div = mapY;

                mult = 1;

                if (div < 1) div = 1;

                // Centres the map. With minX 1000, maxX 27000 and div 65, -(28000) / 2 / 65
                // truncates to -215, and adding half of a 520-pixel width gives 45. The width of
                // bigPanel and half the header height are added next.
                horz = (short) (-(minX + maxX) / 2 / div * mult + w / 2);
                vert = (short) (-(minY + maxY) / 2 / div * mult + h / 2);

                horz += bigPanel.size().width;
                vert += hh / 2;

                // Half sizes used by the zoom handlers to find the middle of the map area. hvert
                // covers the header as well, so it equals half the applet height.
                hhorz = w / 2;
                hvert = (h + hh) / 2;

                div_start = 58;

                if (!first_inited)
                {
                    // When init_s parses as a positive integer, it replaces the fitted div and the
                    // view is recentred on the whole map. A value that is not a number throws, and
                    // paint's catch reports it in the status line.
                    String s_init = getParameter("init_s");
                    if (s_init!=null && s_init.length()>0)
                    {
                        int i_init = Integer.parseInt(
                            s_init
                        );
                        if (i_init > 0)
                        {
                            div=(short)i_init;
                            horz = (short) (-(minX + maxX) / 2 / div * mult + w / 2);
                            vert = (short) (-(minY + maxY) / 2 / div * mult + h / 2);

                            horz += bigPanel.size().width;
                            vert += hh / 2;


                        }

                    }

                    // init_p is compared with each display name after its underscores become
                    // spaces, and the view centres on the anchor of a matching name. The loop does
                    // not stop at a match, so the last matching entry wins.
                    String s_przys = getParameter("init_p");
                    if (s_przys!=null && s_przys.length()>0) 
                    {
                        for (int i=0;i<ile_S;i++)
                            if (sNazwy[i].substring(4).replace('_',' ').equals(s_przys))
                            {
                                horz = (short) (-(sXn[i] / div * mult) + w / 2);
                                vert = (short) (-(sYn[i] / div * mult) + h / 2);

                                horz += bigPanel.size().width;
                                vert += hh / 2;
                            }
                    }
                }

                // The scrollbar ranges depend on the new div, horz and vert, so they are rebuilt
                // only after all three are final.
                SetScrolls();

                if (miasto==1)
                {
                    lTram.setBackground(getCol(1));
                    lAut.setBackground(getCol(0));
                }

                size_inited  = true;
                if (!first_inited)
                {
                    // The palette reaches the widgets only here, on the first complete fit, and
                    // the JLogo controls repaint so that they pick up their new background.
                    this.makeColors();
                    if (opcja_logo)
                        cLogo.repaint();
                    cPowieksz.repaint();
                    cPomniejsz.repaint();
                    cListaLinii.repaint();
                    cStandard.repaint();
                    cPrzystanki.repaint();
                    panel.repaint();
                    first_inited=true;
                }
            }
            boolean trojkaty=false;


            if (trojkaty)
            {


                for (int i = 0; i < ile_tt; i++)
                {
                    g.setColor (
                        new Color (rgbR[i],
                               rgbG[i],
                               rgbB[i]));

                    x[0] = (tX[i]) / div * mult + horz;
                    x[1] = (tX1[i]) / div * mult + horz;
                    x[2] = (tX2[i]) / div * mult + horz;
                    x[3] = (tX3[i]) / div * mult + horz;
                    y[0] = (tY[i]) / div * mult + vert;
                    y[1] = (tY1[i]) / div * mult + vert;
                    y[2] = (tY2[i]) / div * mult + vert;
                    y[3] = (tY3[i]) / div * mult + vert;

                    if (tType[i]==0)
                        g.fillPolygon(x, y, 4);
                    else // okrag
                        if (x[0]>0&&x[0]<1500&&y[0]>0&&y[0]<1500)
                            g.fillOval (x[0], y[2], x[2]-x[0], y[0]-y[2]);


                }
            }

            if (trojkaty)
                return;

            // Extra images and labels are drawn first, so everything after them paints over them.
            // Palette colour 13 is the text colour for labels that have no image.
            g.setColor(getCol(13));
            for (int i=0;i<ile_IMG;i++)
            {
                if (imgX1[i] != 0 && imgY1[i] != 0)
                {
                    if (IMG[i] !=null)
                    {
                        g.drawImage(IMG[i], (imgX1[i]) / div * mult + horz,
                                    (imgY1[i]) / div * mult + vert,
                                    (imgX2[i] - imgX1[i]) / div * mult,
                                    (imgY2[i] - imgY1[i]) / div * mult,
                                    this);
                    }
                    else
                    {
                        // The label's font height is the box height in pixels, and labels less
                        // than 5 pixels tall are skipped.
                        int h = (imgY2[i] - imgY1[i]) / div * mult;
                        if (h > 4)
                        {
                            g.setFont(new Font("Helvetica", Font.BOLD, h));
                            g.drawString(imgN[i],
                                         (imgX1[i]) / div * mult + horz,
                                         (imgY1[i]) / div * mult + vert + h
                            );
                        }
                    }
                }
            }

            // Radius that sizes markers, names and route thickness. With div_start 58,
            // divider_font 2 and multipl_font 1, div 5 gives 58 / 2 / 5 = 5 and radi 10, while div
            // 6 gives 4 and radi 8. Thick routes and end caps need radi above 8, so they appear
            // only at div 5 or less.
            int pr = div_start/divider_font/div * mult * multipl_font;

            // radi is capped at 20; paint uses it to switch thick drawing on and to scale the
            // markers.
            int radi = pr * 2;
            if (radi > 20) radi = 20;

            // The extra labels use the same font size as the stop names and need a radius of at
            // least 1 pixel.
            if (miasto==1 && checkPrzyst.getState( ) && pr > 0)
            {
                g.setColor(getCol(5));
                g.setFont(new Font("Helvetica", Font.PLAIN, pr));

                for (int i=0;i<ile_gr;i++)
                {
                    g.drawString(sGrafika[i], (sgX[i]) / div * mult + horz,
                                 (sgY[i]) / div * mult + vert + pr);


                }

            }

            // Odcinki


            int jj = 0;
            // po and poc bound the pass over ODC. With coloured groups the pass starts at the
            // first group and later wraps round to cover 0 up to IDXG[0] in the base colour.
            int po = 0;
            int poc = ile_ODC;
            boolean firstBlue = false;
            if (ileLinii >0)
            {
                po = IDXG[jj]+3;
                firstBlue = true;
            }

            g.setColor(getCol(3));


            int j1 = po;
            while (j1 < poc)
            {
                // Colours switch exactly at IDXG[jj] + 3, the first index at which a whole segment
                // of group jj can be drawn, because each segment ends at j1 and starts three
                // values earlier.
                if ( jj < ileLinii && (j1)==IDXG[jj]+3 )
                {
                    g.setColor(new Color(rlg[jj], glg[jj], blg[jj]));
                    jj++;
                }

                // j1 points at the y value of a segment's end point, with the start point in j1-3
                // and j1-2, so indices below 3 cannot end a segment.
                if (j1 < 3)
                {
                    j1++;
                    continue;
                }

                // A 0 at the end point's y marks a break: no segment is drawn across it, and the
                // index skips four values ahead.
                if (ODC[j1] == 0)
                {
                    j1 += 4;
                    continue;
                }

                // Linie rysujemy wzgledem offsetow,
                // pogrubienie wzdluz wektora prostopadlego do odcinka

                if (dXi[j1]==0)
                {
                    // liczone raz i zapamietywane w dXi/dYi/dDi

                    int sX = -ODC[j1-2]+ODC[j1];
                    int sY = ODC[j1-3]-ODC[j1-1];

                    // Perpendicular (dy, -dx), scaled to length 15, halved and truncated to
                    // shorts. For a segment from (0,0) to (100,0): (0,-100) times 10 is (0,-1000),
                    // the length 1000 divided by 15 is 66.7, dividing gives (0,-15) and halving
                    // gives (0,-7.5). That makes dXi 0, dYi -7 and dDi 7.
                    double dsX = sX;
                    double dsY = sY;

                    dsX*=10;
                    dsY*=10;

                    double len = Math.abs(dsX)*Math.abs(dsX) +
                                 Math.abs(dsY)*Math.abs(dsY) ;
                    // A zero-length segment would divide by zero; forcing the length to 1 leaves
                    // its offset at 0.
                    if (len <= 0) len = 1;

                    len=Math.sqrt(len);
                    len/=15;

                    dsY/=len;
                    dsX/=len;

                    dsY/=2;
                    dsX/=2;

                    dXi[j1]=(short)dsX;
                    dYi[j1]=(short)dsY;

                    dDi[j1]=(short)Math.sqrt(
                        dsX*dsX+dsY*dsY
                    );
                }

                // Corners of a band around the segment, with the start and end each pushed both
                // ways along the offset; the band is filled as a quadrilateral when thick lines
                // are on.
                x[0] = (ODC[j1 - 3]-dXi[j1]) / div * mult + horz;
                x[1] = (ODC[j1 - 1]-dXi[j1]) / div * mult + horz;
                x[2] = (ODC[j1 - 1]+dXi[j1]) / div * mult + horz;
                x[3] = (ODC[j1 - 3]+dXi[j1]) / div * mult + horz;
                y[0] = (ODC[j1 - 2]-dYi[j1]) / div * mult + vert;
                y[1] = (ODC[j1 - 0]-dYi[j1]) / div * mult + vert;
                y[2] = (ODC[j1 - 0]+dYi[j1]) / div * mult + vert;
                y[3] = (ODC[j1 - 2]+dYi[j1]) / div * mult + vert;

                // A rough visibility test on the first corner only: segments whose start lands far
                // outside the applet are neither stroked nor filled.
                if (x[0] > -1000 && y[0] > -1000 &&
                    x[0] < 2000 && y[0] < 2000
                   ) // widoczne ?
                {
                    g.drawLine(ODC[j1 - 3] / div * mult + horz,
                               ODC[j1 - 2] / div * mult + vert,
                               ODC[j1 - 1] / div * mult + horz,
                               ODC[j1 - 0] / div * mult + vert);
                    if (radi > 8)
                        g.fillPolygon(x, y, 4);

                }
                // The round end caps use a tighter window of 0 to 1500 pixels. Their radius is dDi
                // scaled to pixels, so the caps round off the ends of the band.
                if (x[0] > 0 && y[0] > 0 && x[0] < 1500 && y[0] < 1500) // widoczne ?
                {
                    int radi2 = dDi[j1] / div * mult;

                    if (radi>8)
                    {
                        g.
                        fillOval(ODC[j1 - 3]  /
                                 div * mult + horz
                                 - radi2,
                                 ODC[j1 - 2]  /
                                 div * mult + vert
                                 - radi2,
                                 radi2 * 2,
                                 radi2 * 2);
                        g.
                        fillOval(ODC[j1 - 1]  /
                                 div * mult + horz
                                 - radi2,
                                 ODC[j1 - 0]  /
                                 div * mult + vert
                                 - radi2,
                                 radi2 * 2,
                                 radi2 * 2);
                    }
                }




                // Consecutive points share ends, so the index normally moves two values on to the
                // next end point. When the value right after it is 0, the step of 6 jumps past the
                // two-value break to the first segment of the next polyline.
                if ( (j1+1) < ile_ODC &&
                        ODC [j1+1] == 0) j1+=6;
                else j1+=2;


                // When the coloured groups reach the end of ODC, the pass wraps once to index 0,
                // switches to palette colour 3 and stops at IDXG[0]. The uncoloured front part is
                // therefore drawn last, on top.
                if ( firstBlue && j1 >= ile_ODC)
                {
                    firstBlue = false;
                    g.setColor(getCol(3));
                    j1 = 0;
                    poc = IDXG[0];
                }
            }
            // Draw sciezka
            if (sciezka != null && sciezka.length()>0)
            {
                // The path is drawn in palette colour 10 over the routes, one piece at a time
                // through drawLineBold.
                g.setColor(getCol(10));

                int slen = sciezka.length();


                int p = 0;
                int scx=-1, scy=-1;
                int ilex=0, iley=0;
                int ilex1=0, iley1=0;

                // Each point is "x y;": x runs up to the next space and y up to the next ';'.
                // Parsing stops at the first point with no space before its ';'. For "10 20;30
                // 40;#50 60;70 80;" it draws 10,20 to 30,40 and 50,60 to 70,80, with no line
                // between 30,40 and 50,60.
                while (p < slen)
                {
                    int sp = sciezka.indexOf(" ", p);
                    int sc = sciezka.indexOf(";", p);
                    int h = sciezka.indexOf("#", p);
                    // A '#' at the current position is skipped, and h becomes -2, which suppresses
                    // the line from the previous point to this one.
                    if (h == p) {p++; h= -2;}


                    if (sp < sc && sp!=-1)
                    {
                        int x = Integer.parseInt(sciezka.substring(p, sp));
                        int y = Integer.parseInt(sciezka.substring(sp + 1, sc));

                        // Shifts the path point by _subX and _subY thousands into the units used
                        // by ODC and sX.
                        x -= _subX * 1000;
                        y -= _subY * 1000;

                        if (scx!=-1 && h != -2)
                        {
                            drawLineBold(g,scx,scy,x,y);
                        }

                        scx = x;
                        scy = y;

                        p = sc + 1;

                        // Tracks the path's bounding box for the one-time fit. 0 counts as unset
                        // for the minima, so a real 0 coordinate is replaced by the next point's
                        // value.
                        if (sciezka_resize)
                        {
                            if (x > ilex1) ilex1 = x;
                            if (y > iley1) iley1 = y;
                            if (ilex == 0 || x < ilex) ilex = x;
                            if (iley == 0 || y < iley) iley = y;

                        }
                    }
                    else
                    {
                        p = slen;
                    }
                }

                // SetAreaSize changes the view and requests another repaint; clearing the flag
                // keeps that repaint from fitting again.
                if (sciezka_resize)
                {
                    SetAreaSize(ilex,iley,ilex1,iley1);
                    sciezka_resize = false;
                }
            }

            // A selected line is drawn in palette colour 4 after the plain routes and the path.
            // Its segments run from linIdx[linStart[lindex]] to linIdx[linEnd[lindex]], inclusive.
            int lindex= cLinie.getSelectedIndex();
            if (lindex >=0)
            {
                g.setColor(getCol(4));

                for (int k=linStart[lindex]; k<=linEnd[lindex];k++)
                {
                    // A segment whose end lies beyond ile_ODC is skipped entirely, centre line
                    // included, through the continue below.
                    if (linIdx[k] * 2 + 3 < ile_ODC)
                    {
                        // The same perpendicular offset as the route cache, recomputed into locals
                        // on each paint instead of being cached.
                        int sX = -ODC[linIdx[k] * 2 + 1]+ODC[linIdx[k]*2+3];
                        int sY = ODC[linIdx[k] * 2 + 0]-ODC[linIdx[k]*2+2];

                        double dsX = sX;
                        double dsY = sY;

                        dsX*=10;
                        dsY*=10;

                        double len = Math.abs(dsX)*Math.abs(dsX) +
                                     Math.abs(dsY)*Math.abs(dsY) ;
                        if (len <= 0) len = 1;

                        len=Math.sqrt(len);
                        len/=15;

                        dsY/=len;
                        dsX/=len;

                        dsY/=2;
                        dsX/=2;


                        int rX = (int)dsX;
                        int rY = (int)dsY;
                        int rr = (int)Math.sqrt(dsX*dsX+dsY*dsY);


                        x[0] = (ODC[linIdx[k] * 2]-rX) / div * mult + horz;
                        x[1] = (ODC[linIdx[k] * 2 + 2]-rX) / div * mult + horz;
                        x[2] = (ODC[linIdx[k] * 2 + 2]+rX) / div * mult + horz;
                        x[3] = (ODC[linIdx[k] * 2]+rX) / div * mult + horz;
                        y[0] = (ODC[linIdx[k] * 2 + 1]-rY) / div * mult + vert;
                        y[1] = (ODC[linIdx[k] * 2 + 3]-rY) / div * mult + vert;
                        y[2] = (ODC[linIdx[k] * 2 + 3]+rY) / div * mult + vert;
                        y[3] = (ODC[linIdx[k] * 2 + 1]+rY) / div * mult + vert;


                        if (radi > 8)
                            g.fillPolygon(x, y, 4);

                        // End caps are drawn only when the start point lies within 0 to 1000
                        // pixels on both axes; the band itself is filled without a visibility
                        // test.
                        if ((ODC[linIdx[k]*2]/div*mult+horz)>0
                           &&(ODC[linIdx[k]*2+1]/div*mult+vert)>0
                           &&(ODC[linIdx[k]*2]/div*mult+horz)<1000
                           &&(ODC[linIdx[k]*2+1]/div*mult+vert)<1000)
                        {
                            int rr2=rr/div*mult;
                            if (radi > 8)
                                g.fillOval((ODC[linIdx[k]*2])/div*mult+horz-rr2,
                                           (ODC[linIdx[k]*2+1])/div*mult+vert-rr2,
                                           rr2*2,rr2*2);
                            if (radi > 8)
                                g.fillOval((ODC[linIdx[k]*2+2])/div*mult+horz-rr2,
                                       (ODC[linIdx[k]*2+3])/div*mult+vert-rr2,
                                       rr2*2,rr2*2);
                        }


                    }
                    else
                    {
                        continue;
                    }
                    g.drawLine( ODC[linIdx[k] * 2] / div * mult + horz,
                                ODC[linIdx[k] * 2 + 1] / div * mult + vert,
                                ODC[linIdx[k] * 2 + 2] / div * mult + horz,
                                ODC[linIdx[k] * 2 + 3] / div * mult + vert);
                }
            }

            // Slupki
            if (pr > 1)
                for (int i = 0; i < ile_S ; i++)
                {
                    // Markers are drawn only while pr is 2 or more, and their colour comes from
                    // sW.
                    if (sW[i] == 1)
                    {
                        g.setColor(getCol(0));
                    }
                    else
                    {
                        g.setColor(getCol(1));
                    }

                    // (vX, vY) is perpendicular to the direction from the stop to (sX1, sY1) and
                    // is scaled to length radi / 2 in map units. With that point 30 to the right
                    // and 40 below the stop and radi 10, (40, -30) becomes (4, -3).
                    int vX = sY1[i]-sY[i];
                    int vY = sX[i]-sX1[i];

                    double dsX = vX;
                    double dsY = vY;

                    dsX*=10;
                    dsY*=10;

                    double len = Math.abs(dsX)*Math.abs(dsX) +
                                 Math.abs(dsY)*Math.abs(dsY) ;
                    if (len <= 0) len = 1;

                    len=Math.sqrt(len)/radi*2;

                    dsY/=len;
                    dsX/=len;

                    // miasto 1 doubles the size, and opcja_kwadraty doubles the truncated values
                    // again.
                    if (miasto == 1)
                    {
                        dsY *=2;
                        dsX *=2;
                    }

                    int rX = (int)dsX;
                    int rY = (int)dsY;

                    if (opcja_kwadraty)
                    {
                        rX*=2;
                        rY*=2;
                    }


                    // The four corners form a square with one corner at the stop and sides (rX,
                    // rY) and (-rY, rX). Only square mode fills it; otherwise it only locates the
                    // marker's centre.
                    x[0] = (sX[i]) / div * mult + horz;
                    x[1] = (sX[i] + rX) / div * mult + horz;
                    x[2] = (sX[i] + rX - rY) / div * mult + horz;
                    x[3] = (sX[i] - rY) / div * mult + horz;
                    y[0] = (sY[i]) / div * mult + vert;
                    y[1] = (sY[i] + rY) / div * mult + vert;
                    y[2] = (sY[i] + rY + rX) / div * mult + vert;
                    y[3] = (sY[i] + rX) / div * mult + vert;

                    if (opcja_kwadraty)
                    {
                        g.fillPolygon(x, y, 4);

                    }
                    else
                    {
                        // A round marker sits at the middle of the square's diagonal with a
                        // diameter of pr / 3 * 2, so pr 6 gives a 4-pixel dot. Markers whose
                        // corner lies outside 0 to 1500 pixels are skipped.
                        if (x[0]>0 && x[0]<1500 && y[0]>0 && y[0]<1500)


                            g.fillOval(
                                ( x[0]+x[2]-pr/3*2 ) /2,
                                ( y[0]+y[2]-pr/3*2) /2,
                                pr/3*2,pr/3*2
                            );
                    }





                }

            g.setColor(getCol(5));
            // Names are drawn for every miasto except 1, when markers are visible and the checkbox
            // is on; each name is culled by the pixel position of its anchor.
            if (miasto !=1 && pr > 1 && checkPrzyst.getState( ) )
            {
                if (miasto==1)
                {
                    if (div==1)
                        g.setFont(new Font("Courier", Font.BOLD, pr));
                    else
                        g.setFont(new Font("Helvetica", Font.PLAIN, pr));
                }
                else
                    g.setFont(new Font("Helvetica", Font.PLAIN, pr));

                for (int i = 0; i < ile_S ; i++)
                {
                    if (sXn [i]/div*mult+horz>-500&&sXn [i]/div*mult+horz<1500&&
                        sYn[i]/div*mult+vert>-500&&sYn[i]/div*mult+vert<1500)

                        if (opcja_dzielnice)
                        {
                            // With opcja_dzielnice the text after the code is split at its first
                            // underscore. The part before it is drawn at the anchor and the rest
                            // one font height lower, so "North_Gate" shows "North" above "Gate".
                            // Without an underscore the whole name goes on the lower line.
                            int idx = sNazwy[i].indexOf("_", 4);
                            if (idx>0)
                            {
                                g.drawString(sNazwy[i].substring(4, idx++),
                                             sXn[i]/div*mult+horz,
                                             sYn[i]/div*mult+vert);
                            }
                            else idx=4;

                            g.drawString(sNazwy[i].substring(idx),
                                         sXn[i]/div*mult+horz,
                                         sYn[i]/div*mult+vert+pr);
                        }
                        else
                        {
                            g.drawString(sNazwy[i].substring(4),
                                         sXn[i]/div*mult+horz,
                                         sYn[i]/div*mult+vert);
                        }
                }
            }

            // Wybrany przystanek

            if (cSlupki.isShowing())
            {
                // The list position goes through sIdx to reach the stop, and two arcs in palette
                // colour 10 mark it; they grow with pr.
                int sel = cSlupki.getSelectedIndex();
                if (sel >= 0)
                {
                    short i = sIdx[sel];
                    g.setColor(getCol(10));

                    g.fillArc(sX[i]/div*mult+horz-15-pr, sY[i]/div*mult+vert-15-pr, 30+pr*2, 30+pr*2, 115, 45);
                    g.fillArc(sX[i]/div*mult+horz-50-pr, sY[i]/div*mult+vert-50-pr, 100+pr*2, 100+pr*2, 135, 5);
                }
            }

        }
        catch (Exception e)
        {
            // Any exception ends this paint pass early, and its message appears in the status line
            // with a "P: " prefix.
            showStatus("P: " + e.getMessage());
        }
    }

    public JBusMap()
    {
        // Flags are set in the constructor so that makeLayout, which runs from init, already sees
        // them.
        SetConfig();
    }

    /**
     * Finishes the two drags started in mouseDown. A zoom box makes its longer side, relative to
     * the map area's shape, fill the view, and an ALT-drag moves a stop name by the distance the
     * pointer travelled.
     */
    public boolean mouseUp(Event e, int x, int y) {

        if (mouse_drag)
        {
            mouse_drag=false;

            // aw is the full width of the map area; it becomes the full height when the box is
            // taller than the area's proportions.
            int aw = hhorz*2;

            int w,h,x2,y2;

            if (x > xstart)
            {
                w = x-xstart;
                x2 = xstart + w / 2;
            }
            else
            {
                w = xstart - x;
                x2 = x + w / 2;
            }

            if (y > ystart)
            {
                h = y-ystart;
                y2 = ystart + h / 2;
            }
            else
            {
                h = ystart - y;
                y2 = y + h / 2;
            }

            // Compares h / w with hvert / hhorz by cross-multiplying, with no division. For hhorz
            // 300 and hvert 200, a 100-by-100 box gives 100*300 > 100*200, so the height decides.
            if (h*hhorz > w*hvert)
            {
                w = h;
                aw    = hvert*2;
            }

            // Boxes smaller than 5 pixels, including plain clicks on empty map, leave the view
            // unchanged.
            if (w < 5) return true;

            short old_div = div;

            // The new scale: with div 20 and a 150-pixel box in a 600-pixel area, 20 * 150 / 600 =
            // 5. Integer division can give 0 for tiny ratios, hence the reset to 1.
            div = (short) (div * w / aw);

            if (div == 0) div = 1;

            short old_horz = horz;
            short old_vert = vert;

            // Keeps the box centre (x2, y2) at the middle of the map area. The map point under x2
            // is (x2 - old_horz) * old_div, and this offset puts it at hhorz plus the width of
            // bigPanel.
            horz = (short) (hhorz + (old_horz - x2) * old_div / div * mult);
            vert = (short) (hvert + (old_vert - y2) * old_div / div * mult);
            horz += bigPanel.size().width;

            SetScrolls();

            repaint();
        }

        if (nazwa_drag)
        {
            nazwa_drag=false;
            // Converts pixel travel to map units by multiplying by div and dividing by mult, the
            // inverse of the projection.
            sXn[nazwa_idx]+=(x-xstart)*div/mult;
            sYn[nazwa_idx]+=(y-ystart)*div/mult;
            repaint();
        }
        return true;
    }

    /**
     * Nothing to release here; the idle thread ends through stop.
     */
    public void destroy()
    {

    }

    /**
     * Draws one thick sciezka segment in map units. It uses the same perpendicular half-width scheme
     * as the route segments, but multiplies by mult before dividing by div.
     */
    void drawLineBold(Graphics g,int x1, int y1,int x2, int y2)
    {
        // With divider and divider_font both at 2, this radius equals paint's pr, so thick path
        // pieces switch on at the same zoom as thick routes.
        int pr= div_start/divider/div * mult;

        int radi = pr * 2;
        if (radi > 20) radi = 20;

        // The same perpendicular offset as the route cache: length 15 map units before halving, so
        // about 7 units on either side.
        int sX = -y1+y2;
        int sY = x1-x2;

        double dsX = sX;
        double dsY = sY;

        dsX*=10;
        dsY*=10;

        double len = Math.abs(dsX)*Math.abs(dsX) +
                     Math.abs(dsY)*Math.abs(dsY) ;
        if (len <= 0) len = 1;

        len=Math.sqrt(len);
        len/=15;

        dsY/=len;
        dsX/=len;

        dsY/=2;
        dsX/=2;

        short rX = (short)dsX;
        short rY = (short)dsY;
        short rr = (short)Math.sqrt(dsX*dsX+dsY*dsY);


        // The corners and the centre line multiply before dividing, while the caps divide first;
        // with mult 1 both give the same pixels.
        x[0] = (x1-rX) * mult / div + horz;
        x[1] = (x2-rX) * mult / div + horz;
        x[2] = (x2+rX) * mult / div + horz;
        x[3] = (x1+rX) * mult / div + horz;
        y[0] = (y1-rY) * mult / div + vert;
        y[1] = (y2-rY) * mult / div + vert;
        y[2] = (y2+rY) * mult / div + vert;
        y[3] = (y1+rY) * mult / div + vert;


        if (x[0] > -1000 && y[0] > -1000 &&
            x[0] < 2000 && y[0] < 2000
           ) // widoczne ?
        {
            g.drawLine(x1 * mult / div + horz,
                       y1 * mult / div + vert,
                       x2 * mult / div + horz,
                       y2 * mult / div + vert);
            if (radi > 8)
                g.fillPolygon(x, y, 4);

        }
        if (x[0] > 0 && y[0] > 0 && x[0] < 1500 && y[0] < 1500) // widoczne ?
        {
            int r=rr/div*mult;

            if (radi>8)
            {
                g.fillOval(
                    x1 /div*mult+horz-r,
                    y1 /div*mult+vert-r,r*2,r*2);
                g.fillOval(
                    x2 /div*mult+horz-r,
                    y2 /div*mult+vert-r,r*2,r*2);
            }
        }
    }

    /**
     * Called when a line is picked in cLinie. It computes the bounding box of that line's
     * segments, refits the view to it only when some part of the box falls outside the current map
     * area, and repaints in either case.
     */
    public void DoCalaTrasa()
    {
        int i = cLinie.getSelectedIndex();
        if (i >= 0)
        {

            // As elsewhere, 0 means no value yet for the minima; the maxima start at 0 and only
            // grow.
            short mX = 0, mY = 0;
            short M1X = 0, M1Y = 0;
            short po1 = linStart[i];
            short po2 = linEnd[i];

            for (;po1<=po2;po1++)
                if (linIdx[po1] * 2 + 3 < ile_ODC)
                {
                    if (mX == 0 || ODC[linIdx[po1] * 2] < mX) mX = ODC[linIdx[po1] * 2];
                    if (mX == 0 || ODC[linIdx[po1] * 2 + 2] < mX) mX = ODC[linIdx[po1] * 2 + 2];
                    if (ODC[linIdx[po1] * 2] > M1X) M1X = ODC[linIdx[po1] * 2];
                    if (ODC[linIdx[po1] * 2 + 2] > M1X) M1X = ODC[linIdx[po1] * 2 + 2];
                    if (mY == 0 || ODC[linIdx[po1] * 2 + 1] < mY) mY = ODC[linIdx[po1] * 2 + 1];
                    if (mY == 0 || ODC[linIdx[po1] * 2 + 3] < mY) mY = ODC[linIdx[po1] * 2 + 3];
                    if (ODC[linIdx[po1] * 2 + 1] > M1Y) M1Y = ODC[linIdx[po1] * 2 + 1];
                    if (ODC[linIdx[po1] * 2 + 3] > M1Y) M1Y = ODC[linIdx[po1] * 2 + 3];
                }

            // hh includes the status label, so the fit leaves room for both the header and the
            // label.
            int w = size().width - bigPanel.size().width;
            int hh= lHeader.size().height + lPrzystanek.size().height;
            int h = size().height - hh;

            short mapX =(short) (1.3 * (M1X - mX) / w);
            short mapY =(short) (1.3 * (M1Y - mY) / h);

            short newDiv;
            if (mapX > mapY) newDiv = mapX;
            else newDiv = mapY;

            if (newDiv < 1) newDiv = 1;

            mult = 1;

            short newHorz = (short) (-(mX + M1X) / 2 / newDiv * mult + w / 2);
            short newVert = (short) (-(mY + M1Y) / 2 / newDiv * mult + h / 2);

            // widok zmieniany tylko gdy trasa nie miesci sie w obecnym
            if (mX/div*mult+horz<0 ||
                M1X/div*mult+horz>w || mY/div*mult+vert<0    ||
                M1Y/div*mult+vert>h)
            {
                // newHorz is computed without the width of bigPanel, which is added here so that
                // horz keeps its usual meaning.
                div = newDiv;
                horz = newHorz;
                vert = newVert;
                horz += bigPanel.size().width;
                SetScrolls();

            }

            repaint();

        }

    }

    // zamiana znakow Windows-1250 na Unicode
    String sTransform(String s)
    {
        // Copies the string one character at a time. Characters above 128 that match an entry of
        // the comparison chain below are replaced by the character listed there; all others,
        // including 128 itself, are copied unchanged. An empty string returns an empty string.
        String s2="";
        for (int pos = 0;pos<s.length();pos++)
        {
            char [] ch = new char[1];
            s.getChars(pos, pos+1, ch, 0);

            if (ch[0] > 128)
            {
                if (ch[0]==(char)0xB9) ch[0] = 0x105;
                else if (ch[0]==(char)0xEA) ch[0] = 0x119;
                else if (ch[0]==(char)0x9C) ch[0] = 0x15b;
                else if (ch[0]==(char)0xB3) ch[0] = 0x142;
                else if (ch[0]==(char)0xF3) ch[0] = 0xF3;
                else if (ch[0]==(char)0xF1) ch[0] = 0x144;
                else if (ch[0]==(char)0xBF) ch[0] = 0x17c;
                else if (ch[0]==(char)0xC6) ch[0] = 0x106;

                else if (ch[0]==(char)0xA3) ch[0] = 0x141;
                else if (ch[0]==(char)0xE6) ch[0] = 0x107;

                else if (ch[0]==(char)0xD3) ch[0] = 0xD3;
                else if (ch[0]==(char)0xCA) ch[0] = 0x118;
                else if (ch[0]==(char)0xAF) ch[0] = 0x17b;

                else if (ch[0]==(char)0xA3) ch[0] = 0x141;
                else if (ch[0]==(char)0xD1) ch[0] = 0x143;

                else if (ch[0]==(char)0xA5) ch[0] = 0x104;
                else if (ch[0]==(char)0x8F) ch[0] = 0x179;
                else if (ch[0]==(char)0x8C) ch[0] = 0x15A;
                else if (ch[0]==(char)0x9F) ch[0] = 0x17A;

            }

            String scr = new String(ch);
            s2+=scr;
        }
        return s2;
    }

    /**
     * Draws a rectangle between two arbitrary corners. drawRect needs the top-left corner and
     * non-negative sizes, so the corners are sorted on each axis first; in XOR mode a second call
     * with the same corners erases the first.
     */
    void dR(Graphics g, int x1, int y1,int x2,int y2)
    {
        if (x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }

        if (y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        g.drawRect(x1,y1,x2-x1,y2-y1);
    }

    /**
     * Called as images drawn with this observer load. Once ALLBITS is set the plain buttons
     * repaint, and returning true keeps the notifications coming.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
    {
        if ((flags  & (ALLBITS)) > 0)
        {
            butPowieksz.repaint();
            butPomniejsz.repaint();
            butStandard.repaint();
            butTrasa.repaint();
            butPrzyst.repaint();
        }
        return true;
    }

    /**
     * Picks one preset of feature flags by the local opcja. With 120, opcja_przyshtm is the only
     * flag that ends up true, and divider_font and multipl_font keep their field defaults of 2 and
     * 1.
     */
    private void SetConfig()
    {
        int opcja=120;

        if (opcja == 26)
        {
            opcja_kwadraty = false;
            opcja_tloscroll = false;
            opcja_pxy = true;
            opcja_dzielnice = true;
            opcja_logo = true;
        }
        else if (opcja == 120)
        {
            opcja_kwadraty = false;
            opcja_tloscroll = false;
            opcja_pxy = false;
            opcja_dzielnice = false;
            opcja_logo = false;
            opcja_przyshtm = true;
        }
        else if (opcja == 24)
        {
            opcja_kwadraty = false;
            opcja_tloscroll = false;
            opcja_pxy = false;
            divider_font = 6;
            multipl_font = 5;

        }
        else if (opcja == 101)
        {
            opcja_kwadraty = false;
            opcja_tloscroll = false;
            opcja_pxy = false;
            divider_font = 3;
            multipl_font=1;

        }
        else if (opcja == 3)
        {
            opcja_kwadraty = false;
            opcja_tloscroll = false;
            opcja_pxy = false;
            opcja_pnazwa = true;
            opcja_dzielnice = true;
            opcja_logo = false;
            divider_font = 5;
            multipl_font=6;
        }
    }

    /**
     * Field initialisers run before any constructor body, so these defaults do not overwrite
     * SetConfig's assignments to divider_font and multipl_font, even though they appear later in
     * the class.
     */
    short divider = 2;
    short divider_font = 2;
    short multipl_font = 1;

    /**
     * Creates the idle thread only if none is running, so repeated start calls do not stack
     * threads.
     */
    public void start()
    {
        if (m_JBusMap == null)
        {
            m_JBusMap = new Thread(this);
            m_JBusMap.start();
        }
    }

    public String getAppletInfo()
    {
        return "JBusMap (c) Northwind Maps 2001";
    }

    /**
     * Fits the view to the box (ilex, iley)-(ilex1, iley1) in map units, the same way paint fits
     * the whole map but keeping room for the status label too. A path 6500 by 3000 units in a 500
     * by 300 area gives 16 and 13, so div becomes 16.
     */
    void SetAreaSize(int ilex,int iley,int ilex1,int iley1)
    {
        int w = size().width - bigPanel.size().width ;
        int hh= lHeader.size().height + lPrzystanek.size().height;
        int h = size().height - hh;
        short mapX =(short) (1.3 * (ilex1 - ilex) / w);
        short mapY =(short) (1.3 * (iley1 - iley) / h);

        if (mapX > mapY) div = mapX;
        else div = mapY;

        mult = 1;


        // Only 0 is reset here; with the corners in order, both spans are non-negative.
        if (div == 0) div = 1;

        horz = (short) (-(ilex + ilex1) / 2 / div * mult + w / 2);
        vert = (short) (-(iley + iley1) / 2 / div * mult + h / 2);

        horz += bigPanel.size().width;

        SetScrolls();

        repaint();

    }

    /**
     * Sets the path for paint. sciezka_resize makes the next paint fit the view to it. Nothing
     * repaints here.
     */
    public void RysujTekst(String x)
    {
        sciezka=x;
        sciezka_resize = true;
    }

    /**
     * A press over a stop opens a page for that stop through the applet context. The press then
     * either starts an ALT-drag of a name or, when no stop was hit, a zoom box. The stop search
     * matches mouseMove but has no fallback radius, so once pr truncates to 0 no stop can be hit
     * here.
     */
    public boolean mouseDown(Event e, int x, int y)
    {
        boolean ok=false;
        int b, pr = div_start/divider/div * mult / 3 * 2;


        for (b=0;b<ile_S;b++)
        {
            int xp = sX[b]/div * mult + horz;
            int yp = sY[b]/div * mult + vert;
            if (x<xp+pr && x>xp-pr && y<yp+pr && y >yp-pr) break;
        }
        if (b<ile_S)
            try
            {
                URL u;
                // An empty r_url builds the address from the applet's code base; otherwise r_url
                // is the prefix. A missing parameter makes length() throw, and the catch turns
                // that into a status message.
                if (getParameter("r_url").length() == 0)
                {
                    URL url = this.getCodeBase();
                    if (opcja_pxy)
                    {
                        // The coordinates are rebuilt in the outer frame and rounded toward zero
                        // to an even number: with sX 1235, _div 1 and _subX 3, 1235 + 3000 = 4235
                        // becomes 4234.
                        int ls=(sX[b]*_div+_subX*1000)/2*2;
                        int s=(sY[b]*_div+_subY*1000)/2*2;

                        int i = b;

                        // Walks back to the nearest entry that has a name after its code, as
                        // mouseMove does, and replaces spaces and both kinds of quote mark with
                        // underscores for the query string.
                        for (;i>=0 && sNazwy[i].substring(4).length() == 0;i--);

                        String sn = sNazwy[i].substring(4).replace(' ','_').replace('"','_').replace('\'','_');

                        u = new URL(url + "../rozklady/c/c0000.htm?" + sn +
                                    "," + ls + "," + s);
                    }
                    else if (opcja_pnazwa)
                    {
                        int i = b;
                        for (;i>=0 && sNazwy[i].substring(4).length() == 0;i--);
                        String sn = sNazwy[i].substring(4).replace(' ','_').replace('"','_').replace('\'','_');
                        // The page name carries the first letter of the name in lower case, or "_"
                        // when that letter is not a to z, so "Zoo" maps to the "z" page.
                        String ss = sNazwy[i].substring(4,5).toLowerCase();
                        if (ss.charAt(0) < 'a' || ss.charAt(0)  > 'z') ss = "_";

                        u = new URL(url + "../rozklady/p/p000"+ss+".htm?" + sn);
                    }
                    else if (opcja_przyshtm)
                        u = new URL(url + "przys.htm?" + sNazwy[b].substring(0,4));
                    else u = new URL(url + "../rozklady/p/p" + sNazwy[b].substring(0,4) + ".htm");
                }
                else
                {
                    if (opcja_pxy)
                    {
                        int ls=(sX[b]*_div+_subX*1000)/2*2;
                        int s=(sY[b]*_div+_subY*1000)/2*2;

                        int i = b;
                        for (;i>=0 && sNazwy[i].substring(4).length() == 0;i--);
                        String sn = sNazwy[i].substring(4).replace(' ','_').replace('"','_').replace('\'','_');

                        u = new URL(getParameter("r_url")+"c0000.htm?" + sn +  "," + ls + "," + s);
                    }
                    else if (opcja_pnazwa)
                    {
                        int i = b;
                        for (;i>=0 && sNazwy[i].substring(4).length() == 0;i--);
                        String sn = sNazwy[i].substring(4).replace(' ','_').replace('"','_').replace('\'','_');
                        String ss = sNazwy[i].substring(4,5).toLowerCase();
                        if (ss.charAt(0) < 'a' || ss.charAt(0)  > 'z') ss = "_";

                        u = new URL(getParameter("r_url")+"p000" + ss + ".htm?" + sn);
                    }
                    else if (opcja_przyshtm)
                        u = new URL(getParameter("r_url")+"przys.htm?" + sNazwy[b].substring(0,4));
                    else u = new URL(getParameter("r_url")+"p" + sNazwy[b].substring(0,4) + ".htm");
                }
                // r_frame names the target window; without it the page opens in a new one.
                String t = getParameter("r_frame");
                if (t == null || t.length() ==0) t = "_blank";
                this.getAppletContext().showDocument(u,t);
                this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            catch (Exception ex)
            {
                 // Malformed addresses and missing parameters end up here as a status message, and
                 // the drag logic below still runs.
                 this.showStatus(ex.getMessage());
            }

        // This must be checked before the drag start below, so an ALT press never starts a zoom
        // box.
        if (e.modifiers ==Event.ALT_MASK) // przesuwanie nazwy przystanku (ALT_MASK)
        {
            // Searches the name anchors rather than the markers, with the same radius, so the
            // press must be near the point where the name is drawn.
            int b1;
            for (b1=0;b1<ile_S;b1++)
            {
                int xp = sXn[b1]/div * mult + horz;
                int yp = sYn[b1]/div * mult + vert;
                if (x<xp+pr && x>xp-pr && y<yp+pr && y >yp-pr) break;
            }

            if (b1<ile_S)
            {
                nazwa_drag=true;
                nazwa_idx=b1;
                xstart = x;
                ystart = y;
            }
            return true;
        }

        // A zoom box starts only when the press missed every stop, so clicking a stop never starts
        // one. oldx and oldy at 0 tell mouseDrag that no outline is on screen yet.
        if (b==ile_S)
        {
            mouse_drag = true;
            xstart = x;
            ystart = y;
            oldx=oldy=0;
        }


        return true;
    }

    /**
     * Handles the old AWT action events for the line list and the plain buttons. Each view change
     * rewrites div and the offsets, then calls SetScrolls and repaint; every path returns true.
     */
    public boolean action(Event e, Object o)
    {
        if (e.target == cLinie)
        {
            repaint();
            return true;
        }
        // Opens a.html next to the applet code, in a window named after the caption.
        if(e.target == butRozklad )
        {
            try
            {
                URL url = this.getCodeBase();
                URL u = new URL(url + "a.html");
                this.getAppletContext().showDocument(u, "Rozk\u0142ad");

            }
            catch (IOException ex)
            {
                this.showStatus(ex.getMessage());
            }

            return true;
        }
        // The same toggle as DoPrzystanki, but the list is two and a half times as wide as
        // bigPanel, the wait message sits beside bigPanel, and the button caption flips its arrows
        // to show the state.
        if (e.target == butPrzyst)
        {
            if (!c_slupki)
            {
                Graphics g = this.getGraphics();
                g.setFont(new Font("Helvetica", Font.BOLD, 15));
                g.setColor(Color.white);
                g.fillRect(bigPanel.size().width, 0, bigPanel.size().width*5/2,
                           size().height);

                g.setColor(Color.black);
                g.drawString("Czekaj...", bigPanel.size().width + 5,
                             lHeader.size().height + 20);
                g.dispose();

                cSlupki.w = bigPanel.size().width*5/2;
                bigPanel.add("Center",cSlupki);
                if (miasto==3) butPrzyst.setLabel("ABC... <<");
                else butPrzyst.setLabel("Przystanki <<");
                validate();

                horz+= cSlupki.size().width / 2;
                hhorz-= cSlupki.size().width / 2;
                c_slupki = true;
                repaint();
            }
            else
            {
                horz-= cSlupki.size().width / 2;
                hhorz+= cSlupki.size().width / 2;
                cSlupki.deselect(cSlupki.getSelectedIndex());
                bigPanel.remove(cSlupki);
                if (miasto==3) butPrzyst.setLabel("ABC... >>");
                else butPrzyst.setLabel("Przystanki >>");
                validate();
                c_slupki = false;
                repaint();
            }
            return true;
        }
        else if (e.target == butPowieksz || e.target == cPowieksz)
        {
            short old_div = div;
            short old_mult = mult;

            // Zooms in by shrinking div by a third, and by at least 1: 10 becomes 7, and 2 becomes
            // 1 because 2 / 3 is 0.
            div -= div / 3;
            if (div == old_div) div--;

            if (div <= 0) div = 1;
            // Keeps the middle of the map area fixed. The pixel distance from that middle to horz
            // is scaled by old_div / div and by mult / old_mult, and the width of bigPanel is
            // added back afterwards.
            horz = (short) (hhorz - old_div * (hhorz - horz +
                                               bigPanel.size().width) /
                            div * mult / old_mult);
            vert = (short) (hvert - old_div * (hvert - vert) / div * mult /
                            old_mult);

            horz += bigPanel.size().width;

            SetScrolls();

            repaint();

            return true;
        }
        else if (e.target == butPomniejsz)
        {
            short old_div = div;
            short old_mult = mult;
            // Zoom-out first undoes a mult of 2; otherwise div grows by a third, and by at least
            // 1, so 10 becomes 13 and 2 becomes 3.
            if (mult == 2) mult = 1;
            else
            {
                div += div / 3;
                if (div == old_div) div++;
            }

            if (div <= 0) div = 1;

            horz = (short) (hhorz - old_div * (hhorz - horz +
                                               bigPanel.size().width) /
                            div * mult / old_mult);
            vert = (short) (hvert - old_div * (hvert - vert) / div * mult /
                            old_mult);

            horz += bigPanel.size().width;

            SetScrolls();

            repaint();

            return true;
        }
        else if (e.target == butStandard)
        {
            // Clearing size_inited makes the next paint refit the whole map. SetScrolls here still
            // uses the old view, and the fit in paint sets the scrollbars again.
            size_inited = false;
            SetScrolls();
            repaint();
            return true;
        }
        else if (e.target == butTrasa)
        {
            // Unlike DoCalaTrasa, this always refits to the selected line's bounding box. With no
            // selection, only the scrollbars are reset and the map repainted.
            int i = cLinie.getSelectedIndex();
            if (i >= 0)
            {

                short mX = 0, mY = 0;
                short M1X = 0, M1Y = 0;
                short po1 = linStart[i];
                short po2 = linEnd[i];

                for (;po1<=po2;po1++)
                    if (linIdx[po1] * 2 + 3 < ile_ODC)
                    {
                        if (mX == 0 || ODC[linIdx[po1] * 2] < mX) mX = ODC[linIdx[po1] * 2];
                        if (mX == 0 || ODC[linIdx[po1] * 2 + 2] < mX) mX = ODC[linIdx[po1] * 2 + 2];
                        if (ODC[linIdx[po1] * 2] > M1X) M1X = ODC[linIdx[po1] * 2];
                        if (ODC[linIdx[po1] * 2 + 2] > M1X) M1X = ODC[linIdx[po1] * 2 + 2];
                        if (mY == 0 || ODC[linIdx[po1] * 2 + 1] < mY) mY = ODC[linIdx[po1] * 2 + 1];
                        if (mY == 0 || ODC[linIdx[po1] * 2 + 3] < mY) mY = ODC[linIdx[po1] * 2 + 3];
                        if (ODC[linIdx[po1] * 2 + 1] > M1Y) M1Y = ODC[linIdx[po1] * 2 + 1];
                        if (ODC[linIdx[po1] * 2 + 3] > M1Y) M1Y = ODC[linIdx[po1] * 2 + 3];
                    }

                int w = size().width - bigPanel.size().width;
                int hh= lHeader.size().height + lPrzystanek.size().height;
                int h = size().height - hh;

                short mapX =(short) (1.3 * (M1X - mX) / w);
                short mapY =(short) (1.3 * (M1Y - mY) / h);

                // The same 1.3 margin rule as the whole-map fit, applied to the line's box.
                if (mapX > mapY) div = mapX;
                else div = mapY;

                if (div < 1) div = 1;

                mult = 1;


                horz = (short) (-(mX + M1X) / 2 / div * mult + w / 2);
                vert = (short) (-(mY + M1Y) / 2 / div * mult + h / 2);

                horz += bigPanel.size().width;
            }

            SetScrolls();

            repaint();
            return true;
        }
        else if (e.target == checkPrzyst)
        {
            repaint();
            return true;
        }
        return true;
    }


    /**
     * Idle loop: sleeps in 50 ms steps and does no other work. An interrupt calls stop, which
     * stops this same thread.
     */
    public void run()
    {
        while(true)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                stop();
            }
        }
    }


    /**
     * Builds the layout before starting JLoadThread with this applet, so the widget fields exist
     * when that thread runs.
     */
    public void init()
    {
        makeLayout();
        new JLoadThread(this).start();
    }

    /**
     * Toggles the line list on the east side of bigPanel, a sixth of the applet wide. It shifts
     * the view by half the list's width, as DoPrzystanki does, and tracks the state in
     * cListaLinii.down.
     */
    public void DoLinie()
    {

        if (!c_linie)
        {
            Graphics g = getGraphics();
            g.setFont(new Font("Helvetica", Font.BOLD, 15));
            g.setColor(Color.white);
            g.fillRect(0, 0, size().width / 6, size().height);

            g.setColor(Color.black);
            g.dispose();

            cLinie.w = size().width / 6;
            bigPanel.add("East",cLinie);

            validate();

            horz+= cLinie.size().width / 2;
            hhorz-= cLinie.size().width / 2;
            c_linie = true;
            cListaLinii.down = true;
            repaint();
        }
        else
        {
            horz-= cLinie.size().width / 2;
            hhorz+= cLinie.size().width / 2;
            cLinie.deselect(cLinie.getSelectedIndex());
            bigPanel.remove(cLinie);
            validate();
            c_linie = false;
            cListaLinii.down = false;
            cListaLinii.setBackground(c2);
            repaint();
        }

    }

    /**
     * Handles list selections and scrollbar events. Anything else goes to the superclass, which
     * routes mouse and action events to the methods above.
     */
    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.LIST_SELECT && evt.target == cSlupki)
        {

            int j = cSlupki.getSelectedIndex();
            // Centres on the chosen stop only when zoomed in past div_start; at coarser scales the
            // selection only marks the stop.
            if (div<div_start && j >= 0)
            {
                short po = sIdx[j];
                int sx = sX[po] / div * mult;
                int sy = sY[po] / div * mult;

                // Puts the stop at the middle of the map area by subtracting its pixel offset from
                // horz from that middle, with the width of bigPanel included.
                horz = (short) (bigPanel.size().width + hhorz - sx);
                vert = (short) (hvert - sy);
            }

            repaint();
            return true;

        }

        // Picking a line refits the view to it only when the line does not already fit.
        if (evt.id == Event.LIST_SELECT && evt.target == cLinie)
        {
            DoCalaTrasa();
            return true;
        }

        if (evt.target == vScroll)
        {
            // SetScrolls sets the value back to 0 with a fresh range, so each scrollbar event's
            // value is taken as a one-off shift in pixels.
            vert-= vScroll.getValue();
            SetScrolls();
            repaint();
            return true;
        }
        else if (evt.target == hScroll)
        {
            horz-= hScroll.getValue();
            SetScrolls();
            repaint();
            return true;
        }

        return super.handleEvent(evt);
    }

    /**
     * Mouse handler shared by all JLogo controls. Hovering sets a control's background and a hint
     * in lPrzystanek, press and release toggle its press flag, and a click runs the matching view
     * action directly on the applet's fields. It casts every event source to JLogo.
     */
    private static final class TargetListener extends MouseAdapter
        implements MouseMotionListener, MouseListener
    {
        /**
         * Hover background; makeColors replaces it with palette colour 7 after the first fit.
         */
        public Color newBackground;
        private Color oldBackground;
        private JBusMap app;
        int x,y;
        private void redispatch(MouseEvent e)
        {
            Point p = e.getComponent().getLocation();
            e.translatePoint(p.x, p.y);
            e.getComponent().getParent().dispatchEvent(e);
        }

        public void mouseDragged(MouseEvent e)
        {
        }

        /**
         * Repeats the applet's zoom-in and zoom-out arithmetic on its fields, or delegates to
         * DoLinie, DoPrzystanki or DoLink. Clicks on any other component are ignored.
         */
        public void mouseClicked(MouseEvent e)
        {
            if (e.getComponent() == app.cPowieksz )
            {
                short old_div = app.div;
                short old_mult = app.mult;

                app.div -= app.div / 3;
                if (app.div == old_div) app.div--;

                if (app.div <= 0) app.div = 1;
                app.horz = (short) (app.hhorz - old_div * (app.hhorz - app.horz +
                    app.bigPanel.size().width) /
                                    app.div * app.mult / old_mult);
                app.vert = (short) (app.hvert - old_div * (app.hvert - app.vert) / app.div * app.mult /
                                    old_mult);

                app.horz += app.bigPanel.size().width;

                app.SetScrolls();

                app.repaint();
                return;
            }
            else if (e.getComponent() == app.cPomniejsz)
            {
                short old_div = app.div;
                short old_mult = app.mult;
                if (app.mult == 2) app.mult = 1;
                else
                {
                    app.div += app.div / 3;
                    if (app.div == old_div) app.div++;
                }

                if (app.div <= 0) app.div = 1;

                app.horz = (short) (app.hhorz - old_div * (app.hhorz - app.horz +
                    app.bigPanel.size().width) /
                                    app.div * app.mult / old_mult);
                app.vert = (short) (app.hvert - old_div * (app.hvert - app.vert) / app.div * app.mult /
                                    old_mult);

                app.horz += app.bigPanel.size().width;

                app.SetScrolls();

                app.repaint();
                return;

            }
            else if (e.getComponent() == app.cListaLinii)
            {
                app.DoLinie();
                return;
            }
            else if (e.getComponent() == app.cStandard)
            {
                app.size_inited = false;
                app.SetScrolls();
                app.repaint();
                return;
            }

            else if (e.getComponent() == app.cPrzystanki)
            {
                app.DoPrzystanki();
                return;
            }
            else if (e.getComponent() == app.cLogo)
            {
                app.DoLink();
                return;
            }
        }

        public void mousePressed(MouseEvent mouseEvent)
        {
            ((JLogo)mouseEvent.getComponent()).press=true;
            mouseEvent.getComponent().repaint();
            // The press position lets mouseReleased tell a click apart from a press that moved.
            x = mouseEvent.getX();
            y= mouseEvent.getY();
        }

        TargetListener(JBusMap app, Color newBackground)
        {
            this.newBackground = newBackground;
            this.app = app;
        }

        public void mouseMoved(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent mouseEvent)
        {
            ((JLogo)mouseEvent.getComponent()).press=false;
            mouseEvent.getComponent().repaint();

            // AWT reports mouseClicked only when press and release happen at the same point, so a
            // press that moved but ended inside the control is turned into a click here. A release
            // outside the control is ignored.
            if ( (mouseEvent.getX()!=x || mouseEvent.getY()!=y ) && mouseEvent.getComponent().contains(mouseEvent.getX(), mouseEvent.getY()))
            {
                mouseClicked(mouseEvent);
            }
        }

        public void mouseEntered(MouseEvent e)
        {
            app.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            oldBackground = e.getComponent().getBackground();
            e.getComponent().setBackground(newBackground);
            ((JLogo)e.getComponent()).entered =true;
            e.getComponent().repaint();

            // The hint text depends on which control was entered; controls not listed here leave
            // the label unchanged.
            if (e.getComponent() == app.cPowieksz)
            {
                app.lPrzystanek.setText("Powi\u0119ksz / Zoom in ");
            }
            else if (e.getComponent() == app.cLogo)
            {
                app.lPrzystanek.setText("www.transit.example");
            }
            else if (e.getComponent() == app.cPomniejsz)
            {
                app.lPrzystanek.setText("Pomniejsz / Zoom out ");
            }
            else if (e.getComponent() == app.cStandard)
            {
                app.lPrzystanek.setText("Widok 100% / View 100% ");
            }

            else if (e.getComponent() == app.cPrzystanki)
                app.lPrzystanek.setText("Lista przystank\u00f3w / List of bus stops");
            else if (e.getComponent() == app.cListaLinii)
                app.lPrzystanek.setText("Lista linii / List of lines");
        }

        public void mouseExited(MouseEvent e)
        {
            // Restores palette colour 8 for a control in its down state and colour 6 otherwise;
            // colour 6 is the same c2 that makeColors applies.
            if ( ((JLogo)e.getComponent()).down) e.getComponent().setBackground(app.getCol(8)); else
                e.getComponent().setBackground(app.getCol(6));
            app.lPrzystanek.setText("");
            ((JLogo)e.getComponent()).entered =false;
            e.getComponent().repaint();

        }
    }

    /**
     * Opens a fixed address in the browser's default window; a malformed address is only reported
     * in the status line.
     */
    public void DoLink()
    {
        try
        {
            URL u = new URL("http://www.transit.example");
            getAppletContext().showDocument(u);
        }
        catch (Exception ex)
        {
            showStatus(ex.getMessage());
        }

    }

    /**
     * Fills the stop and line lists from the loaded names. Only entries longer than 5 characters,
     * the code plus at least two more, are listed. sIdx records their indices in order, so the
     * tail of sIdx stays 0.
     */
    void LoadChoice()
    {
        sIdx = new short[ile_S];
        int ii = 0;
        for (int i=0;i<ile_S;i++)
        {
            if (sNazwy[i].length()>5)
            {
                cSlupki.addItem(sNazwy[i].substring(4).replace('_',' '));
                sIdx[ii++] = (short)i;
            }
        }

        // Except with miasto 3 the line list starts with a heading item, so in that case list
        // position i shows sLinie[i - 1].
        if (miasto !=3)
            cLinie.addItem("Linie:");
        for (int i=0;i<ile_L;i++)
            cLinie.addItem(sLinie[i]);
    }

    /**
     * Draws the zoom box in XOR mode: the previous outline is drawn again to erase it, then the
     * new one is drawn, and its corner is remembered for the next event.
     */
    public boolean mouseDrag(Event evt, int xx, int yy)
    {
        if (mouse_drag)
        {
            Graphics g = getGraphics();
            g.setXORMode(Color.white);
            if (oldx != 0 && oldy != 0) // zmazanie poprzedniej ramki
            {
                dR(g,xstart,ystart,oldx,oldy);
            }
            dR(g,xstart,ystart,xx,yy);
            g.dispose();
            oldx = xx;
            oldy = yy;
            return true;
        }
        return true;
    }

    /**
     * Rebuilds both scrollbars from the current view. The value is 0, the visible amount is the
     * size of the map area, and the range runs from the map's near pixel edge minus half a view to
     * its far edge plus half a view. For hhorz 300 and a map from pixel -200 to 900, the
     * horizontal range is -350 to 1050 with 600 visible.
     */
    void SetScrolls()
    {
        hScroll.setValues(0, 2 * hhorz,
                          minX / div * mult + horz - hhorz / 2,
                          maxX / div * mult + horz + hhorz / 2);
        vScroll.setValues(0, 2 * hvert,
                          minY / div * mult + vert - hvert / 2,
                          maxY / div * mult + vert + hvert / 2);
        // Arrow steps move an eighth of the half-width, and page steps half of it.
        hScroll.setLineIncrement(hhorz / 8);
        vScroll.setLineIncrement(hvert / 8);
        hScroll.setPageIncrement(hhorz / 2);
        vScroll.setPageIncrement(hvert / 2);

    }

    /**
     * Applies the palette to every widget once the real colours are known; paint calls it on the
     * first fit. cb and c2 are read again, the hover colour becomes palette colour 7, and the
     * scrollbars are recoloured only when opcja_tloscroll is set.
     */
    void makeColors()
    {
        Color cb  = getCol(2);
        c2  = getCol(6);

        setBackground(cb);
        panel.setBackground(c2);
        cLinie.setBackground(cb);
        if (opcja_logo)
        cLogo.setBackground(c2);
        cPowieksz.setBackground(c2);
        cPomniejsz.setBackground(c2);
        cStandard.setBackground(c2);
        cListaLinii.setBackground(c2);
        cPrzystanki.setBackground(c2);
        lPrzystanek.setBackground(cb);

        if (opcja_tloscroll)
        {
            vScroll.setBackground(cb);
            hScroll.setBackground(cb);
        }
        cSlupki.setBackground(cb);

        buttonListener.newBackground = getCol(7);

        lCopyright.setForeground(Color.black);
        lCopyright.setBackground(cb);

        lHeader.setBackground(c2);
        lHeader.setForeground(getCol(9));

    }
}
