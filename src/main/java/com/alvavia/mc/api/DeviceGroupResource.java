/*
 * JAX-RS endpoint that authenticates a caller from request headers and returns the devices of a
 * named device group. The output is JSON, optionally wrapped in a JSONP callback, or tab-separated
 * text. get picks an output object by content negotiation, then logs the caller in through Seam's
 * Identity and AuthenticatorAction. It builds the columns and sort order from the user's saved
 * table state and fills the output's filter, resultAttributeList and sortBy fields before
 * returning it. The search runs later, when the container calls write, and a failure inside get
 * becomes an error response in the chosen format.
 */
package com.alvavia.mc.api;

import com.alvavia.report.export.ColumnType;
import com.alvavia.report.export.ReportData.ExportMetaData;
import com.alvavia.report.export.TabSeparatedWriter;
import com.alvavia.mc.User;
import com.alvavia.mc.ui.AuthenticatorAction;
import com.alvavia.mc.ui.DevicesAction;
import com.alvavia.mc.ui.TableState;
import com.alvavia.mc.ui.UserSettings;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.device.DeviceField;
import com.alvavia.service.device.DeviceReportService.DeviceSearchResult;
import com.alvavia.service.settings.UserPreferences.UserPreferencesKey;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.faces.convert.Converter;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.Variant;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.security.Identity;
import org.jboss.seam.security.SimplePrincipal;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.MessageStrings;

@Path("/devicegroup/{deviceGroupName}")
public class DeviceGroupResource {

	/**
	 * Common base for both formats. get must set resultAttributeList, filter and sortBy before the
	 * container calls write.
	 */
	private abstract static class DeviceSearchStreamingOutput implements
			StreamingOutput {
		SortField[] sortBy;
		DeviceGroupService.DeviceFilter filter;
		List<Attribute> resultAttributeList;

		final void process(DeviceSearchResult result) {
			// The search runs only when a filter is set. With a null filter no rows are added, so
			// the output carries just headers or column metadata.
			if (filter != null){
				// Searches on the filter's single attribute with its value and operator name. It
				// returns the resultAttributeList columns in sortBy order and delivers the rows
				// into result.
				ServiceRegistry.getDeviceAttributesService().search(resultAttributeList,
				Collections.singletonList(filter.attribute),
				filter.filterValue, filter.operator.name(),
				sortBy, result);
			}
		}

		abstract Response errorResponse(String message) throws Exception;

	}
	private static class JSONOutput extends	DeviceSearchStreamingOutput {
		String callback;

		@Override
		Response errorResponse(String message) throws Exception {
			// JSON errors go out with HTTP 200. toJsonString writes the 406 code into the body and
			// wraps it in the callback like normal output.
			JSONObject resp = new JSONObject();
			resp.put(MessageStrings.get(""), message);
			return Response
					.ok(toJsonString(resp, Response.Status.NOT_ACCEPTABLE.getStatusCode()))
					.build();
		}

