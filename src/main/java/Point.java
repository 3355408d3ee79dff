/**
 * Class: Point
 * Punkt auf der Karte: x-y Position und der Wert der Karte (z) an dieser Stelle.
 */
public class Point {

  /**
   * The copy constructor and the setters work on these three fields only, so a copied point
   * changes independently of its source.
   */
  private double x = 0.0;                             // x-Koordinate
  private double y = 0.0;                             // y-Koordinate
  private double z = 0.0;                             // Wert der Karte am Punkt

  public Point(){}                                    // Nullpunkt

  public Point(double x,double y,double z){ this.x = x; this.y = y; this.z = z; }

  public Point(Point p){ x = p.x(); y = p.y(); z = p.z(); }   // Kopie

  public double x(){ return x; }
  public double y(){ return y; }
  public double z(){ return z; }

  public void x(double value){ x = value; }
  public void y(double value){ y = value; }
  public void z(double value){ z = value; }
}
