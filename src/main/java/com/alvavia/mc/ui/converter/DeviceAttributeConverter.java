package com.alvavia.mc.ui.converter;

import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.DeviceAttribute2;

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

	Map<String, DeviceAttribute2> map = new HashMap<String, DeviceAttribute2>();
	
	public static DeviceAttribute2 findAttributeByName(String name) {
		
		Iterator<DeviceAttribute2> iterator = ServiceRegistry.getDeviceAttributesService().getAttributesByCategory(null).iterator();
		while (iterator.hasNext()) {
			DeviceAttribute2 da = iterator.next();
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
		
		if( value instanceof String ) 
			return (String) value;
		
		if (!(value instanceof DeviceAttribute2 ))
			throw new IllegalArgumentException(MessageStrings.get("")+DeviceAttribute2.class.getName());
		
		DeviceAttribute2 attr = (DeviceAttribute2) value;
		map.put(attr.getName(), attr);
		
		return attr.getName();
			
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		
		if(value == null)
			return null;
		
		DeviceAttribute2 attr = map.get(value);
		
		if(attr == null) {
			return findAttributeByName(value);
		} else
			return attr;
		
	}

}
