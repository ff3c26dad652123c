/*
 * Runs game ticks at a fixed 125 ms step, catching up on any missed ticks. It waits until painting
 * is idle and holds paintLocked while ticking.
 */
import java.util.TimerTask;

class ThiefTask extends TimerTask
{
	private ThiefMIDlet midlet;
	public int lastTick;
	
    public ThiefTask(ThiefMIDlet midlet) // constructeur de base
    {
		this.midlet = midlet;
    }
    
    public synchronized void run()
    {
    	// Only differences of this truncated time are used, so wrapping stays harmless.
    	int sysTime = (int)System.currentTimeMillis();
    	while(ThiefMIDlet.paintLocked || ThiefMIDlet.painting)
    	{
    	    try
    	    {
    		Thread.sleep(5);
    	    }
    	    catch(Exception _ex) { }
    	}

    	ThiefMIDlet.paintLocked = true;

    	// rattrape les ticks de 125 ms en retard
    	while(lastTick == 0 || sysTime - lastTick >= 125)
    	{
    		try
    	    {
    			midlet.tick();
    	    }
    		catch(Exception e) { }
    		// A lastTick of 0 marks the first run.
    		if(lastTick == 0)
    		    lastTick = (int)System.currentTimeMillis();
    		else
    			lastTick += 125;
    	}

    	ThiefMIDlet.paintLocked = false;
    	ThiefMIDlet.game.updateKeys();
    }
}
