package com.alvavia.mc.ui;

import com.alvavia.service.ServiceRegistry;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("springBeanLookup")
@Scope(ScopeType.APPLICATION)
public class SpringBeanLookup {

    public Object getBean(String beanName) {
    	// No bean lookup while the service registry is still initializing
    	if (ServiceRegistry.initializing)
    		return null;
        return ServiceRegistry.getContext().getBean(beanName);
    }
}
