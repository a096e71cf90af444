/*
 * Static startup and shutdown steps: startup loads language, configuration, then license; shutdown
 * closes the license, then client services.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownApp {
	
	private ShutdownApp() {
		super();
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(ShutdownApp.class);
	
	public static void doAfterStartup() {
    	Config.loadLanguage();
    	Config.loadConfigData();
    	InfoService.loadLicense();
	}

	public static void initiateShutdown() {
    	LOG.info("close");
    	
    	try {
			InfoService.closeLicense();
		} catch (Exception e) {
			LOG.trace("Failed to shutDown:InfoService.closeLicense", e);	
		}

    	// A separate try block means a failed license close does not skip closing client services;
    	// both failures are logged only at trace level.
    	try {
			ClientServices.close();
		} catch (Exception e) {
			LOG.trace("Failed to shutDown:ClientServices.close", e);	
		}
	}

	
}
