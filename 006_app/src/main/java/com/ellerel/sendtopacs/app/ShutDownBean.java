/*
 * Spring component that runs the static shutdown routine when the application context destroys it.
 */
package com.ellerel.sendtopacs.app;

import jakarta.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class ShutDownBean {

	@PreDestroy
	public void destroy() {
		ShutdownApp.initiateShutdown();
	}

}
