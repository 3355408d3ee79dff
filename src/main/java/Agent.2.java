import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * Class: Agent
 * Extends: Thread
 *
 */
public class Agent extends Thread{

  private String Net_Name = "training.net";                    // Name vom Netz-File, das Trainiert wird
  private int Cycles = 0;                                      // Anzahl Cycles
  private int max_Cycles = -1;                                 // Anzahl an Position, bis zu denen optimiert ( Also Trainierte Patterns in SNNS-Demo file wird )
  private Vector Values = new Vector();                        // Jeweiliger Wert an den Punkten
  private double Error = Double.POSITIVE_INFINITY;             // Jetziger MSE-Error
  private Vector Way = new Vector();                           // Die Momentane schon abgefahrene Punkte 
  private double distance = 1.0;                               // Abstand im Zufaelligen Punktsprung
  private String HomeDir = "/opt/eigene/agent/SocketProgram";  // Arbeitsverzeichniss unter z.B. C:\AktuellerPfad\...   oder    /aktuellerPfad/...
  private Point CurrentPos = new Point(0.5,0.5,0.0);           // Jetzige Position als x-y Paar
  private String Map = "localhost";                            // Host-Name, von dem die KartenDaten geladen werden sollen
  private int Map_Port = 1605;                                 // und der Port
  private int queuelength = 10;                                // Anzahl an speicherbaren Punkte, nach der gerechnet wird
  private int SNNS_cycles = 100;                               // Anzahl der Cycles, die SNNS lernen soll

                                                      // Methoden definitionen
                                                      // Auswertung
  
  public double GetError(){ return Error; }           // MSE-Value
  public double GetPosX(){ return CurrentPos.x(); }   // x_Value
  public double GetPosY(){ return CurrentPos.y(); }   // y_Value
  public double GetValue(){ return CurrentPos.z(); }  // Value of Pos (zPos)
  
  public Vector GetWay(){ return Way; }               // Gibt Weg als Vektor an
  
  private double Get_Map_Value(double xPos,double yPos){    
  	System.out.println(Math.sin(xPos)*Math.sin(yPos));  // Nur TESTing !
  	// Result lies in [-1, 1]. For example, x = y = pi/2 gives 1.
  	return Math.sin(xPos)*Math.sin(yPos);
  }
  
  private Point NewPoint(Point oldpoint,double move){ // Neuen Punkt generieren ( vom alten aus )
    Random rnd = new Random();
    Point res = new Point(); 		    
	  double x,y,z;
	  // The offset is uniform in [-move, move). For example, nextDouble 0.75 with move 1.0 gives
	  // +0.5.
	  x = 2.0*(rnd.nextDouble()-0.5)*move+oldpoint.x();	
    y = 2.0*(rnd.nextDouble()-0.5)*move+oldpoint.y();	
    z = oldpoint.z();							                    // z wird erst spaeter gesetzt...
	res.x(x); res.y(y); res.z(z); 
	return res;
  }
  
  private double SNNS_Trained(String batchFile){      // Startet SNNS und Trainiert, das Neuronale Netz erlernt also.
  	String exec = new StringBuffer("batchman -f ").append(batchFile).toString();
  	Runtime r=java.lang.Runtime.getRuntime(); 
  	double res = 1.0;
  	
  	try{
  		Process proc=r.exec(exec);                    // In den Prozess herein
  		
  		System.out.println("SNNS---> Start");
	  	String aus="";
	  	BufferedReader br    = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	  	
	  	while((aus=br.readLine())!=null){             // Ueber SNNS auslesen
	  		// A 0 result only means the line starts like a number. Lines such as "-----" still
	  		// reach parseDouble and are skipped by the catch.
	  		if(firstCharacter(aus)==0){                 // Ist es eine MSE-Zeile ?
	  			System.out.println(aus);
	  			// Every parsable line overwrites res, so the last numeric line of the output wins.
	  			// If none parses or the start fails, 1.0 is returned.
	  			try{ res = Double.parseDouble(aus); }
	  			catch( NumberFormatException e ){}       // keine Zahl: keine MSE-Zeile
	  		    }
	  		}
		    
	  	// This runs only after readLine returned null, i.e. batchman has closed its output.
	  	proc.destroy();                               // Dann Processe wieder loeschen
	  	System.out.println("SNNS---> Stop");		
  	} catch( IOException e ){ 
    		System.out.println("Fehler beim Starten des SNNS Prozesses !! :o("); 
  		}
  	
  	return res;
  }
  
