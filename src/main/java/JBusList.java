/**
 * Awt list whose preferred size is w pixels wide (180 by default) and 200 high.
 */
public class JBusList extends java.awt.List {
  int w;
  public JBusList(){
     w=180;
     }
   public java.awt.Dimension preferredSize()
  {
     return new java.awt.Dimension(w,200);
  }

}
