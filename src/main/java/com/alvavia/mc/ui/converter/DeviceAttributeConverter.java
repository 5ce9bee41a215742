/*
 * Seam conversation-scoped JSF converter that maps Attribute objects to their names and back. Each
 * attribute rendered by getAsString is cached by name in map, so a later getAsObject in the same
 * conversation returns that same instance. Names not in the cache are resolved with
 * findAttributeByName, a linear scan over the list the attributes service returns for a null
 * category.
 */
package com.alvavia.mc.ui.converter;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Attribute;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.faces.Converter;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

import unnamed.MessageStrings;

@Name("com.alvavia.mc.ui.converter.deviceAttributeConverter")
@Scope(ScopeType.CONVERSATION)

@Converter
@BypassInterceptors
public class DeviceAttributeConverter implements javax.faces.convert.Converter {

	/**
	 * Entries are never removed, and a later attribute with the same name replaces the earlier
	 * one.
	 */
	Map<String, Attribute> map = new HashMap<String, Attribute>();
	
	public static Attribute findAttributeByName(String name) {
		
		Iterator<Attribute> iterator = ServiceRegistry.getDeviceAttributesService().getAttributesByCategory(null).iterator();
		while (iterator.hasNext()) {
			Attribute da = iterator.next();
			// The first attribute whose name matches is returned; if none matches, the method
			// returns null.
			if(da.getName().equals(name))
				return da;
		}
		
		return null;
	}
	
	@Override
	public String getAsString(FacesContext context, UIComponent component,
			Object value) {
		
		if (value == null)
			return null;
		
		// A String value is taken to already be the name and passes through unchanged.
		if( value instanceof String ) 
			return (String) value;
		
		if (!(value instanceof Attribute ))
			throw new IllegalArgumentException(MessageStrings.get("")+Attribute.class.getName());
		
		Attribute attr = (Attribute) value;
		map.put(attr.getName(), attr);
		
		return attr.getName();
			
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		
		if(value == null)
			return null;
		
		Attribute attr = map.get(value);
		
		if(attr == null) {
			return findAttributeByName(value);
		} else
			return attr;
		
	}

}
