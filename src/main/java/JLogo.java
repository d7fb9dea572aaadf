class JLogo extends java.awt.Canvas implements java.awt.image.ImageObserver
{
   public java.awt.Image img=null;
   JBusMap app=null;
   boolean press=false;
   boolean down=false;
   boolean entered=false;
   public void paint(java.awt.Graphics g)
   {
      // Events are enabled on every paint; 65535 sets all the low event-mask bits.
      enableEvents(65535L);
      if (img!=null)
      {
      	if (down&&(!entered)) setBackground(app.getCol(8));
      	int w=img.getWidth(this);
      	int h=img.getHeight(this);
      	int ww=getSize().width;
      	int hh=getSize().height;
      	// The image is centred inside a three-pixel border on each side; the offset is clamped at
      	// zero when the image is larger than the canvas.
      	int x=(ww-w-6)/2;int y=(hh-h-6)/2;
      	if (x<0) x=0; if (y<0) y=0;
    	if ((press)||(down)) g.setColor(app.getCol(12));
    	      else if (entered) g.setColor(app.getCol(11));

	    // top and left edge
	    if ((entered)||(press)||(down))   {
	     g.drawLine(0, 0, ww, 0);
	     g.drawLine(0, 0, 0, hh);
	    }

    	if ((press)||(down)) g.setColor(app.getCol(11));
    	    else if(entered) g.setColor(app.getCol(12));

    	// right and bottom edge
	    if ((entered)||(press)||(down)) {
	     g.drawLine(ww - 1, 0, ww - 1, hh - 1);
	     g.drawLine(0, hh - 1, ww - 1, hh - 1);
        }

	    if ((press)||(down)) {
		// Drawing one pixel lower and further right while pressed makes the button look pushed in.
		g.drawImage(img,x+4,y+4,this);
	    } else {
		g.drawImage(img,x+3,y+3,this);
	    }


       }
    }
        public boolean imageUpdate(java.awt.Image img,int infoflags,int x,int y,int w,int h) {
        validate();
        // Returning false once a frame or the whole image arrives stops further updates, and the
        // enclosing panel is laid out again because the image size is now known.
        if ((infoflags & (FRAMEBITS|ALLBITS)) >0 )
        {
        if (app!=null) app.bigPanel.validate();
        repaint();return false;
        }
		repaint();
		return true;
	}
	public java.awt.Dimension preferredSize()
	{
		return new java.awt.Dimension(40,30);
	}


}
