/*
 * Logs each javax.print job event at debug level with the job sequence and name, and records in
 * sucesso whether the latest event was positive. Completion, no-more-events and
 * data-transfer-completed set it to true; attention, failure and cancellation set it to false.
 */
package br.com.ixvarix.printerproxy.user.backend;

import io.vertx.core.eventbus.EventBus;

import javax.print.event.PrintJobEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Print job listener that logs the events of a printing job.
 */
public class PrintJobListener implements javax.print.event.PrintJobListener {

    private final static Logger logger = LoggerFactory.getLogger(PrintJobListener.class);

    /**
     * The three placeholders take the job sequence, the job name and the event label, in that
     * order.
     */
    private static final String DEBUG_MSG = "Job #{} '{}' - {}";

    private EventBus eventBus;

    private String jobSeq;

    private String jobName;

    /** Last event is positive */
    private boolean sucesso = false;

    public PrintJobListener(EventBus eventBus, String jobSeq, String jobName) {
        this.eventBus = eventBus;
        this.jobSeq = jobSeq;
        this.jobName = jobName;
    }

    @Override
    public void printJobRequiresAttention(PrintJobEvent pje) {
        sucesso = false;
        logger.debug(DEBUG_MSG, jobSeq, jobName, "JobRequiresAttention");
    }

    @Override
    public void printJobNoMoreEvents(PrintJobEvent pje) {
        sucesso = true;
        logger.debug(DEBUG_MSG, jobSeq, jobName, "JobNoMoreEvents");
    }

    @Override
    public void printJobFailed(PrintJobEvent pje) {
        sucesso = false;
        logger.debug(DEBUG_MSG, jobSeq, jobName, "JobFailed");
    }

    @Override
    public void printJobCompleted(PrintJobEvent pje) {
        sucesso = true;
        logger.debug(DEBUG_MSG, jobSeq, jobName, "JobCompleted");
    }

    @Override
    public void printJobCanceled(PrintJobEvent pje) {
        sucesso = false;
        logger.debug(DEBUG_MSG, jobSeq, jobName, "JobCanceled");
    }

    @Override
    public void printDataTransferCompleted(PrintJobEvent pje) {
        sucesso = true;
        logger.debug(DEBUG_MSG, jobSeq, jobName, "DataTransferCompleted");
    }

}
