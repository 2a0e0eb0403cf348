/*
 * Provides the plain ObjectMapper bean that CleanupScheduler uses for its contract file.
 */
package org.alfresco.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;

public class CleanupSchedulerConfig {
	
	@Bean
	public ObjectMapper objectMapper() {
		return new ObjectMapper();
	}
	
}