		@Override
		public void write(OutputStream out) throws IOException,	WebApplicationException {
			// Creates one FacesUtils.NullConverter per result column, in resultAttributeList
			// order.
			Converter[] converters = new Converter[resultAttributeList
					.size()];
			for (int i = 0; i < resultAttributeList.size(); i++) {
				converters[i] = new FacesUtils.NullConverter();
			}

			DevicesAction.JSONDeviceListResult result = new DevicesAction.JSONDeviceListResult(
					resultAttributeList, converters);
			// The whole search finishes before anything is written. Rows collect in
			// result.jsonArray, and the JSON goes out in a single write.
			super.process(result);

			JSONObject resp = new JSONObject();
			try {
				JSONArray attrArray = new JSONArray();

				// Column metadata gives each attribute's name and description, in the same list
				// order that the result was built from.
				for (Attribute attr : resultAttributeList) {
					JSONObject attrObj = new JSONObject();
					attrObj.put(MessageStrings.get(""), attr.getName());
					attrObj.put(MessageStrings.get(""), attr.getDescription());
					attrArray.put(attrObj); 
				}
				resp.put(MessageStrings.get(""), result.jsonArray);
				resp.put(MessageStrings.get(""), attrArray);
			} catch (JSONException e) {
				logger.error(MessageStrings.get(""), e);
			}

			String jsonStr = toJsonString(resp, Response.Status.OK.getStatusCode());
			out.write(jsonStr.getBytes(""));
		}
		/**
		 * Adds the status code to the body, then wraps the body in the callback if one was given.
		 * get sets callback only after it matches JSONP_CALLBACK_PATTERN.
		 */
		private String toJsonString(JSONObject resp, int statusCode) throws IOException{
			try {
				resp.put(MessageStrings.get(""), statusCode);
			} catch (JSONException e) {
				logger.error(MessageStrings.get(""), e);
				throw new IOException(MessageStrings.get(""), e);
			}
			String jsonStr =  resp.toString();
			if (callback != null) {
				jsonStr = callback +MessageStrings.get("")+ jsonStr
						+MessageStrings.get("");
			}
			return jsonStr;
		}	
	}
	/**
	 * Writes the header first, then streams each row as it arrives instead of collecting them.
	 */
	private static class TSVOutput extends DeviceSearchStreamingOutput {

		@Override
		Response errorResponse(String message) throws Exception {
			String resp = MessageStrings.get("")
					+ message
					+ MessageStrings.get("");

			// TSV errors use the real 406 status, with the message as the entity.
			return Response.status(Response.Status.NOT_ACCEPTABLE).entity(resp)
					.type(MessageStrings.get("")).build();
		}

		@Override
		public void write(final OutputStream out) throws IOException,
				WebApplicationException {	
			final List<ExportMetaData> metaData = new ArrayList<ExportMetaData>();
			for (Attribute attr : resultAttributeList) {
				// DATE attributes get ColumnType.DATE, and every other data type is exported as
				// STRING.
				ColumnType colType = ColumnType.STRING;
				if (attr.getDataType().equals(Attribute.DeviceAttributeDataType.DATE)) {
					colType = ColumnType.DATE;
				}
				metaData.add(new ExportMetaData(attr.getDescription(), colType));
			}
			
			final TabSeparatedWriter writer  = new TabSeparatedWriter();
			writer.writeHeader(metaData, out);

			// Each row goes straight to the response stream. An IOException inside addRow is
			// rethrown unchecked, since addRow cannot declare it, and that aborts the search after
			// the header and earlier rows are already sent.
			super.process(new DeviceSearchResult() {
				@Override
				public void addRow(Object[] val) {
					try {
						writer.writeRow(val, metaData, out);
					} catch (IOException e) {
						throw new RuntimeException(MessageStrings.get(""), e);
					}
				}
			});
		}

	}

