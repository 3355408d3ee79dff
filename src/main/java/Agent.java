/*
 * Searches for a small training set for a neural network by a random walk over the unit square,
 * scoring each candidate set with the SNNS batch simulator. Each step of training() picks a nearby
 * point and labels it with the XOR of its rounded coordinates. It then writes the candidate set
 * with savepat and a batchman script with savebat, and runs SNNS_Trained to read back the
 * validation MSE. The set in Values and its score in Error change only when a candidate scores no
 * worse, or strictly better once the queue is full. Stepping continues while cycles remain or the
 * end time lies ahead, and suspend and stop flags set from other threads are polled between steps.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Vector;

/**
 * Extends Thread so start() runs the search on its own thread; run() only delegates to training().
 */
public class Agent extends Thread {
    /**
     * Working directory; every file below is resolved inside it by its bare name only.
     */
    private File homedir;            // SNNS-Simulatoroberverzeichnis
    private File netname;           // SNNS-Netzfile
    private File trained_netname;  // Name des trainierten Netzes
    private File current_patterns;   // Name des momentanen Lernmusters
    private File current_batch;      // Batchdatei
    private File validation_pat;     // Validierungspattern
    private File current_res;        // Ergebnis des Tests
    private File complete_way;       // Komplett durchwanderte Punkte

    /**
     * volatile because a controlling thread writes these flags while the training loop polls them
     * after each step.
     */
    private volatile boolean is_suspended = false;
    private volatile boolean is_stopped = false;

    private int Cycles = 0;         // Wie oft das Programm zum Lernen geschickt wurde
    /**
     * Number of walk steps; the loop also keeps running past it while endtime lies in the future.
     */
    private int max_Cycles = -1;    // Maximale Obergrenze an Zyklen          
    /**
     * Current best training set as Point objects (x and y as inputs, z as target); it grows by one
     * per accepted step up to queuelength.
     */
    private Vector Values = new Vector();    // Pattern des momentanen Punktes; 
    /**
     * MSE of Values; starting at infinity here means any finite first score is accepted, while
     * init() resets it to 1.0.
     */
    private double Error=Double.POSITIVE_INFINITY;      // MSE
    /**
     * Every visited point in visiting order, rejected ones included; rewritten to complete_way
     * after each evaluation.
     */
    private Vector Way = new Vector();       // komplett durchwanderte Punkte
    /**
     * Half the side of the square the next step is drawn from; e.g. 0.5 allows moves of up to 0.5
     * in x and in y.
     */
    private double distance = 1;           // Schrittweite innerhalb des Quadrates
    /**
     * z holds the map value at the point and is set after each move.
     */
    private Point CurrentPos = new Point(0.5,0.5,0.0);   // Die Position, auf der der Agent liegt
    private String Map = "localhost";       // Servername der SymbolMap
    private int Map_Port=1605;          // Port der Map
    /**
     * Capacity of Values; once reached, a new point can only replace an existing one.
     */
    private int queuelength=10;                // wie viele Punkte haelt der Agent im Speicher
    /**
     * Passed to savebat as the bound on the script's CYCLES training loop.
     */
    private int SNNS_cycles=100;                // wie oft stoesst man den trainingsalgorithmus an
    /**
     * Defaults to the construction moment, so it only lengthens the run if setendtime moves it
     * into the future.
     */
    private GregorianCalendar endtime = new GregorianCalendar(); // Ist die Zeit in der Vergangenheit, so wird die Berechnung gestoppt
    private GregorianCalendar currenttime = new GregorianCalendar(); // aktuelle Zeit     

    // ########################################
    //               methods
    // #########################################  

    public Agent(int max_cycles, int SNNS_cycles, int queue, double Basic_dist, String directory, String netname, String t_netname, String current_pat, String current_bat, String val_pat, String current_res, String way, String Map_Server, int Map_Port)

