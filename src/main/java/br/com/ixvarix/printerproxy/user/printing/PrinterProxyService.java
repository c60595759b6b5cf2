/*
 * Sends text to local printers through the Java Print Service and lists the available printers
 * with extra details. print resolves a printer name through getService, encodes the data as UTF-8
 * bytes and submits one job, tracking its events with the inner PrnJobListener. printers walks
 * every lookup result, adds the driver model and location from Winspool on Windows, asks known
 * Zebra models for a serial number through the Zebra SDK, and returns the list sorted by name.
 * getService always calls invalidateServices first, while printers does so only when asked.
 */
package br.com.ixvarix.printerproxy.user.printing;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.config.PrinterInfo;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;
import br.com.ixvarix.printerproxy.util.GppUtils;

import com.obadaro.jinah.common.util.Strings;
import com.sun.jna.platform.win32.Winspool;
import com.sun.jna.platform.win32.WinspoolUtil;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.DriverPrinterConnection;
import com.zebra.sdk.comm.ResponseValidator;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterDriver;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterProxyService  {
	private static final Logger logger = LoggerFactory.getLogger(PrinterProxyService.class);

	/**
	 * Checks run in order: blank printer name, then blank data, then unknown printer, each raising
	 * a GppUserException with its own UserError, so an empty name is reported even when the data
	 * is also empty.
	 */
	public void print(String printOn, String title, String data, PrintJobListener listener) {
		if(Strings.isBlank(printOn)){
			throw new GppUserException(UserError.PRN_NOT_DEFINED);
		}
		if(Strings.isBlank(data)){
			throw new GppUserException(UserError.PRN_NO_DATA, title);
		}
		PrintService printService = getService(printOn);
		if(printService == null) {
			throw new GppUserException(UserError.PRN_NOT_EXISTS, printOn);
		}
		
		byte[] bytes = null;
		try {
			bytes=data.getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			throw new GppUserException(UserError.PRN_COMMAND_ERROR, "Encoding utf-8 not supported");
		}

		// criamos o documento de impressão
		SimpleDoc sd = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);

		// criamos o job de impressão e colocamos um listener para verificar o retorno da mesma
		DocPrintJob job = printService.createPrintJob();		
		// This listener records the last job event type so the catch block below can tell whether
		// the job already reported a failure.
		PrnJobListener jobListener = new PrnJobListener(title);
		job.addPrintJobListener(jobListener);
		
		// caso mais um listener seja informado, injetá-lo 
		if(listener != null) job.addPrintJobListener(listener);

		try {
			logger.debug("job.print! {}", title);
			// The title becomes the spooler job name, using the default locale.
			JobName jn = new JobName(title, Locale.getDefault());
			HashPrintRequestAttributeSet pr = new HashPrintRequestAttributeSet(jn);
			job.print(sd, pr);
		} catch (PrintException e) {
			logger.error("ERRO enviando impressão", e);
			// com listener externo, a falha do job já é notificada por ele
			if(listener == null || jobListener.reason != PrintJobEvent.JOB_FAILED) {
				throw new GppUserException(UserError.PRN_COMMAND_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Builds one PrinterInfo per print service returned by the lookup. A per-printer detail step
	 * that throws is logged at info level and leaves those fields unset, so one bad printer does
	 * not stop the listing.
	 */
	public static List<PrinterInfo> printers(boolean invalidateServices) {
		if(invalidateServices) {
			invalidateServices();
        }
		
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
		for(PrintService ps: services){
			final PrinterIsAcceptingJobs accepting = (PrinterIsAcceptingJobs) ps.getAttribute(PrinterIsAcceptingJobs.class);
			final QueuedJobCount jobs = (QueuedJobCount) ps.getAttribute(QueuedJobCount.class);
			final PrinterInfo pinfo = new PrinterInfo();
			pinfo.setName(ps.getName());

			try {
				// Winspool is read only on Windows. The driver name becomes the model, and
				// location and comment are joined as "location - comment"; for example, location
				// "Floor 2" with no comment gives "Floor 2 - ".
				if(GppUtils.IS_WINDOWS) {
					Winspool.PRINTER_INFO_2 ePS = WinspoolUtil.getPrinterInfo2(ps.getName());
					pinfo.setModel(ePS.pDriverName);
	
					if(ePS.pLocation != null || ePS.pComment != null){
						pinfo.setInfo((ePS.pLocation != null ? ePS.pLocation: "") + " - " + (ePS.pComment != null ? ePS.pComment: ""));
					}
					System.out.println("Modelo:" + pinfo.getModel());
				} else {
					logger.info("[WINSPOOL] Não conseguiu obter informações adicionais da impressora '{}' pelo Winspool (mas nem tentou pois o S.O. não é Windows)", ps.getName());
				}
			}catch(Throwable e){
				logger.info("[WINSPOOL] Não conseguiu obter informações adicionais da impressora '{}' pelo Winspool", ps.getName());
			}

			try {
				// A serial lookup runs only when the model contains one of these substrings; if
				// the Winspool step failed or was skipped, the model is null and no lookup is
				// tried.
				if(pinfo != null && pinfo.getModel() != null && (pinfo.getModel().contains("2844") || pinfo.getModel().contains("GC420t") || pinfo.getModel().contains("ZDesigner"))) {
					pinfo.setSerialNumber(getSerialNumber(ps));
					System.out.println(getSerialNumber(ps));
				} else {
					logger.info("[ZEBRA]    Não conseguiu obter informações adicionais da impressora '{}' pela API Zebra (mas nem tentou pois não é modelo Zebra conhecidos)", ps.getName());
				}
			}catch(Throwable e){
				logger.info("[ZEBRA]    Não conseguiu obter informações adicionais da impressora '{}' pela API Zebra", ps.getName());
			}

			// A missing attribute defaults to accepting jobs and to zero queued jobs.
			pinfo.setAcceptingJobs(accepting != null ? PrinterIsAcceptingJobs.ACCEPTING_JOBS.getValue() == accepting.getValue() : true);
			pinfo.setJobsInQueue(jobs != null ? jobs.getValue() : 0);

			printers.add(pinfo);
		}
		// Orders the list by printer name, ascending and case-sensitive.
		Collections.sort(printers, new Comparator<PrinterInfo>() {
			@Override
			public int compare(PrinterInfo o1, PrinterInfo o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return printers;
	}

	@Deprecated
	private static String getSerialNumberWithoutConnection(PrintService ps) {
		try {
			DiscoveredUsbPrinter[] printers = UsbDiscoverer.getZebraUsbPrinters();
			for(DiscoveredUsbPrinter p: printers) {
				final String serial = (String)p.getDiscoveryDataMap().get("SERIAL_NUMBER");
				if(serial != null && !"".equals(serial)) {
					return serial;
				}
			}
		}catch(Throwable e){
			logger.error("Erro ao recuperar informações de serial da impressora: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Finds the Zebra driver printer whose name equals the service name exactly, opens a driver
	 * connection, sends the query bytes and waits, with a 2000 ms initial timeout, until the reply
	 * contains SERIAL. Returns null when no driver printer matches or any step throws; the finally
	 * block closes an opened connection in either case.
	 */
	private static String getSerialNumber(PrintService ps) {
		DiscoveredPrinterDriver[] discoPrinters = null;
		Connection printerConnection = null;
		try {
			discoPrinters = UsbDiscoverer.getZebraDriverPrinters();
			for(DiscoveredPrinterDriver printer: discoPrinters) {
				if(printer.printerName.equals(ps.getName())) {
					printerConnection = new DriverPrinterConnection(printer.printerName);
					printerConnection.open();
					long inicio = System.currentTimeMillis();
					final String serial = new String(printerConnection.sendAndWaitForValidResponse("~HQSN".getBytes(), 2000, 0, new ResponseValidator() {
		                @Override
		                public boolean isResponseComplete(byte[] response) {
		                    return new String(response).contains("SERIAL");
		                }
		            }));
					logger.debug("demorou {} ms\n", (System.currentTimeMillis() - inicio));
					logger.debug("impressora '{}' possui serial '{}'", printer.printerName, serial);
					// The serial is the second line of the trimmed reply: "SERIAL
					// NUMBER\r\nABC123\r\n" splits into two parts and yields "ABC123". A one-line
					// reply throws an index error that the catch turns into a null result.
					return serial.trim().split("\r\n")[1].trim();
				}
			}
		}catch(Throwable e){
			logger.error("Erro ao recuperar informações de serial da impressora: {}", e.getMessage());
		} finally {
			if(printerConnection != null && printerConnection.isConnected()) {
				try { printerConnection.close(); } catch (ConnectionException e) {}
			}
		}
		return null;
	}

	/**
	 * Refreshes the services first, then returns the first service whose name matches exactly,
	 * case-sensitive; returns null for a blank name or when nothing matches.
	 */
	public static PrintService getService(final String impressora) {
		if(Strings.isBlank(impressora)) {
			return null;
		}

		invalidateServices();

		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for(PrintService ps: services){
			if(impressora.equals(ps.getName())) return ps;
		}

		return null;
	}

	/**
	 * Performs a fresh lookup of all print services, and on Windows returns right after that
	 * lookup.
	 */
	public static void invalidateServices() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		if(GppConstants.IS_WINDOWS) {
			return;
		}
		for(PrintService service: services){
		}
	}

	/**
	 * Every event overwrites both fields, so after the job they hold only the most recent event.
	 * sucesso is true for completed, no-more-events and data-transfer-completed, and false for
	 * attention, failure and cancel. reason stores the PrintJobEvent type constant.
	 */
	class PrnJobListener implements PrintJobListener {
		private static final String DEBUG_MSG = "PrnJobListener - Job '{}' - {}";
		private String jobName;
		boolean sucesso = false;
		/**
		 * Stays 0 until the first event arrives, and 0 differs from JOB_FAILED, so print rethrows
		 * when no event was delivered before the exception.
		 */
		int reason;
		
		public PrnJobListener(final String jobName){
			this.jobName = jobName;
		}
		
		@Override
		public void printJobRequiresAttention(PrintJobEvent pje) {
			sucesso = false;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobRequiresAttention");
		}
		
		@Override
		public void printJobNoMoreEvents(PrintJobEvent pje) {
			sucesso = true;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobNoMoreEvents");
		}
		
		@Override
		public void printJobFailed(PrintJobEvent pje) {
			sucesso = false;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobFailed");
		}
		
		@Override
		public void printJobCompleted(PrintJobEvent pje) {
			sucesso = true;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobCompleted");
		}
		
		@Override
		public void printJobCanceled(PrintJobEvent pje) {
			sucesso = false;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "JobCanceled");
		}
		
		@Override
		public void printDataTransferCompleted(PrintJobEvent pje) {
			sucesso = true;
			reason = pje.getPrintEventType();
			logger.debug(DEBUG_MSG, jobName, "DataTransferCompleted");
		}
	}
}
