/*
 * Keeps the device details panel's layout as one JSON object holding two attribute-name lists and
 * a layout-state string. The constructor parses a stored JSON string and uses a default object
 * when that string is null or unparsable. The getters read from the object and fall back to static
 * defaults, the setters overwrite keys in place, and toJSONString serializes the object back for
 * storage.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.settings.UserPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

public class DeviceDetailsPanelState
{
    private static final String attributeList1 = "attributeList1";

    private static final String attributeList2 = "attributeList2";

    private static final String LAYOUT_STATE = "layoutState";

    /**
     * The getters return these shared arrays themselves, so callers must not modify them.
     */
    private static String[] AL1_DEFAULT = UserPreferences.DEFAULT_ATTRIBUTE_LIST1;

    private static String[] AL2_DEFAULT = UserPreferences.DEFAULT_ATTRIBUTE_LIST2;

    JSONObject jsonState;

    public String[] getAttributeList1()
    {
        // optJSONArray yields null when the key is absent or does not hold an array, and either
        // case selects the default.
        JSONArray al = jsonState.optJSONArray(attributeList1);
        if (al == null)
        {
            return AL1_DEFAULT;
        }
        else
        {
            return fromJSONArray(al);
        }
    }

    public void setLayoutState(String state) throws JSONException
    {
        jsonState.put(LAYOUT_STATE, state);
    }

    public String[] getAttributeList2()
    {
        JSONArray al = jsonState.optJSONArray(attributeList2);
        if (al == null)
        {
            return AL2_DEFAULT;
        }
        else
        {
            return fromJSONArray(al);
        }
    }

    private static JSONObject defaultState()
    {
        Map<String, Object> defaultState = new HashMap<String, Object>(3);
        defaultState.put(attributeList1, AL1_DEFAULT);
        defaultState.put(attributeList2, AL2_DEFAULT);
        return new JSONObject(defaultState);
    }

    public String[] fromJSONArray(JSONArray jsonArray)
    {
        // Both indexes advance together, so the result is exactly as long as the JSON array, and
        // optString returns each element in string form.
        String[] result = new String[jsonArray.length()];
        for (int resultIdx = 0, jsonIdx = 0; jsonIdx < jsonArray.length(); jsonIdx++, resultIdx++)
        {
            result[resultIdx] = jsonArray.optString(jsonIdx);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return jsonState.toString();
    }

    public void setAttributeList2(String[] attributes) throws JSONException
    {
        // A null array throws before anything is stored.
        JSONArray array = new JSONArray(Arrays.asList(attributes));
        jsonState.put(attributeList2, array);
    }

    public DeviceDetailsPanelState(String jsonString)
    {
        try
        {
            // A malformed string is caught below, so construction does not fail on bad input.
            jsonState = jsonString != null ? new JSONObject(jsonString) : defaultState();
        }
        catch (JSONException e)
        {
            jsonState = defaultState();
        }
    }

    public void setAttributeList1(String[] array) throws JSONException
    {
        JSONArray jArray = new JSONArray(Arrays.asList(array));
        jsonState.put(attributeList1, jArray);
    }

    public String toJSONString()
    {
        return jsonState.toString();
    }

    public String getLayoutState()
    {
        // When no layout was stored, this returns optString's default rather than null.
        return jsonState.optString(LAYOUT_STATE);
    }

}