    {
          // init() is not called, so fields keep their initializer defaults, such as Error at
          // infinity and the start point (0.5, 0.5).
          max_Cycles=max_cycles;
          //Directories erstellen
          homedir = new File(directory);
          // Only getName() of these files is used later, so any directory part is dropped and each
          // file lands in homedir.
          this.netname = new File(netname);
          trained_netname = new File(t_netname);
          current_patterns = new File(current_pat);
          current_batch = new File(current_bat);
          validation_pat = new File(val_pat);
          this.current_res = new File(current_res);
          complete_way = new File(way);

          Map=Map_Server;
          this.Map_Port=Map_Port;
          this.SNNS_cycles=SNNS_cycles;
          queuelength=queue;
          distance=Basic_dist;

      }

                                                      // Constructor Module:
  public Agent(){ this.init(); }                      // Standardwerte aus init()
  
  /**
   * Starts from init() defaults, then overrides limits, map address and step size; the file names
   * stay as init() set them.
   */
  public Agent(int count,int cyc,int qu,double dis,String Agentpath,String HostName, int Port){
  	this.init();                                      // Einmal init, wegen Agentpath
  	max_Cycles = count;
  	SetHome(Agentpath);
  	Map     = HostName;
  	Map_Port= Port;
  	SNNS_cycles  = cyc;
  	queuelength  = qu;
  	distance     = dis;
	}                              

  public void SetCycles(int count){ max_Cycles = count; }
  public void SetDistance(float dis){ distance = dis; }
  public void SetHome(String dir){ homedir = new File(dir); }
  public void SetMap(String host,int port){ Map = host; Map_Port = port; }
  /**
   * The trained net name gets a "trained_" prefix, e.g. "training.net" becomes
   * "trained_training.net".
   */
  public void SetNet(String net){ netname = new File(net); trained_netname = new File("trained_"+net); }
  /**
   * Only x and y change; z keeps its old value until the next step recalculates it from the map.
   */
  public void SetPos(double x,double y){ CurrentPos.x(x); CurrentPos.y(y); }
  
  /**
   * Blocks until training() returns; start() would run the same work on a separate thread.
   */
  public void Start_Agent(){ run(); }                 // Agentenstart, im aufrufenden Thread

  /**
   * Resets search state and file names to defaults; the 14-argument constructor skips this, so its
   * Error starts at infinity instead of 1.0.
   */
  public void init(){
	SetNet("training.net");
	Cycles = 0;
	max_Cycles = 100;
	Values.removeAllElements();
	Error = 1.0;   // no Values, error (MSE) is 1.0
	Way.removeAllElements();
	distance = 0.5;
	SetHome("agent");
	CurrentPos = new Point(0.5,0.5,0);  // y=0,5, x=0,5  ( 0..1 ), z wird erst spaeter gesetzt...
	Map = "localhost";
	Map_Port = 1605;		  
	current_patterns = new File("current_patterns.pat");
	current_batch = new File("current.bat");
	validation_pat = new File("sum.pat");
	current_res = new File("current_res.res");
	complete_way = new File("complete_way.pat");
  }


      public double GetError() {
          return Error;
      }

      public double GetPosX() {
          return CurrentPos.x();
      }

      public double GetPosY() {
          return CurrentPos.y();
      }

      public double GetValue() {
          return CurrentPos.z();
      }

      /**
       * Returns the live list the training loop appends to, not a copy.
       */
      public Vector GetWay() {
          return Way;
      }


      private double Get_Map_Value (double x,double y)
      // Wert der Karte: XOR der auf 0/1 gerundeten Koordinaten.
      {
        // Adding 0.5 then truncating rounds the non-negative coordinates; e.g. (0.3, 0.7) rounds
        // to 0 and 1, giving 1, while (0.6, 0.8) rounds to 1 and 1, giving 0.
        return ((int)(x+0.5) ^ (int)(y+0.5));
      }