  /**
   * The copy is shallow. Both vectors share the same Point objects.
   */
  private Vector copyvector(Vector v){                    // Kopiert Vector vollstaendig... 
  	Vector tmp = new Vector();                        // ( warscheinlich gibts boah schoenere Loeung, aber so gehts auch...)
  	for(int i=0;i<v.size();i++) tmp.addElement(v.elementAt(i));  	
  	return tmp;
  }
  
  /**
   * Codes are characters: 45 '-', 35 '#', 32 space, 46 '.', 69 'E'. 48 to 57 are the digits '0' to
   * '9' and fall through to the break after 57. A string starting with a NUL char, any other char,
   * or an empty string gives -1.
   */
  private int firstCharacter(String s){               // Testet erstes Zeichen eines Strings: Zahl (0), # (1), Leerzeichen (2), sonst -1
  	int count = -1;
  	if(s.length()>0)
	  	switch(s.charAt(0)){
    			case  0 : count = -1; break;
	  		  case 45 : count =  0; break;   // Bindestrich
	  			case 35 : count =  1; break;
	  			case 32 : count =  2; break;
    			case 48 : count =  0; 
    			case 49 : count =  0;
    			case 50 : count =  0;
    			case 51 : count =  0;
    			case 52 : count =  0;
    			case 53 : count =  0;
    			case 54 : count =  0;
    			case 55 : count =  0;
    			case 56 : count =  0;
    			case 57 : count =  0; break;   // 9
    		  case 46 : count =  0; break;   // Punkt
	  			case 69 : count =  0; break;   // E
	    	}
  	
  	return count;
  }
  
  private void insertPoint(Point data,Vector vector){ // inserts a value ind the vector vector
  	// A copy is stored, so later changes to data leave the vector entry as it was.
  	Point copy = new Point();
  	copy.x(data.x()); copy.y(data.y()); copy.z(data.z());
  	vector.addElement(copy);
  }
  
  private boolean outside(Point test){ // testet, ob Punkt ausserhalb Bereiches
  	
  	// Bounds are exclusive, so x and y must lie strictly inside (-6.28, 6.28).
  	if(
  	   (test.x() >= 6.28) |
  	   (test.x() <= -6.28)| // Bereich von -6.28 bis 6.28
  	   (test.y() >= 6.28) |
  	   (test.y() <= -6.28)
  	  ) return true;
  	else return false;
  }
  
  public void run(){                                                    // THREAD-Start !!! ( Noch nicht implementiert )
  }
  
