package com.zalnoren.util.impl.parser;

import com.zalnoren.util.parser.ParserService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

public class ParserActivator implements BundleActivator, FrameworkListener {

	private BundleContext bc;

    /**
     * Called by framework on bundle startup. Registers the parser service once the
     * framework has started, so that the shell and its commands started with it are there.
     * 
     * @param context the bundle context
     */
	public void start(BundleContext context) throws Exception {
		bc = context;
		context.addFrameworkListener(this);
		if (context.getBundle(0).getState() == Bundle.ACTIVE) {
			frameworkEvent(new FrameworkEvent(FrameworkEvent.STARTED, context.getBundle(0), null));
		}
	}

    /**
     * FrameworkListener implementation.
     */
	public synchronized void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED && bc != null) {
			bc.registerService(ParserService.class.getName(), new ShellParser(bc), null);
			bc = null;
		}
	}

    /**
     * Called by framework on bundle shutdown. The framework unregisters the service.
     * 
     * @param context the bundle context
     */
	public void stop(BundleContext context) throws Exception {
		context.removeFrameworkListener(this);
	}
}