       private Point NewPoint( Point CurrentPoint,double distance)
      // Hier wird aus dem momentanen Punkt (auf dem sich der Agent befindet)
      // ein neuer Zufaelliger Punkt innerhalb eines Quadrates der Groesse 2*distance
      // generiert.
      {
          Random Rand = new Random();
          Point NewPos = new Point();
          double NewPosX, NewPosY, NewPosZ;

          // 2*(r-0.5) lies in [-1, 1), so the offset lies in [-distance, distance); e.g. distance
          // 0.5 and r 0.9 give +0.4. The result may fall outside the unit square, and the caller
          // retries.
          NewPosX = (2*(Rand.nextDouble()-0.5))*distance +CurrentPoint.x();
          NewPosY = (2*(Rand.nextDouble()-0.5))*distance +CurrentPoint.y();
          // z is copied unchanged; training() overwrites it with the map value.
          NewPosZ = CurrentPoint.z();

          NewPos.x(NewPosX);
          NewPos.y(NewPosY);
          NewPos.z(NewPosZ);

          return NewPos;
      }



   private double SNNS_Trained(String batchfile)
   //////////////////////////////////////////////
   // Diese Methode greift das gewaehlte Pattern des Agenten auf und traniert es
   // mit SNNS-Simulator
   /////////////////////////////////////////////
   {
        // Stays 1 if batchman cannot be started or prints no parseable number line.
        double MSE=1;

          String[] command = {"batchman", "-f", batchfile};   // Argumentliste: Pfade mit Leerzeichen bleiben ganz
         Runtime run = Runtime.getRuntime(); 
          Process my_pro;
          BufferedReader In;

       try {
           my_pro= run.exec(command);
           In = new BufferedReader(new InputStreamReader(my_pro.getInputStream()));
           String in;
           // Reads standard output until the process closes it; each number-like line is parsed,
           // so the last one wins, and the script prints MSE after testing.
           while ((in=In.readLine())!=null)

              {
                  switch (firstCharacter(in)) {
                       case 0: try { MSE=Double.parseDouble(in); }
                               catch (NumberFormatException e) { }   // keine Zahl: keine MSE-Zeile
                       break;

                  }
              }
              // Ends the process once its output stream is exhausted.
              my_pro.destroy();

       }
       catch (IOException e) {
            // Only a message; MSE stays 1 and training() receives it like any other score.
            System.out.println(new StringBuffer(homedir.getPath()).append(":Fehler beim Starten des SNNS Prozesses!! :o(").toString());

       }

        return MSE;
   }


   public void Stop_Agent()
   {
        // Only sets the flag; the loop ends after finishing its current step.
        set_stop(true);
   }

    /**
     * Copies date and time down to seconds from A into B, field by field.
     */
    private void copycal(GregorianCalendar A, GregorianCalendar B) {
       B.set(A.DAY_OF_MONTH,A.get(A.DAY_OF_MONTH));
       B.set(A.MONTH,A.get(A.MONTH));
       B.set(A.YEAR,A.get(A.YEAR));
       B.set(A.HOUR_OF_DAY,A.get(A.HOUR_OF_DAY));
       B.set(A.MINUTE,A.get(A.MINUTE));
       B.set(A.SECOND,A.get(A.SECOND));
    }

   /**
    * Shallow copy: the new Vector holds the same Point objects, so a change to a point shows in
    * both.
    */
   private Vector copyvector(Vector original)
   {
       Vector copy = new Vector();
       for (int i=0;i<original.size();i++) copy.addElement(original.elementAt(i));
       return copy;
   }

   private int firstCharacter(String in) {
       // Erstes Zeichen in der Rueckgabe erkennen und klassifizieren
       // Outputs: -1: undefiniert
       //           1 : ACK -->Meldung des SNNS 
       //           2 : Errormeldung des Simulators
       //           0 : Rueckgabe des MSE am Ende des Trainings
       int t= -1;

       // Empty lines give -1.
       if (in.length()>0) {
       
       switch (in.charAt(0)) {
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
          case '.':
          case '-':
          // SNNS_Trained acts only on this class 0; lines starting with '#' or a space are ignored
          // there.
          case 'E': t=0;
                 break;
          case '#': t=1;
                 break;
          case ' ': t=2;
                 break;
          default: t=-1;
       }
       }

       return t;
   }


