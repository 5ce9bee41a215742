package com.alvavia.service.system;

import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent;
import com.alvavia.service.system.ConfigPropertyService.ConfigPropertyChangeEvent.ConfigPropertyName;

import org.springframework.config.java.valuesource.PropertiesValueSource;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * The settings the system runs with: a change of one of its values is published to the
 * application context as a {@link ConfigPropertyChangeEvent}.
 */
public class PropertiesStateStore extends SystemSettings implements ApplicationEventPublisherAware {

	private ApplicationEventPublisher eventPublisher;

	public PropertiesStateStore(PropertiesValueSource properties) {
		super(properties);
	}

	public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	@Override
	protected void propertyChanged(ConfigPropertyName property) {
		ApplicationEventPublisher p = eventPublisher;
		if (p != null)
			p.publishEvent(new ConfigPropertyChangeEvent(this, property));
	}
}
