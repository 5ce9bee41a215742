/*
 * Keeps a data table's layout as a JSON object holding a column-order array and a map of visible
 * headers, and converts it to and from the string stored in user preferences. Instances come
 * either from getTableStateOrDefault, which falls back to UserPreferences.DEFAULT_STATE when no
 * string is saved, or from a column list. Static helpers handle sort order separately, turning
 * RichFaces SortField arrays into a JSON array of bean properties and back. JSON errors are
 * rethrown as unchecked exceptions.
 */
package com.alvavia.mc.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONMap;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;

import com.alvavia.service.settings.UserPreferences;

import unnamed.MessageStrings;

public class TableState {
    
    JSONObject jsonState;
    
    private static final String COLUMNS_ORDER = ""; //$NON-NLS-1$
    
    /**
     * Each visible header is stored as a key whose value is one fixed message string, and
     * getVisibleColumns later keeps only keys whose value equals that string.
     */
    public void setVisibleColumns(String[] visibleHeaders){
        Map hashTable = new HashMap();
        for(String column : visibleHeaders){
            hashTable.put(column, MessageStrings.get(""));//$NON-NLS-1$
        }    
        final JSONObject hashObj = new JSONObject(hashTable);
        try {
            jsonState.put(MessageStrings.get(""),hashObj);
        } catch(JSONException e){
            throw new IllegalStateException(MessageStrings.get(""), e);//$NON-NLS-1$
        }
    }
    
    public String[] getVisibleColumns(){
        try {
            final JSONObject hashObj = jsonState.getJSONObject(MessageStrings.get(""));//$NON-NLS-1$
            final String[] visibleCols = new String[hashObj.length()];
            if(hashObj!=null){
                @SuppressWarnings("unchecked")
                Iterator<Object> iterator = hashObj.keys();
                int i = 0;
                while(iterator.hasNext()){
                    String header = iterator.next().toString();
                    if(MessageStrings.get("").equals(hashObj.opt(header)))//$NON-NLS-1$
                        visibleCols[i++] = header;
                }
            }
            return visibleCols;
        }catch(JSONException e){
            throw new IllegalStateException(MessageStrings.get(""), e);//$NON-NLS-1$
        }
    }
    
    public static TableState getTableStateOrDefault(String userPreferences){
        return (userPreferences==null? new TableState(UserPreferences.DEFAULT_STATE):new TableState(userPreferences));
    }
    
    public static String toSortOrderString(SortField[] sortOrder) {
        final JSONArray sortJsonArr = new JSONArray();
        for(SortField sortField : sortOrder){
            try {
                // BeanUtils.describe turns each SortField into a map of its readable properties,
                // which becomes one JSON object in the array. Any failure is rethrown as a
                // RuntimeException.
                sortJsonArr.put(BeanUtils.describe(sortField));
            } catch (Exception e) {
                throw new RuntimeException(MessageStrings.get(""));//$NON-NLS-1$
            }
        }
        return sortJsonArr.toString();
    }
    
    @Override
    public String toString() {
       return jsonState.toString();
    }
    
    public String[] getColumnsOrder(){
        String[] result = null;
        try {
            // If no array is stored under this key, getJSONArray throws, and the caller sees an
            // IllegalStateException.
            final JSONArray colsOrder = jsonState.getJSONArray(COLUMNS_ORDER);
            if(colsOrder == null)
                return null;
            result = new String[colsOrder.length()];
            for(int i =0; i < result.length; i++){
                result[i] = colsOrder.getString(i);
            }
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(MessageStrings.get(""),e);//$NON-NLS-1$
        }
        
    }
    
    /**
     * Parses a saved state string; invalid JSON becomes an IllegalStateException, so callers need
     * no JSONException handling.
     */
    public TableState(String stateAsString){
        try{
            jsonState = new JSONObject(stateAsString);
        }catch(JSONException e){
            throw new IllegalStateException(MessageStrings.get(""), e);//$NON-NLS-1$
        }
    }
    
    public static SortField[] fromSortOrderString(String sortState) throws JSONException {
        final JSONArray sortJsonArr = new JSONArray(sortState);
        SortField[] sortField = new SortField[sortJsonArr.length()];
        for(int i=0; i< sortJsonArr.length();i++){
            try {
                // Each element starts as a SortField with placeholder values, and
                // BeanUtils.populate then copies the stored properties onto it, so keys missing
                // from the JSON keep those starting values.
                sortField[i] = new SortField("",false);//$NON-NLS-1$
                BeanUtils.populate(sortField[i], new JSONMap(sortJsonArr.getJSONObject(i)));
            } catch (Exception e) {
                throw new RuntimeException(MessageStrings.get(""));//$NON-NLS-1$
            }
        }
        return sortField;
    }
    
    public void setColumnsOrder(String[] colsOrder){
        final JSONArray arr = new JSONArray(Arrays.asList(colsOrder));
        try {
            jsonState.put(COLUMNS_ORDER, arr);
        } catch (JSONException e) {
            throw new IllegalStateException(MessageStrings.get(""),e);//$NON-NLS-1$
        }
    }
    
    /**
     * Builds a fresh state that holds only the column order. Visible columns stay unset until
     * setVisibleColumns is called, so getVisibleColumns throws before that.
     */
    public TableState(String[] columnOrder){
        jsonState = new JSONObject();
        setColumnsOrder(columnOrder);
    }

}
