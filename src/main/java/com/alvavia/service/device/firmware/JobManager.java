package com.alvavia.service.device.firmware;

import com.alvavia.service.device.task.AbstractJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.config.java.context.TypeSafeBeanFactoryUtils;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
*
* The JobManager is used to create, schedule and execute jobs concurrently, each in its own transaction. 
* Jobs may be a Runnable or {@link AbstractJob}. The JobManager is declared as a Spring service.
*/
@SuppressWarnings("serial")
public class JobManager implements BeanFactoryAware {
 
 private static final Logger log = Logger.getLogger(JobManager.class);
 /** Instance of empty string */
 public static final String EMPTY = "";
 /** Task executor that is not bounded */
 private final TaskExecutor asyncExecutor = new SimpleAsyncTaskExecutor(EMPTY);
 private ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<String, Job>();
 private AtomicInteger runningCount = new AtomicInteger(0);
 private BeanFactory beanFactory;
 private final TransactionTemplate transactionTemplate;
private TaskExecutor executor;

 /**
 * Spring - use this constructor to get the TransactionTemplate
 * 
 * @param executor
 * @param transactionTemplate
 */
 public JobManager(TaskExecutor executor, TransactionTemplate transactionTemplate) {
  this.executor = executor;
  this.transactionTemplate = transactionTemplate;
 }

 /** {@inheritDoc} */
 @Override 
 public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
     this.beanFactory = beanFactory;
 }
 
 /**
  * Returns a list of all {@link Job jobs} of the specified type.
  * 
  * @param <T>
  *            the class of the {@link Job} to be returned. Must itself be a {@link Job} or an {@link AbstractJob}.
  * 
  * @param type
  *            the type of {@link Job} that the caller is interested in. This method uses
  *            {@link java.lang.Class#isAssignableFrom(Class)} so subclasses will also be returned.
  * 
  * @return a {@link List} of all jobs of the specified type, or an empty list if there are none.
  */
 @SuppressWarnings("unchecked")
 public <T> List<T> getJobsOfType(Class<T> type) {
  List<T> jobsOfType = new ArrayList<T>();
  for (Job job : jobs.values()) {
   if (type.isAssignableFrom(job.getClass())) {
    jobsOfType.add((T) job);
   }
  }
  return jobsOfType;
 }
 
 /**
  * Returns the number of {@link Job jobs} that are currently running.
  * 
  * @return the number of {@link Job jobs} that are currently running.
  */
 public int getRunningCount() {
  return runningCount.get();
    }

 /**
 * Adds a job to the manager and marks it ready to run as soon as a thread is available.
 * 
  * @param name
  *            a string that is used to identify the job.
 * @param job
  *            the {@link Job} instance to be run.
 * 
  * @throws DuplicateJobInstanceException
  *             if a job with the specified name already exists.
 */
 public void addJob(String name, Job job) {
  Job existingJob;
  if ((existingJob = jobs.putIfAbsent(name, job)) != null) {
   //If there is already a job with the same name, but this job has finished
   //then allow the replace of this completed job with a newly created job with the same name
   boolean jobReplaced = false;
   if ((existingJob.getStatus() == Job.TaskStatus.COMPLETED) || (existingJob.getStatus() == Job.TaskStatus.FAILED)) {
    jobReplaced = jobs.replace(name, existingJob, job);
   }
   if (!jobReplaced) {
    throw new DuplicateJobInstanceException(String.format(unnamed.a.a(""), name, existingJob));
   }
  }
  if (Job.ConcurrencyMode.UNBOUNDED.equals(job.getConcurrencyMode())) {
      asyncExecutor.execute(new JobWrapper(name));
  } else {
   executor.execute(new JobWrapper(name));
  }     
 }

 /**
  * Returns job with specified name
  * 
  * @param name job name
  * @return job with specified name, or null if job with specified name does not exist 
  */
 public Runnable getJob(String name) {
  return jobs.get(name);
 }
 
 /**
  * Returns all {@link Job#toString()} for all registered jobs.
  * @return all {@link Job#toString()} for all registered jobs.
  */
 public List<String> getJobDescriptions() {
     Collection<Job> values = this.jobs.values();
     List<String> list = new ArrayList<String>(values.size());
     
     for (Job job : values) {
         list.add(job.toString());
    }
    
     return list;
 }
 
 public void setExecutor(TaskExecutor executor) {
  this.executor = executor;
 }
 
 /**
  * Returns Spring bean of given class.
  * 
  * @param <T>
  *            The class of the bean to return.
  * 
  * @param requiredType
  *            The class of the bean to return.
  * 
  * @return The Spring bean of the requested class.
  */
 public <T> T getBean(Class<T> requiredType) {
  if (beanFactory == null) {
         throw new IllegalStateException(unnamed.a.a(""));
     }
  return TypeSafeBeanFactoryUtils.getBean((ListableBeanFactory) beanFactory, requiredType);
 }

 /**
 * Thrown if an attempt is made to add a {@link Job} with a duplicate name (see
 * {@link JobManager#addJob(String, Job)}).
 */
 public class DuplicateJobInstanceException extends TaskRejectedException {
  private static final long serialVersionUID = 1L;

  public DuplicateJobInstanceException(String task) {
   super(task);
  }
 }

 private class JobWrapper implements Runnable, TransactionCallback {
  final String jobName;
  Job job = null;

  @Override
  public void run() {
   job = jobs.get(jobName);
   if (job == null) {
    throw new IllegalStateException(String.format(unnamed.a.a(""), jobName));
   }
   try {
    runningCount.incrementAndGet();
    transactionTemplate.execute(this);
   }
   catch (Throwable t) {
    log.error(unnamed.a.a("") + job, t);
   }
   finally {
    runningCount.decrementAndGet();
    jobs.remove(jobName, job);
   }
  }

  public JobWrapper(String jobName) {
   this.jobName = jobName;
  }

  @Override
  public Object doInTransaction(TransactionStatus transactionStatus) {
   job.run();
   return null;
  }
 }
 
}
