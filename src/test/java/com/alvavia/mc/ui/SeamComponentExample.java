package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.service.device.Attribute;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.In;
import org.jboss.seam.faces.FacesMessages;

/**
 * Example (not a test): plays Seam's part for the "deviceAttributesPickListAction" component.
 * It creates the component, injects its {@code @In} fields from a map of context variables, opens
 * the pick list of device attributes and saves the user's choice.
 */
public class SeamComponentExample {

	/** Sets each {@code @In} field from the context variable of the field's name, as Seam does. */
	static void inject(Object component, Map<String, Object> variables) throws IllegalAccessException {
		for (Field field : component.getClass().getDeclaredFields()) {
			In in = field.getAnnotation(In.class);
			if (in == null) {
				continue;
			}
			Object value = variables.get(field.getName());
			if (value == null && in.required()) {
				throw new IllegalStateException("@In attribute requires non-null value: " + field.getName());
			}
			field.setAccessible(true);
			field.set(component, value);
		}
	}

	private static List<String> names(List<Attribute> attributes) {
		List<String> names = new ArrayList<String>();
		for (Attribute a : attributes) {
			names.add(a.getName());
		}
		return names;
	}

	/** an attribute as read from the database, with its id */
	private static Attribute attribute(final long key, String name) {
		return new DeviceAttribute(name) {
			{
				setId(key);
			}
		};
	}

	public static void main(String[] args) throws Exception {
		User user = new User();
		user.setLoginId("admin");
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("currentuser", user);
		variables.put("facesMessages", FacesMessages.instance());

		// created as Seam creates it (logger set), then injected
		DeviceAttributesPickListAction action =
				(DeviceAttributesPickListAction) Component.getInstance(DeviceAttributesPickListAction.class);
		inject(action, variables);

		final List<Attribute> all = Arrays.asList(attribute(1, "ipaddr"), attribute(2, "product"),
				attribute(3, "essid"), attribute(4, "uptime"));
		action.init(new DeviceAttributesPickListAction.AttributesPickListConfig() {
			public List<Attribute> getAllAttributes() {
				return all;
			}

			public String[] getSelectedAttributeNames() {
				return new String[] { "essid", "ipaddr" };
			}

			public String[] getDefaultAttributeNames() {
				return new String[] { "ipaddr" };
			}

			public void saveSelection(String[] names) {
				System.out.println("saved for " + user.getLoginId() + ": " + Arrays.toString(names));
			}
		}, "deviceDetails");
		System.out.println("selected:  " + names(action.getSelectedAttributes()));
		System.out.println("available: " + names(action.getAvailableAttributes()));

		// the user moves "uptime" to the selected list, then saves
		List<Attribute> selected = new ArrayList<Attribute>(action.getSelectedAttributes());
		selected.add(all.get(3));
		action.setSelectedAttributes(selected);
		action.save();
		System.out.println("still open: " + action.isEnabled());
	}
}
