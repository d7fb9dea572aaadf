/*
 * Reads the applet's map data on a background thread from dane.jar beside the applet, filling
 * arrays on app in a fixed order of zip entries: segments with per-line colours, stop names, stop
 * positions, line definitions, optional graphics, images, then colours from kolory.txt. Each entry
 * gets its own DataInputStream over the one ZipInputStream, so getNextEntry must precede each read
 * and the entries must appear in exactly this order. Progress goes to app._load with a repaint
 * after each stage. odc_read and then data_read are set once segment data and then all data are in
 * place.
 */
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

/**
 * app must already hold cLinie and the button canvases, since the loader touches them directly.
 */
public class JLoadThread extends Thread{
JBusMap app;
JLoadThread(JBusMap app){
this.app=app;
}
public void run(){
     ZipInputStream strumien = null;
     InputStream ColorsFile = null;
     try{
        URL url1 = app.getCodeBase();
        // Plain concatenation works because the code base is a directory URL, e.g. .../map/ gives
        // .../map/dane.jar.
        URL dane= new URL(url1+"dane.jar");

        strumien = new ZipInputStream(dane.openStream());

        app._load=10;app.repaint();
        strumien.getNextEntry();
        DataInputStream ODCd= new DataInputStream(strumien);

        app.ile_ODC = ODCd.readShort();
        if (app.ile_ODC ==0) app.showStatus(" Brak danych ");
        
        // A format mismatch only sets the status text; reading continues.
        if (ODCd.readShort()!=3) app.showStatus(" Konflikt wersji ");
        // The arrays are sized by ile_ODC; this loop fills indices 0 to ile-1 and the line groups
        // below continue from there.
        short ile=ODCd.readShort();
        app._subX=ODCd.readShort();
        app._subY=ODCd.readShort();
        app._div=ODCd.readShort();
        app.minX=ODCd.readShort();
        app.maxX=ODCd.readShort();
        app.minY=ODCd.readShort();
        app.maxY=ODCd.readShort();
        int i;
        app.ODC = new short[app.ile_ODC];
        app.dXi = new short[app.ile_ODC];
        app.dYi = new short[app.ile_ODC];
        app.dDi = new short[app.ile_ODC];
        for (i=0; i<ile; i++){
            app.dXi[i] =app.dYi[i]= 0;
            app.ODC[i] = ODCd.readShort();
            // Progress rises to 30 once, at the midpoint of ile_ODC, e.g. ile_ODC 1000 triggers at
            // i 500.
            if (i == app.ile_ODC/2) {app._load=30;app.repaint();}
            }

        app._load=35;app.repaint();
        app.ileLinii = ODCd.readShort();
        short g;
        if (app.ileLinii>0)
           {app.IDXG = new short[app.ileLinii];
            app.rlg = new short[app.ileLinii];
            app.glg = new short[app.ileLinii];
            app.blg = new short[app.ileLinii];}
        for (g=0; g<app.ileLinii;g++) {
            short gil=ODCd.readShort();
            // i carries on from the previous loop, so IDXG records where group g starts in ODC;
            // e.g. ile 400 and a first group of 50 give IDXG 400 then 450.
            app.IDXG[g] = (short) i;
            app.rlg[g] = ODCd.readShort();
            app.glg[g] = ODCd.readShort();
            app.blg[g] = ODCd.readShort();
            short j;
             for (j=0;j<gil;j++){
              app.dXi[i] =app.dYi[i]= 0;
              app.ODC[i++] = ODCd.readShort();
              }
         }
        
        app._load=50;
        // Marks the segment arrays complete while the later entries are still unread.
        app.odc_read=true;
        app.repaint();
        
        strumien.getNextEntry();
        // Text entry: a count line, that many names passed through sTransform, one line read and
        // discarded, then an optional divider line.
        DataInputStream NAZd= new DataInputStream(strumien);

	//nazwy miejscowosci
        app.ile_S = (short) Integer.parseInt(NAZd.readLine());
        app.sNazwy=new String[app.ile_S];

        for (i=0; i<app.ile_S; i++ )
           app.sNazwy[i]=app.sTransform(NAZd.readLine());

        //pomijana linia
        String str0=NAZd.readLine();
        str0=app.sTransform(str0);

        str0 = NAZd.readLine();
        // divider keeps its earlier value when the line is missing or empty.
        if (str0!=null)
           if (str0.length()>0)
             app.divider = (short) Integer.parseInt(str0);

        app._load=100;app.repaint();
        strumien.getNextEntry();
        // One fixed-width line per stop: seven six-character fields one column apart, at offsets
        // 0, 7, 14 up to 42. They are not trimmed, so padding spaces would fail parseInt.
        DataInputStream POSd= new DataInputStream(strumien);

        //przystanki poz.
        app.sX = new short[app.ile_S];        app.sY = new short[app.ile_S];
        app.sX1 = new short[app.ile_S];        app.sY1 = new short[app.ile_S];
        app.sXn = new short[app.ile_S];        app.sYn = new short[app.ile_S];
        app.sW = new short[app.ile_S];        
        for (g=0; g<app.ile_S; g++)
            {str0= POSd.readLine();
             app.sX[g]=(short)Integer.parseInt(str0.substring(0,6));
             app.sY[g]=(short)Integer.parseInt(str0.substring(7,13));
             app.sX1[g]=(short)Integer.parseInt(str0.substring(14,20));
             app.sY1[g]=(short)Integer.parseInt(str0.substring(21,27));
             app.sXn[g]=(short)Integer.parseInt(str0.substring(28,34));
             app.sYn[g]=(short)Integer.parseInt(str0.substring(35,41));
             app.sW[g]=(short)Integer.parseInt(str0.substring(42,48));
            }

        app._load=150;app.repaint();
        strumien.getNextEntry();
        // Binary entry: total index count, line count, then per line a byte-length name, an index
        // count and that many shorts.
        DataInputStream SZTd= new DataInputStream(strumien);

        app.ile_Idx = SZTd.readShort();
        app.ile_L = SZTd.readShort();
        app.sLinie = new String[app.ile_L];
        app.linIdx= new short[app.ile_Idx];
        app.linStart=new short[app.ile_L];
        app.linEnd=new short[app.ile_L];
        short gi=0;
        for (g=0; g<app.ile_L; g++ ) {
              short il=SZTd.readShort();
              int znak=0;
              app.sLinie[g]="";
              for (short gg=0;gg<il;gg++){
                 znak=SZTd.readByte();
                 // readByte is signed; adding 256 restores bytes 128 to 255, e.g. -20 becomes 236,
                 // so each byte maps to one char from 0 to 255.
                 if (znak<0) znak=256+znak;
                 app.sLinie[g]+=(char)znak;
              }
            app.sLinie[g]=app.sTransform(app.sLinie[g]);
            short i2=SZTd.readShort();
            // Line g's indices occupy linIdx[linStart..linEnd] inclusive; e.g. gi 10 and i2 4 give
            // 10 to 13, then gi becomes 14.
            app.linStart[g]=gi;app.linEnd[g]=(short)(gi+i2-1);
            for (short j2=0;j2<i2;j2++)
               app.linIdx[gi+j2]=SZTd.readShort();
            gi=(short)(gi+i2);
            }
      app._load=175;app.repaint();
      app.validate();app.repaint();
      app.LoadChoice();
      app.cLinie.show();
			// For miasto 2 or 3 the button images are tracked under id 1 and waitForAll blocks
			// this thread until they finish, before the remaining entries are read.
			if((app.miasto==2)||(app.miasto==3)) {
				URL buttonUrl=new URL(url1+"button1.gif");
				app.iLogo = app.getImage(buttonUrl);
			     MediaTracker tracker = new MediaTracker(app);

			     if (app.opcja_logo){
   				  buttonUrl=new URL(url1+"button0.gif");
   				  app.cLogo.img=app.getImage(buttonUrl);
   				  tracker.addImage(app.cLogo.img,1);
			        }
            buttonUrl=new URL(url1+"button1.gif");
            app.cPowieksz.img=app.getImage(buttonUrl);				     tracker.addImage(app.cPowieksz.img,1);
            buttonUrl=new URL(url1+"button2.gif");
            app.cPomniejsz.img=app.getImage(buttonUrl);              tracker.addImage(app.cPomniejsz.img,1);
            buttonUrl=new URL(url1+"button3.gif");
            app.cStandard.img=app.getImage(buttonUrl);               tracker.addImage(app.cStandard.img,1);
            buttonUrl=new URL(url1+"button4.gif");
            app.cPrzystanki.img=app.getImage(buttonUrl);              tracker.addImage(app.cPrzystanki.img,1);
            buttonUrl=new URL(url1+"button5.gif");
            app.cListaLinii.img=app.getImage(buttonUrl);              tracker.addImage(app.cListaLinii.img,1);
            tracker.waitForAll();
		         }
        // The graphics entry is always advanced past but parsed only when miasto is 1; each line
        // goes through sTransform before its fields are cut, and text from column 21 on is kept.
        strumien.getNextEntry();
        if (app.miasto==1){
        DataInputStream GRAFIKAd= new DataInputStream(strumien);
        app.ile_gr = (short)Integer.parseInt(GRAFIKAd.readLine());
        app.sgX = new short[app.ile_gr];
        app.sgY = new short[app.ile_gr];
        app.sGrafika = new String[app.ile_gr];
        for (g=0; g<app.ile_gr; g++ )   {
            String str1= GRAFIKAd.readLine();
            str1=app.sTransform(str1);
            app.sgX[g] = (short)Integer.parseInt(str1.substring(0,6));
            app.sgY[g] = (short)Integer.parseInt(str1.substring(7,13));
            app.sGrafika[g] = str1.substring(21);
            }
        }

        strumien.getNextEntry();
        DataInputStream IMGd= new DataInputStream(strumien);

        // The two optional lines are parsed only as a check, so a non-numeric one throws and ends
        // loading.
        app.ile_IMG = (short)Integer.parseInt(IMGd.readLine());

        //dwie opcjonalne liczby, tylko sprawdzane
        String liczba=IMGd.readLine();
        if (liczba!=null) {
           Integer.parseInt(liczba);
           liczba=IMGd.readLine();
           if (liczba!=null) Integer.parseInt(liczba);
        }

        app.imgX1 = new short[app.ile_IMG];
        app.imgX2 = new short[app.ile_IMG];
        app.imgY1 = new short[app.ile_IMG];
        app.imgY2 = new short[app.ile_IMG];
        app.imgN = new String[app.ile_IMG];
        app.IMG = new java.awt.Image[app.ile_IMG];
        for (g=0; g<app.ile_IMG; g++ )
           {
            String str1=IMGd.readLine();
            // These fields are trimmed, so space padding is allowed; column 27 is a flag and the
            // file name starts at column 28.
            app.imgX1[g]=(short)Integer.parseInt(str1.substring(0,6).trim());
            app.imgY1[g]=(short)Integer.parseInt(str1.substring(7,13).trim());
            app.imgX2[g]=(short)Integer.parseInt(str1.substring(14,20).trim());
            app.imgY2[g]=(short)Integer.parseInt(str1.substring(21,27).trim());
            app.imgN[g]=app.sTransform(str1.substring(28));
            URL ImageUrl = new URL(url1+str1.substring(28));


           // A T flag leaves IMG[g] null, keeping only coordinates and name; otherwise getImage
           // returns at once and the image loads asynchronously.
           if (!str1.substring(27,28).equals("T"))
               {app.IMG[g] = app.getImage(ImageUrl);
               } else {app.IMG[g]=null;}
        }//for ile_IMG

       // Colours come from a separate file, not the archive; each line is six hex digits RRGGBB,
       // e.g. FF8000 gives 255, 128, 0. Shorter lines leave that slot unchanged, and ColorsR/G/B
       // must already hold ile_kolorow entries.
       ColorsFile = new URL(url1+"kolory.txt").openStream();
        DataInputStream ColorsDis=new DataInputStream(ColorsFile);
        for (g=0;g<app.ile_kolorow;g++)
    	   {
    	  	String Colors=ColorsDis.readLine();
    	  	if (Colors.length()>=6)
    	  	   {
    	  	app.ColorsR[g]=Short.decode("0x"+Colors.substring(0,2));
	    	 	app.ColorsG[g]=Short.decode("0x"+Colors.substring(2,4));
    	  	app.ColorsB[g]=Short.decode("0x"+Colors.substring(4,6));

    	        	   }
    	        }

       // Set only after every stage has succeeded, just before makeColors runs.
       app.data_read=true;

       app.makeColors();

       app.validate();
       app.repaint();

 }catch(Exception e){
        // Any failure, including a parse error or a missing entry, lands here; its message goes to
        // the label and status bar and the thread stops.
        app.lPrzystanek.setText(e.getMessage());
        app.showStatus(e.getMessage());
        stop();
       }finally{
        // The data and colours streams are closed however loading ends.
        try{
        if (strumien!=null) strumien.close();
        if (ColorsFile!=null) ColorsFile.close();
        }catch(java.io.IOException e){}
       }
 }
}