  private void savebat(String bat,String net,String out,String tra,String test,String res,int max_x){
  	                                                                  // Speichert BatchFile mit jeweiligen Namen... 
  	String data="";	
  	data = new StringBuffer(data).append("").append("loadNet (\"").append(net).append("\")\n").toString();
  	data = new StringBuffer(data).append("loadPattern (\"").append(tra).append("\")\n").toString();
  	data = new StringBuffer(data).append("loadPattern (\"").append(test).append("\")\n").toString();
  	
  	// Gewichte zufaellig initialisieren
  	data = new StringBuffer(data).append("setInitFunc(\"Randomize_Weights\",1.0,-1.0)").append("\n").toString();  
  	data = new StringBuffer(data).append("initNet()").append("\n\n").toString();
  	data = new StringBuffer(data).append("setPattern (\"").append(tra).append("\")\n").toString();  	
  	// CYCLES counts trained cycles, so the net is trained max_x cycles in total.
  	data = new StringBuffer(data).append("while CYCLES<").append(max_x).append(" do\n").toString();
  	data = new StringBuffer(data).append("  trainNet()\n").toString();
  	data = new StringBuffer(data).append("endwhile").append("\n\n").toString();
        // The test set is selected only after training, so the MSE printed below is the test
        // error. This printed value is what SNNS_Trained parses.
        data = new StringBuffer(data).append("setPattern (\"").append(test).append("\")\n").toString();
        data = new StringBuffer(data).append("testNet()").append("\n\n").toString();
  	data = new StringBuffer(data).append("print (MSE)").append("\n").toString();  	
  	data = new StringBuffer(data).append("saveResult(\"").append(res).append("\",1,PAT,TRUE,TRUE,\"create\")\n").toString();
  	data = new StringBuffer(data).append("saveNet(\"").append(out).append("\")\n").toString();
  	  	  	
  	try{
  		BufferedWriter out_bat = new BufferedWriter( new FileWriter(bat) );
		out_bat.write(data);
		out_bat.close();
  	} catch( IOException e ){ System.out.println("Fehler beim schreiben der Datei !"); }
  }
  
  private void savepat(Vector in,String dateiname){ // speichert mit SNNS-Header, allerdings ohne Kommentar...
    String tabelle = "";	
    // The header must state the pattern count and 2 inputs / 1 output. These must match the table
    // written below.
    String ausgabe = "SNNS pattern definition file V1.4\ngenerated at Tue Mar 28 10:33:30 2000\n\n\nNo. of patterns     : ";
	  ausgabe = new StringBuffer(ausgabe).append(in.size()).append("\nNo. of input units  : 2\nNo. of output units : 1\n\n\n\n").toString(); 
	  // Each pattern is "x y" on one line followed by z on the next, matching the 2 inputs and 1
	  // output in the header.
	  for(int i=0;i<in.size();i++){	    tabelle = new StringBuffer(tabelle).append(((Point)in.elementAt(i)).x()).append(" ").append(((Point)in.elementAt(i)).y()).append("\n").append(((Point)in.elementAt(i)).z()).append("\n").toString(); }
	  
	  try{
	    BufferedWriter out_tab = new BufferedWriter( new FileWriter(dateiname) );
		  out_tab.write(ausgabe + tabelle);
		  out_tab.close();
	   }catch( IOException e ){ System.out.println("Fehler beim schreiben der Datei !"); }	
    
  }                         
  