	@GET
	public Response get(@Context Request request,
			@PathParam("deviceGroupName") String deviceGroupName,
			@HeaderParam("auth.user") String authUser,
			@HeaderParam("auth.password") String authPassword,
			@QueryParam("callback") String callback,
			@QueryParam("type") String type) {
		
		// The password itself is never written to the log
		logger.info(String.format(MessageStrings.get(""), deviceGroupName, authUser,
				"***"));
		List<Variant> variants = new ArrayList<Variant>();
		Variant jsonVariant = new Variant(
				MediaType.APPLICATION_JSON_TYPE, null, null);
		// When type equals a fixed message string, only JSON is offered. Otherwise JSON and HTML
		// are both offered and the Accept header decides.
		if (type != null && MessageStrings.get("").equals(type)){
			variants.add(jsonVariant);
		}else{
			variants.add(jsonVariant);
			variants.add(new Variant(
					MediaType.TEXT_HTML_TYPE, null, null));
		}
		// selectVariant gives null when nothing in Accept matches. Like an HTML match, that falls
		// through to tab-separated output.
		Variant variant = request.selectVariant(variants);
		
		DeviceSearchStreamingOutput streamingOutput = null;
		  if (variant != null && variant.getMediaType().equals(MediaType.APPLICATION_JSON_TYPE)){
			  // The callback is echoed unescaped into the response, so one that is not a dotted
			  // identifier path is refused with 400 before any authentication.
			  if (callback != null && !JSONP_CALLBACK_PATTERN.matcher(callback).matches()) {
				  return Response.status(Response.Status.BAD_REQUEST).build();
			  }
			  JSONOutput jsonStreamingOutput = new JSONOutput();
			  jsonStreamingOutput.callback = callback;
			  streamingOutput = jsonStreamingOutput;
		  }else{
			  // Fall back to tab-separated output
			  variant = new Variant(new MediaType( MessageStrings.get(""),  MessageStrings.get("")),
					  null, null);
			  streamingOutput  = new TSVOutput();
		  }
		try {
			// The header credentials are loaded into the Seam Identity so the event-scoped
			// AuthenticatorAction can check them. The User component is read only after
			// authentication succeeds.
			Identity identity = (Identity) Component.getInstance(Identity.class);
			identity.setPassword(authPassword);
			identity.setUsername(authUser);
			AuthenticatorAction auth = (AuthenticatorAction) Component.getInstance(MessageStrings.get(""), ScopeType.EVENT);
			if (auth.authenticate()) {				
				Principal p = new SimplePrincipal(authUser);
				// Registers authUser as an externally authenticated principal on the identity.
				identity.acceptExternallyAuthenticatedPrincipal(p);
				User user = (User) Component.getInstance(MessageStrings.get(""));		
				   
				String tableStateString = ServiceRegistry.getUserSettingsService()
						  .getPreference(user, UserPreferencesKey.DEVICE_TABLE_STATE);
				  
				// Columns follow the user's saved device table state, or a default when none is
				// saved, with MC_STATUS inserted as the first column.
				TableState tableState = TableState.getTableStateOrDefault(tableStateString);
				String [] devicesTableColumnsOrder =  tableState.getColumnsOrder();
				List<Attribute> attributes = DevicesAction.getAttributeList(devicesTableColumnsOrder);
				attributes.add(0, DeviceField.MC_STATUS);
				
				DeviceGroup deviceGroup = ServiceRegistry.getDeviceGroupService().findDeviceGroupByName(deviceGroupName);
				// An unknown group name becomes an exception, which the outer catch turns into the
				// format's error response.
				if (deviceGroup == null){
					throw new Exception(MessageStrings.get(""));
				}
				UserSettings userSettingsComp = new UserSettings(user);
				
				SortField [] sortByFields = null;
				// Without a saved sort order, sortBy stays null and is passed to the search as
				// null.
				String deviceTableSortOrder =userSettingsComp.getDeviceTableSortOrder();
				if (deviceTableSortOrder != null){
					sortByFields = TableState.fromSortOrderString(deviceTableSortOrder);
				}

				try {
					streamingOutput.filter = DevicesAction.getDeviceGroupSearchCriteria(deviceGroup);
					streamingOutput.resultAttributeList = attributes;
					streamingOutput.sortBy = sortByFields;
	        		// Only the prepared output is returned here. The search runs when the
	        		// container calls write, so failures there are not caught by this method.
	        		return Response.ok(streamingOutput).type(variant.getMediaType()).build();
				}catch(Exception e){
					logger.error(MessageStrings.get(""),e);
					throw new Exception(MessageStrings.get("")+e.getMessage(), e);
				}
			}else{
				throw new Exception(MessageStrings.get(""));
			}
						
		} catch (Exception e) {
			try {
				// The error is rendered in the negotiated format. If that fails, a bare 500 is
				// returned.
				return streamingOutput.errorResponse(e.getMessage());
			} catch (Exception e1) {
				return Response.serverError().build();
			}
		}
	}
	
	private static final Logger logger = LoggerFactory
			.getLogger(DeviceGroupResource.class);

	/**
	 * Accepts identifiers of letters, digits, underscore or dollar that do not start with a digit,
	 * optionally joined by dots. For example cb, $.x and app.onData match, while cb(1) and 1cb do
	 * not.
	 */
	private static final Pattern JSONP_CALLBACK_PATTERN = Pattern
			.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");
}