   public boolean get_suspend()
    // Auskunft geben, ob der Agent suspendiert wurde.
   {
        return is_suspended;
   }

      /**
       * Adds a separate copy of the point, so later edits to Nr don't reach the list.
       */
      private void insertPoint(Point Nr,Vector values) {
      Point Neu = new Point();
      Neu.x(Nr.x());
      Neu.y(Nr.y());
      Neu.z(Nr.z());
      values.addElement(Neu);
   }

   private boolean outside(Point In)

   {
     // Bounds are inclusive, so points exactly on 0 or 1 count as inside; | evaluates all four
     // tests but gives the same result as ||.
     return (In.x()<0) | (In.x()>1) | (In.y()<0) | (In.y()>1);
   }

      /**
       * Runs the search in whichever thread calls it.
       */
      public void run() {
       training();
      }

      /**
       * Builds a batchman script that loads the net and both pattern files, reinitialises the
       * weights, trains on pat, tests on val, prints the MSE that SNNS_Trained reads, and saves
       * the result and the trained net.
       */
      private void savebat(String batch,String netname,String t_netname,String pat, String val,String result, int cycles)
      {
          BufferedWriter bat_out;
          String text="";
          //  load net..............................
          text = new StringBuffer(text).append("loadNet (\"").append(netname).append("\")\n").toString();
          text = new StringBuffer(text).append("loadPattern (\"").append(pat).append("\")\n").toString();
          text = new StringBuffer(text).append("loadPattern (\"").append(val).append("\")\n").toString();
          text = new StringBuffer(text).append("setInitFunc(\"Randomize_Weights\",1.0,-1.0)\n").toString();
          // Weights are randomised on every run, so the same pattern set can score differently on
          // another evaluation.
          text = new StringBuffer(text).append("initNet()\n\n").toString();

          //  train net.............................
          text = new StringBuffer(text).append("setPattern (\"").append(pat).append("\")\n").toString();
          // trainNet repeats until the simulator's CYCLES counter reaches cycles.
          text = new StringBuffer(text).append("while CYCLES<").append(cycles).append(" do\n").toString();
          text = new StringBuffer(text).append("  trainNet()\n").toString();
          text = new StringBuffer(text).append("endwhile\n\n").toString();

          //  test net.............................
          text = new StringBuffer(text).append("setPattern (\"").append(val).append("\")\n").toString();
          text = new StringBuffer(text).append("testNet()\n\n").toString();

          //  save resutls ..........................
          text = new StringBuffer(text).append("print (MSE)\n").toString();
          text = new StringBuffer(text).append("saveResult(\"").append(result).append("\",1,PAT,TRUE,TRUE,\"create\")\n").toString();
          text = new StringBuffer(text).append("saveNet(\"").append(t_netname).append("\")\n").toString();


       //  write out the stuff............................
      try {
       // Creates or truncates the batch file; on failure only a message is printed.
       bat_out= new BufferedWriter(new FileWriter(batch));
       bat_out.write(text);
       bat_out.close();

      }
      catch (IOException e) {
           System.out.println(new StringBuffer(homedir.getName()).append(":Fehler beim schreiben der Datei !").toString());
      }

      }

      
      /**
       * Writes points in SNNS pattern format: a header with the pattern count and 2 input / 1
       * output units, then for each point a line "x y" and a line with z.
       */
      private void savepat(Vector pat,String pattern) {
          BufferedWriter pat_out;
          String text="";
          int i=0;

          text = new StringBuffer(text).append("SNNS pattern definition file V1.4\ngenerated at Tue Mar 28 10:33:30 2000\n\n\nNo. of patterns     : ").append(pat.size()).toString();
          text = new StringBuffer(text).append("\nNo. of input units  : 2\nNo. of output units : 1\n\n\n\n").toString();

          // e.g. the point (0.2, 0.4, 0.0) becomes the lines "0.2 0.4" and "0.0".
          for (i=0;i<pat.size();i++) {
               text = new StringBuffer(text).append(((Point)(pat.elementAt(i))).x()).append(" ").append(((Point)(pat.elementAt(i))).y()).append("\n").append(((Point)(pat.elementAt(i))).z()).append("\n").toString();
          }

      try {
       pat_out= new BufferedWriter(new FileWriter(pattern));
       pat_out.write(text);
       pat_out.close();
      }
      catch (IOException e) {
           System.out.println(new StringBuffer(homedir.getName()).append(":Fehler beim schreiben der Datei !").toString());
      }

      }

