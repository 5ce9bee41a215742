/*
 * Backs a session-scoped, login-restricted page that searches the event log, pages through the
 * results and exports them as tab-separated text. Form setters fill the search fields, and
 * search() or showRecentEntries() turns them into the shared criteria object crit and replaces the
 * data model. The data model's getList and getCount query the event log service with that same
 * crit when the table asks for data. created() calls showRecentEntries(), so the first view lists
 * events under empty criteria, and download() streams up to 60000 matching rows straight into the
 * HTTP response.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.ui.datamodel.BaseExtendedDataModel;
import com.alvavia.report.export.ColumnType;
import com.alvavia.report.export.ReportData;
import com.alvavia.report.export.TabSeparatedWriter;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.eventlog.EventLogService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.log.Log;

import unnamed.MessageStrings;

@Name("searchsystemlog")
@Scope(ScopeType.SESSION)
@Restrict("#{identity.loggedIn}")
public class SearchSystemLogBean {
  
  private String criteriaValue;
  
  private Date endDate;
  
  private Date startDate;
  
  private String macAddress; 
  
  /**
   * A fixed list of two message strings offered as choices for the criteria field.
   */
  private List<String> criteriaSuggestions = Arrays.asList(MessageStrings.get(""),  //$NON-NLS-1$
	      MessageStrings.get("")); //$NON-NLS-1$
  
  /**
   * Holds every EventType constant in declaration order, for the event-type selector.
   */
  private List<EventType> eventTypeSuggestions = Arrays.asList(EventLog.EventType.values());
  
  private EventType eventType;
  
  private String userName;
  
  private String resultLabel;

  /**
   * Shared by the inner data model and by generateTSV. It is rebuilt by search() and
   * showRecentEntries() and read again on every later query.
   */
  private EventLogService.EventLogSearchCriteria crit;
  
  private String criteriaExpr;
  
  /**
   * Replaced by search(), showRecentEntries() and userRowsPerPage() whenever the result table must
   * be rebuilt.
   */
  AccessExtendedDataModel accessExtendedDataModel = null;
  
  boolean searchInProgress = false;
  
  /**
   * Data Table scroller
   */
  int rowsPerPage = 15;
  int scrollerPage;
  
  /**
   * Holds the last count computed by the data model's getCount(), and stays 0 until that method
   * first runs.
   */
  private Long totalCount = new Long(0);
  
  @Logger
  private static Log log;
  
  public SearchSystemLogBean() {
    resultLabel = ""; //$NON-NLS-1$
  }
  
  /**
   * Setter for rows per page
   * @param rowsPerPage
   */
  public void setRowsPerPage(int rowsPerPage) {
    this.rowsPerPage = rowsPerPage; 
  }
  
  public void setEventType(EventType eventType) {
    this.eventType = eventType;
  }
  
  
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }
  
  public String getResultLabel() {
    return resultLabel;
  }
  
  
  public EventType getEventType() {
    return eventType;
  }
  
  @Destroy
  public void destroyed() {
    log.info(MessageStrings.get("")); //$NON-NLS-1$
  }
  
  
  public Long getTotalCount() {
    return totalCount;
  }
  
  public String getCriteriaExpr() {
    return criteriaExpr;
  }
  

  public String getCriteriaValue() {
    return criteriaValue;
  }
 
  /**
   * Download file to desktop
   * @return
   * @throws IOException
   */
  public String download() throws IOException
  {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
    response.setHeader(MessageStrings.get(""), MessageStrings.get(""));
    response.setDateHeader(MessageStrings.get(""),0L);
    response.setContentType(MessageStrings.get(""));
    response.setHeader(MessageStrings.get(""),MessageStrings.get(""));
    OutputStream out = response.getOutputStream();
    generateTSV(out) ;
    // responseComplete() tells JSF that the response is already written, so it skips rendering a
    // view after the streamed TSV.
    facesContext.responseComplete();
    return null;
  }
  
  @Create
  public void created() {
    log.info(MessageStrings.get("")); //$NON-NLS-1$
    // Because this runs on creation, crit and the data model are set before the page first uses
    // the component.
    showRecentEntries();
  }
  
  /**
   * Clears every form field that feeds a criterion, so the recent-entries view shows blank inputs.
   */
  private void clearSearchFields() {
    setMacAddress(null);
    setCriteriaValue(null);
    setStartDate(null);
    setEndDate(null);
    setEventType(null);
    setUserName(null);
  }
  
  public String getMacAddress() {
    return macAddress;
  }
  
  /**
   * Returning null keeps JSF on the current view.
   */
  public String setRowCountAction() {
    return null;
  }
    
  /**
   * Writes a six-column header, then one row per event from a new search with the current crit,
   * from offset 0 and capped at 60000 results. The fields array must follow metaDataList: 0 event
   * type, 1 created time, 2 hardware address, 3 IP address, 4 hostname, 5 message.
   */
  private void generateTSV(OutputStream out) throws IOException {
    List<ReportData.ExportMetaData> metaDataList  = new ArrayList<ReportData.ExportMetaData>();
    metaDataList.add(new ReportData.ExportMetaData(MessageStrings.get(""), ColumnType.STRING)); //$NON-NLS-1$
    metaDataList.add(new ReportData.ExportMetaData(MessageStrings.get(""),ColumnType.DATE)); //$NON-NLS-1$
    metaDataList.add(new ReportData.ExportMetaData(MessageStrings.get(""), ColumnType.STRING)); //$NON-NLS-1$
    metaDataList.add(new ReportData.ExportMetaData(MessageStrings.get("") ,ColumnType.STRING)); //$NON-NLS-1$
    metaDataList.add(new ReportData.ExportMetaData(MessageStrings.get(""),ColumnType.STRING)); //$NON-NLS-1$
    metaDataList.add(new ReportData.ExportMetaData(MessageStrings.get(""),ColumnType.STRING)); //$NON-NLS-1$
    TabSeparatedWriter tsw = new TabSeparatedWriter();
    tsw.writeHeader(metaDataList, out);
    for(EventLog event : ServiceRegistry.getEventLogService().searchEvents(crit, 0, 60000)){
      Object[] fields = new Object[metaDataList.size()];
      fields[0] = event.getEventType().toString();
      fields[1] = event.getCreatedTime();
      // For an event without a device, columns 2 to 4 stay null in the row.
      if(event.getDevice()!=null){
        fields[2] = event.getDevice().getHwaddr();
        fields[3] = event.getDevice().getIpaddr();
        fields[4] = event.getDevice().getHostname();
      }
      fields[5] = event.getMessage();
      tsw.writeRow(fields, metaDataList, out);
    }
  }
   

  
  public void setTotalCount(Long totalCount) {
    this.totalCount = totalCount;
  }
  
  public Date getEndDate() {
    return endDate;
  }
  
  public Date getStartDate() {
    return startDate;
  }
  

  /**
   * Getter for rows per page
   * @return
   */
  public int getRowsPerPage() {
    return this.rowsPerPage;
  }
  
  public int getScrollerPage() {
    return scrollerPage;
  }
  
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
  
  /**
   * Setter for current scroller page
   */
  public void setScrollerPage(int scrollerPage) {
    this.scrollerPage = scrollerPage;
  }
  
  
  /**
   * Action event responsible for creation or refresh of data model
   * @return
   */
  public String userRowsPerPage() {
    // Only the model instance changes here; crit keeps the last search, so the table queries the
    // same criteria again.
    accessExtendedDataModel=new AccessExtendedDataModel();
    return null;
  }
  
  public String getUserName() {
    return userName;
  }
  
  /**
   * Searches the event log according to the input criteria
   * @return
   */
  public String search() {
    log.info(MessageStrings.get("")); //$NON-NLS-1$
    
    searchInProgress=true;
    crit = new EventLogService.EventLogSearchCriteria();
   
    // A MAC address or message filter that is blank after trimming leaves the criterion null; any
    // other value is stored untrimmed. For example, "  " gives null and " ab " is stored as " ab
    // ".
    if(getMacAddress()!=null)
      crit.deviceName = getMacAddress().trim().length() != 0 ?  getMacAddress() : null;
    // Dates, event type and user name are copied as entered, including null.
    crit.fromDate = getStartDate();
    crit.toDate = getEndDate();
    if(getCriteriaValue()!=null)
      crit.messageFilter = getCriteriaValue().trim().length() != 0 ?  getCriteriaValue() : null;
    crit.eventType = getEventType();
    crit.description = getUserName();
    
    accessExtendedDataModel=new AccessExtendedDataModel();
    
    setResultLabel(MessageStrings.get(""));
    
    return null;
  }


  public void setCriteriaValue(String criteriaValue) {
    this.criteriaValue = criteriaValue;
  }
  
  public String showRecentEntries() {
	  clearSearchFields();
	  log.info(MessageStrings.get("")); //$NON-NLS-1$
    // A fresh criteria object with none of the form's fields applied.
    crit = new EventLogService.EventLogSearchCriteria();
    accessExtendedDataModel = new AccessExtendedDataModel();
    // A blank label here sets the default listing apart from search(), which sets a message
    // string.
    setResultLabel(""); //$NON-NLS-1$
    return null;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }
  
    
  public void setUserName(String userName) {
    this.userName = userName;
  }
  
  public List<String> getCriteriaSuggestions() {
    return criteriaSuggestions;
  }
  
 
  public void setCriteriaExpr(String criteriaExpr) {
    this.criteriaExpr = criteriaExpr;
  }
  
  /**
   * Result Label
   * @param resultLabel
   */
  public void setResultLabel(String resultLabel) {
    this.resultLabel = resultLabel;
  }
  
  private void printSearchCriteria() {
	    
	  log.info(MessageStrings.get("") + getMacAddress()); //$NON-NLS-1$
    log.info(MessageStrings.get("") + getCriteriaValue()); //$NON-NLS-1$
    log.info(MessageStrings.get("") + getStartDate()); //$NON-NLS-1$
    log.info(MessageStrings.get("") + getEndDate()); //$NON-NLS-1$
    log.info(MessageStrings.get("") + getEventType()); //$NON-NLS-1$
  }
  
  public List<EventType> getEventTypeSuggestions() {
    return eventTypeSuggestions;
  }
  
  
  /**
   * Returns extended datamodel for 
   * search results
   * @return
   */
  public AccessExtendedDataModel getAccessExtendedDataModel() {
    return accessExtendedDataModel;
  }
  
  /**
   * Custom data model, responsible for dynamic
   * pagination.
   */
  public class AccessExtendedDataModel extends BaseExtendedDataModel<EventLog, Long> {
    
    public  AccessExtendedDataModel() {
    }

    /**
     * A method to retrieve data for display
     * @param firstResult - Startid
     * @param maxResults - Max records
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<EventLog> getList(Integer firstResult,Integer maxResults){
    	log.info(MessageStrings.get("") + firstResult + MessageStrings.get("") + maxResults); //$NON-NLS-1$ //$NON-NLS-2$
      // Each call runs a new query with the outer bean's current crit at the requested offset and
      // page size, and also keeps the rows in the inherited listRow.
      listRow = ServiceRegistry.getEventLogService().searchEvents(crit, firstResult, maxResults);
      if (listRow != null) {
    	  log.info(MessageStrings.get("") + listRow.size()); //$NON-NLS-1$
      }
      return listRow;
    } 
    
    /**
     * Retreives data model rowcount
     */
    @Override
    public Long getCount(){
      // Each call counts again against crit and also updates the outer totalCount that
      // getTotalCount() shows on the page.
      totalCount = new Long(ServiceRegistry.getEventLogService().countEvents(crit));
      log.info(MessageStrings.get("") + totalCount); //$NON-NLS-1$
      return totalCount;
    }
    
    /**
     * Lookup by id is not supported; always returns null.
     * @return
     * @param id
     */
    @Override
    public EventLog findById(Long id){
     return null;
    }
  }
}
