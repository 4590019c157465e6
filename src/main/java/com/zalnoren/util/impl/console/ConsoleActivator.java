package com.zalnoren.util.impl.console;

import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class ConsoleActivator implements BundleActivator, ServiceListener, Runnable{
	
	private ServiceReference sRef;
	
	ParserService parserService;
	
	static BundleContext bc;
	
	private Console console;
	
	static final int INACTIVE = 0;
	
	static final int ACTIVE = 1;
	
	static final int RESTART = 2;
	
	static final int STOPPED = 3;
	
	int state = INACTIVE;
	
	/**
	 * Time of the last EOFException 
	 */
	private static long eofTime;

    /**
     * Called by framework on bundle startup.
     * 
     * @param context the bundle context
     */
	public void start(BundleContext context) throws Exception {		
		bc = context;
		context.addServiceListener(this, "(objectClass="
				+ ParserService.class.getName() + ')');
		getService();
	}
	
	private final void getService(){		
		ServiceReference nRef = bc
				.getServiceReference(ParserService.class.getName());
		ParserService pService = null;
		if (nRef != null) {		
			// The result of getInstance() is used, not the registered object itself.
			pService = ((ParserService) bc.getService(nRef)).getInstance();
		}
		if (pService != null) {				
			synchronized (this) {
				if (state != STOPPED) {									
					if (sRef != null) {	
						// The same reference is already bound, so the instance just taken is given back.
						if (nRef == sRef) {
							bc.ungetService(nRef);
							pService.release();
							return;
						}
						// The previous reference and instance are released before switching to the new one.
						bc.ungetService(sRef);
						parserService.release();
					}					
					parserService = pService;
					sRef = nRef;
					initParser();
					// Only INACTIVE starts a thread. A reader left in RESTART that has not yet
					// exited sees ACTIVE again and keeps looping.
					if (state == INACTIVE) {
                        Thread t = ThreadUtils.createThread(null,
                                                            this,
                                                            "Console Reader Thread");
                        t.setDaemon(true);
                        t.start();                        
					}
                    state = ACTIVE;
				} else {
					bc.ungetService(nRef);
					pService.release();
				}
			}
		}
	}

    /**
     * Called by framework on bundle shutdown.
     * 
     * @param context the bundle context
     */
	public final void stop(BundleContext context) throws Exception {
		closeReader(STOPPED);
		context.removeServiceListener(this);
	}

    /**
     * ServiceListener implementation.
     */
	public final void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {	
		case ServiceEvent.REGISTERED:
			getService();
			break;
		case ServiceEvent.UNREGISTERING:
			// Only losing the bound parser closes the reader, which then binds a remaining parser;
			// other unregistrations are ignored.
			if (event.getServiceReference().equals(sRef)) {
				closeReader(RESTART);
				getService();
			}
			break;
		default:
			break;
        }
    }

    /**
     * Console reader and command parser.
     */
	public final void run() {
        while(true) {
        	    // The reader holds the input monitor for Console.readLine, whose readFix polling
        	    // waits on it.
        	    synchronized(console.in){
        	        String command = null;        	            
    				while(state == ACTIVE){					
    					try {						
    						command = console.readLine();						
    					}
    					catch(Throwable e){
    						long newEofTime = Time.getTick();
    						if(eofTime > 0 && newEofTime - eofTime < 1000){
    							// two read failures within a second end the reader
    							return;
    						}
    						eofTime = newEofTime;
    						continue;
    					}
    					if (command != null && state == ACTIVE) {
    						ParserService parser = parserService;    							
    						if (parser == null) {
    							// The parser was released meanwhile, so leave the read loop and
    							// check the state.
    							break;
    						}
    						parser.parseCommand(command);    														
    					}	
    				}
            synchronized (this) {
                switch (state) {
                // RESTART goes back to INACTIVE so that the next parser registration starts a
                // fresh reader thread.
                case RESTART:
                    state = INACTIVE;
                    // fall through
                case STOPPED:                    
                    return;
                }                
            }
        	}//synchronized
		}//while
	}
	
	public final void initParser(){			
		if (console == null) {			
			// initialize console
			try {			    
				// Loaded by name so the bundle runs without the completing console. Any failure
				// falls back to the plain Console.
				console = (Console) Class.forName(
						"com.zalnoren.util.impl.console.CompletingConsole").newInstance();
			} catch (Throwable t) {
				// ok, no ui
			}
			if (console == null) {
				console = new Console();
			}
			console.init(this);				
		}		
			// Each newly bound parser gets the console output stream, including on rebind.
			parserService.setOutputStream(console.out);		
	}
	
	public final void closeReader(int nextState) {
		synchronized (this) {
			// STOPPED is final, and later calls do nothing.
			if (state == STOPPED) {
				return;
			}
			// The state changes only when a parser was bound. The console is closed either way, so
			// initParser builds a new one.
			if (parserService != null) {
				bc.ungetService(sRef);
				parserService.release();
				parserService = null;
				sRef = null;
				state = nextState;
			}
			if (console != null) {
				console.close();
			}			
			console = null;
		}
	}

}
