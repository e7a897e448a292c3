package eu.velvevo.transform.od;

import eu.velvevo.commons.log.LogMgr;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Listener that closes the eventual OO instance in the JVM but in the case of a Webservice
 * deployed in a WebApp, we can't rely on the webApp Context since the Scenari servlet
 * class loader is different from the WebApp classloader and contextDestroyed must be called manually
 * by the webapp context.
 */
public class OoServletContextKillAuto implements ServletContextListener {
	/**
	 * This flag is set once a servlet context starts. Being static and never reset here, it stays
	 * true for as long as this class remains loaded.
	 */
	public static transient boolean isInWebAppContext=false;

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	  try  {
	  	// The current OO class is not the same class as the OpenOffice context loads
	  	// We must try to load the Scenari webapp class loader to be able to call OpenOffice
	  	// manually
	  	ClassLoader classLoader = TfmOpenDocument.getOoClassLoaderIfLoaded();
	  	if (classLoader != null) {
	  		// The hook is loaded by name through the other class loader and called through the
	  		// ServletContextListener interface. A direct reference would bind to this loader's
	  		// copy of the class.
	  		Class<?> shutdownClass = classLoader.loadClass("eu.velvevo.transform.od.impl.OoShutdownHook");
	  		ServletContextListener subListener = (ServletContextListener)shutdownClass.getDeclaredConstructor().newInstance();
	  		subListener.contextDestroyed(event);
	  	} // else no interest to try to load a different classLoader just to do a cleaning
	  }
	  catch (Exception e) {
	  	LogMgr.publishException(e);
	  }
	}

	@Override
	public void  contextInitialized(ServletContextEvent event) {
		isInWebAppContext=true;
	}
}
