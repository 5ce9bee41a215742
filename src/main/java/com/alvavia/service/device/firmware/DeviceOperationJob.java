/*
 * Runs one device operation as a job and tracks its status, progress and message for listeners.
 * run marks the job IN_PROGRESS, then calls either a simulated 100-step operation, when the system
 * settings ask for mock operations, or the subclass's performOperation. Status becomes COMPLETED
 * unless fail set FAILED first, and a thrown exception becomes a FAILED status with an UNKNOWN
 * event. Listeners are notified on each progress or message change and once more at the end, after
 * which they are released.
 */
package com.alvavia.service.device.firmware;

import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.system.SystemSettings;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class DeviceOperationJob implements DeviceOperation, Job {
  private static LogProvider log = Logging.getLogProvider(DeviceOperationJob.class);

  /**
   * Starts as PENDING and is changed only by run and fail.
   */
  private TaskStatus status = TaskStatus.PENDING;
  private Device device;
  private int progress = 0;
  private String message;
  /**
   * A set, so a listener added twice is notified once; emptied when run ends.
   */
  private Set<DeviceOperationProgressListener> progressListeners = new HashSet<DeviceOperationProgressListener>();

  @PersistenceContext
  protected EntityManager entityManager;

  @Autowired(required = true)
  protected SystemSettings systemSettings;

    /**
     * Get the status of this task.
     * 
     * @return the status of this task.
     */
    public final TaskStatus getStatus() {
        return status;
    }

  @Override
  public ConcurrencyMode getConcurrencyMode() {
      return ConcurrencyMode.UNBOUNDED;
  }

  public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Returns the current progress.
     * 
     * @return the progress last set by {@link #setProgress(int, String)}
     */
    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public Device getDevice() {
        return device;
    }

    private void notifyListeners() {
      for (DeviceOperationProgressListener listener : progressListeners) {
            listener.onChange(this);
        }
    }

    protected abstract void performOperation() throws Exception;

    /**
     * Sets FAILED without notifying listeners; run's finally block does that, and its COMPLETED
     * step then leaves FAILED in place.
     */
    protected void fail(EventType eventType, String msg, Exception exe) {
        log.debug(String.format(unnamed.a.a(""), getDevice()), exe);
        this.status = TaskStatus.FAILED;
        this.message = msg;
        ServiceRegistry.getEventLogService().recordEvent(eventType, msg, exe, Device.findDeviceById(entityManager, this.device.getId()));
    }

    /**
     * Steps 0 to 99, with step 0 stored as 1 by setProgress; each step sleeps 1 s plus
     * setProgress's 100 ms, so the whole run takes about 110 s.
     */
    private final void runMockOperation() throws Exception {
        for (int i = 0; i < 100; i++) {
            setProgress(i, unnamed.a.a(""));
            log.info(String.format(unnamed.a.a(""), getDevice(), i, 100));
            Thread.sleep(1000);
        }
      reportEvent(EventType.DEVICE_PROVISIONING_SUCCESS, unnamed.a.a("") + getDevice().getHostname());
    }

  protected void reportEvent(EventType eventType, String msg) {
          log.info(String.format(unnamed.a.a(""), this.device, eventType, msg));
  	this.message = msg;
    notifyListeners();
    ServiceRegistry.getEventLogService().recordEvent(eventType, msg, Device.findDeviceById(this.entityManager, this.device.getId()));
  }

  @Override
    public String getMessage() {
        return message;
    }

    /**
     * Clamps to at least 1, so setProgress(0, m) stores 1. Listeners are notified only if progress
     * or message differ, and message must not be null because equals is called on it. Each real
     * change pauses the thread about 100 ms, and an interrupt during that pause is swallowed.
     */
    protected void setProgress(int progress, String message) {
        progress = Math.max(1, progress);
        if ((progress != this.progress) || (!message.equals(this.message))) {
            this.progress = progress;
            this.message = message;
            notifyListeners();
            Thread.yield();
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                //ignore
            }
        }
    }

    public final void run() {
        try {
            status = TaskStatus.IN_PROGRESS;
            if (systemSettings.isMockDeviceOperations()) {
              runMockOperation();
            }
            else {
                performOperation();
            }
            // A subclass that called fail without throwing keeps its FAILED status.
            if (status == TaskStatus.IN_PROGRESS) {
                status = TaskStatus.COMPLETED;
            }
        }
        catch (Exception e) {
          fail(EventType.UNKNOWN, unnamed.a.a("") + e.getMessage(), e);
        }
        finally {
            // A final notification reports the end state, then clearing drops all listeners; later
            // additions are refused by the status check below.
            notifyListeners();
            progressListeners.clear();
        }
    }

  @Override
  public void addProgressListener(DeviceOperation.DeviceOperationProgressListener listener) {
        // Listeners added after the job has finished are dropped silently.
        if (TaskStatus.COMPLETED == this.status || TaskStatus.FAILED == this.status) {
            return;
        }
        this.progressListeners.add(listener);
    }

}