  private void training(){
    // count only decreases while positive. A negative max_Cycles (default -1) never reaches 0, so
    // the loop runs on without end.
    int count = max_Cycles;               // Count: Anzahl an Schritten, die noch gemacht werden
    System.out.println(max_Cycles);
    // 1. Netz kopieren
    
    String not = new StringBuffer("cp -f ").append(HomeDir).append("/").append(Net_Name).append(" ").append(HomeDir).append("/trained_").append(Net_Name).toString();
    new RunProgramm().Run(not);
    
    Point neuer;
    Vector neu,halt;
    neuer = new Point();					  // Allokieren
    neu  = new Vector();					  // Values: aktuelle Pattern-Datei
    halt = new Vector();					  // Halt:   jetzt-zeitliche Pattern-Datei + neuer Punkt
    Random rnd = new Random();		    
    double MSE,Min_MSE;					    // Minimaler MSE-Fehler
    Min_MSE = 1.0;
    MSE = 0.0;
    
    while (count != 0){ 
    	                                                 // Naechte PunktPos bestimmen, die sich on_Map befindet...
    	do{      
	    		// The step is redrawn until it lands inside the range, so CurrentPos never leaves
	    		// it.
	    		neuer = new Point(NewPoint(CurrentPos,distance));
    	} while(outside(neuer)); 
    	
    		// CurrentPos is a new object each round, so every entry in Way keeps its own step's
    		// point.
    		CurrentPos = new Point(neuer);	     // speichern	    		
		    CurrentPos.z(Get_Map_Value(CurrentPos.x(),CurrentPos.y())); // Map bestimmen
		    Way.addElement(CurrentPos);                                 // und speichern
    	
    		// Once the pattern set is full, the set no longer grows. Instead, each slot in turn is
    		// tried with the new point.
    		if( neu.size() >= queuelength ){			     // Ist schon genug an Werte gesammelt ?
			
    			MSE = Error;					
    			for(int i=0; i<neu.size();i++){
    				neu = copyvector(Values);		     //Values komplett kopieren und den neuen Wert
    				neu.setElementAt(CurrentPos,i);	   //ueberschreibt nun den Wert bei (i)
    				
    				savepat(neu,HomeDir+"/current_patterns.pat");
    				savebat(HomeDir+"/current.bat",
    						HomeDir+"/xor 2-4-1.net",
    						HomeDir+"/trained_2-4-1.net",
    						HomeDir+"/current_patterns.pat",
    						HomeDir+"/sum.pat",
    						HomeDir+"/current_res.res",
    						SNNS_cycles);
    				double n = SNNS_Trained(HomeDir+"/current.bat");
					
    				// Ties are accepted, so a later slot with an equal error replaces an earlier
    				// one.
    				if(n <= MSE){
    					MSE  = n;
    					halt = copyvector(neu);
    					System.out.println("Habe besseres Pattern gefunden :o)");
    					System.out.println(new StringBuffer("MSE=").append(MSE).toString());
    					System.out.println(new StringBuffer("momentane cycles").append(max_Cycles-count).toString());
    				}
    			}
    			// MSE only drops below Error when halt was assigned in this round. Values
    			// therefore only changes on a strict improvement.
    			if ( MSE < Error ) { Values = copyvector(halt); Error = MSE; }		// Suche nach allerbesterem Pattern ausserhalb        			
    			
    			System.out.println(new StringBuffer("TEMP MSE:").append(MSE).append(" Current Cycles:").append((max_Cycles-count)).toString());
			
    		} else {							             // ansonsten noch nicht genug Vergleiche..
		
				    // The set grows only if training with the added point gives an error no worse
				    // than Error.
				    neu = copyvector(Values);
				    neu.addElement(CurrentPos);						     // neuen Punkt anhaengen
				    
				    savepat(neu,HomeDir+"/current_patterns.pat");
  				  savebat(HomeDir+"/current.bat",
    						  HomeDir+"/xor 2-4-1.net",
    						  HomeDir+"/trained_2-4-1.net",
    						  HomeDir+"/current_patterns.pat",
    						  HomeDir+"/sum.pat",
    						  HomeDir+"/current_res.res",
    						  SNNS_cycles);
    				double n = SNNS_Trained(HomeDir+"/current.bat");
    				
    				if(n <= Error){
    					Error = n;
    					Values = copyvector(neu);
    					System.out.println("Habe besseres Pattern gefunden :o)");
    					System.out.println(new StringBuffer("MSE=").append(Error).toString());
    					System.out.println(new StringBuffer("momentane cycles").append(max_Cycles-count).toString());
				    }
			
    	}// end else
    	
    	if(count > 0) count--;
    	
    	}
    	
    // This retrains once more on the best pattern set found, then writes the whole path taken.
    savepat(Values,HomeDir+"/current_patterns.pat");
    savebat(HomeDir+"/current.bat",HomeDir+"/xor 2-4-1.net",HomeDir+"/trained_2-4-1.net",HomeDir+"/current_patterns.pat",HomeDir+"/sum.pat",HomeDir+"/current_res.res",SNNS_cycles);
    SNNS_Trained(HomeDir+"/current.bat");  	
    savepat(Way,HomeDir+"/complete_way.pat");    			    				 			    		               
}// end trainings-methode

}