      public void set_stop(boolean value)
      // Agent immer stoppen (gilt noch bei suspend.)
      {
           // Also ends a suspension, because the suspend loop in training() breaks out once this
           // is true.
           is_stopped=value;
      }

      public void set_suspend(boolean value)
       // Setzen der is_suspended Methode fuer den Agenten
      {
        // While true, training() sleeps in 100 ms polls between steps.
        is_suspended=value;
      }   

     public void setendtime(GregorianCalendar calendar)
     {
         // Copies the fields rather than keeping the caller's calendar, so later changes to it
         // have no effect.
         copycal(calendar,endtime);
     }

//******************************************************
// Suchen des optimalen Pattern fuer den Agenten        
//******************************************************
  private void training()
  {
    // i counts steps from 1; a holds the latest score; ValuesTemp is the candidate set and
    // BestPoints the best replacement found in the current step.
    Point Nr = new Point();
    int i=1;
    double a;
    double Nr_MSE_val;
    boolean pause;
    Vector ValuesTemp = new Vector();
    Vector BestPoints = new Vector();

    a=0;
    System.out.println(new StringBuffer(homedir.getName()).append(":").append(i).toString());

    // Keeps looping while cycles remain or endtime is still ahead; it ends only when both are
    // exhausted or on a stop request.
    while ((i<=max_Cycles) | (endtime.after(new GregorianCalendar())))
       {
          do
            {
                // Redraws until the point lies inside the unit square; each draw is centred on the
                // current position.
                Nr = new Point(NewPoint(CurrentPos,distance));
             }
             while (outside(Nr));

          CurrentPos = new Point(Nr);
          // z becomes the target output for this point.
          CurrentPos.z(Get_Map_Value(CurrentPos.x(),CurrentPos.y()));

          // The same object goes into Way and possibly Values, so both refer to one Point.
          Way.addElement(CurrentPos);
          // Full queue: the new point is tried in each slot in turn, and the best-scoring
          // replacement is kept.
          if (Values.size()>=queuelength)
            // Neuauswahl des im momentanen Pattern zu ersetztenden Punktes
          {
              // Starts from the current score, so only a replacement scoring no worse is recorded.
              Nr_MSE_val=Error;
              for (int j=0;j<ValuesTemp.size();j++)
              {
                 // The copy is refreshed on each pass, so only slot j differs from Values.
                 ValuesTemp=copyvector(Values);
                 ValuesTemp.setElementAt(CurrentPos,j);
                 savepat(ValuesTemp,new StringBuffer(homedir.getAbsolutePath()).append(File.separator).append(current_patterns.getName()).toString());
                 savebat(new StringBuffer(homedir.getPath()).append(File.separator).append(current_batch.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(netname.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(trained_netname.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(current_patterns.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(validation_pat.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(current_res.getName()).toString(),SNNS_cycles);
                 a=SNNS_Trained(new StringBuffer(homedir.getPath()).append(File.separator).append(current_batch.getName()).toString());
                 savepat(Way,new StringBuffer(homedir.getAbsolutePath()).append(File.separator).append(complete_way.getName()).toString());
                 // With <=, a later slot with an equal score replaces an earlier one in
                 // BestPoints.
                 if (a<=Nr_MSE_val)
                 {
                     Nr_MSE_val=a;
                     BestPoints=copyvector(ValuesTemp);
                   System.out.println(new StringBuffer(homedir.getName()).append(":--> Habe besseres Pattern gefunden)").toString());
                   System.out.println(new StringBuffer(homedir.getName()).append(":MSE=").append(Nr_MSE_val).toString());
                    System.out.println(new StringBuffer(homedir.getName()).append(":momentane cycles=").append(i).append(" Merke Punkt Nr.:").append(j+1).append(" zum tauschen vor").toString());
                 }
              }

              // Strict test: a replacement with exactly the same MSE is not adopted.
              if (Nr_MSE_val<Error)
              {
                  Values=copyvector(BestPoints);
                  Error=Nr_MSE_val;
              }
              System.out.println(new StringBuffer(homedir.getName()).append(":TEMP MSE=").append(Error).append("  Current Cycles=").append(i).append("  number of points=").append(ValuesTemp.size()).toString());
          }
          else
          {
              // Queue not full: the candidate is Values plus the new point.
              ValuesTemp=copyvector(Values);
              ValuesTemp.addElement(CurrentPos);
              savepat(ValuesTemp,new StringBuffer(homedir.getAbsolutePath()).append(File.separator).append(current_patterns.getName()).toString());
              savebat(new StringBuffer(homedir.getPath()).append(File.separator).append(current_batch.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(netname.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(trained_netname.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(current_patterns.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(validation_pat.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(current_res.getName()).toString(),SNNS_cycles);
              a=SNNS_Trained(new StringBuffer(homedir.getPath()).append(File.separator).append(current_batch.getName()).toString());
              savepat(Way,new StringBuffer(homedir.getAbsolutePath()).append(File.separator).append(complete_way.getName()).toString());
              // Accepted with <=, so equal scores still grow the set; e.g. with Error 1.0 from
              // init() and a score of 1.0, the point is added.
              if (a<=Error)
              {
                 Error=a;
                 Values=copyvector(ValuesTemp);
                 System.out.println(new StringBuffer(homedir.getName()).append(":--> Habe besseres Pattern gefunden").toString());
                 System.out.println(new StringBuffer(homedir.getName()).append(":TEMP MSE=").append(Error).append("  Current Cycles=").append(i).append("  number of points=").append(ValuesTemp.size()).toString());
                 }
          }
          i++;
          // pause stays true unless the "Suspended" message was printed, and so decides whether
          // "Resumed" is printed.
          pause=true;
          // while: damit suspend und stop abgefangen werden kann
          while (is_suspended) {
              if (pause) {System.out.println(homedir.getName()+":Suspended"); pause=false;}
              if (!is_stopped)
              { try {sleep(100);} catch (InterruptedException e) { }}
              else
              { pause=true; break;}
          }
          if (!pause) System.out.println(homedir.getName()+":Resumed");
          // Stop is only seen here, after a complete step.
          if (is_stopped) {
              System.out.println(homedir.getName()+":Agent stopped by force");
              break;
          }
       }

      
      //*************End of Main Loop*************************************************

        i--;
        // i was incremented once past the last finished step, so after the decrement it equals the
        // number of steps run.
        System.out.println(new StringBuffer(homedir.getName()).append(":Ende Nach ").append(i).append(" Zyklen !").toString());
        savepat(Values,new StringBuffer(homedir.getAbsolutePath()).append(File.separator).append(current_patterns.getName()).toString());

        savebat(new StringBuffer(homedir.getPath()).append(File.separator).append(current_batch.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(netname.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(trained_netname.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(current_patterns.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(validation_pat.getName()).toString(),new StringBuffer(homedir.getPath()).append(File.separator).append(current_res.getName()).toString(),SNNS_cycles);

        // Retrains on the final Values, so Error is replaced by this fresh run's MSE, which may
        // differ because the weights are randomised again.
        Error=SNNS_Trained(new StringBuffer(homedir.getPath()).append(File.separator).append(current_batch.getName()).toString());

        // Saves the full walk one last time, including the final step.
        savepat(Way,new StringBuffer(homedir.getAbsolutePath()).append(File.separator).append(complete_way.getName()).toString());
        System.out.println(new StringBuffer(homedir.getName()).append(":TEMP MSE=").append(Error).append("  Current Cycles=").append(i).append("  number of points=").append(ValuesTemp.size()).toString());
  }


}
