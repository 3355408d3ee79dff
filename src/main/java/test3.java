/*
 * Launches agents that share one deadline, host and port, then blocks until every started agent
 * has finished, checking every five seconds.
 */
import java.util.GregorianCalendar;

class test3{

	public static void main(String args[]){

		String Host="localhost";
		int Port=1605;
	
		int threadcount=0;
		int minutes=900;
	
		GregorianCalendar maxtime = new GregorianCalendar();		// The Time when the threads should be finished
		// The deadline is now plus minutes, so 900 puts it fifteen hours ahead.
		maxtime.add(maxtime.MINUTE, minutes);

		Agent agent[]={null,null,null,null,null,null};
		// Only slots 4 and 5 get agents, named agent4 and agent5, and the lower slots stay null.
		for(int k=4;k<agent.length;k++){
			agent[k]=new Agent(1,5000,16,0.17,new StringBuffer("agent").append(k).toString(),"xor.net","trained_xor.net","current_patterns.pat","current.bat","sum.pat","current_res.res","complete_way.pat",Host,Port);
			agent[k].setendtime(maxtime);
			System.out.println(new StringBuffer("minutes to go=").append(minutes).toString());
			agent[k].start();
		}
		
		boolean Active=true;	
		while(Active){
			try{
				Active=false;
				// Starting at 4 skips the null slots, and any one live agent keeps the loop going.
				for(int i=4;i<agent.length;i++){
					if(agent[i].isAlive())
						Active=true;
				}
				System.gc();
				agent[4].sleep(5000);
			}catch(InterruptedException e){}
		}

	}

}
