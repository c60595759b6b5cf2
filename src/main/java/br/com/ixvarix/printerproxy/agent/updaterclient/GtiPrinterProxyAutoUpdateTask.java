/*
 * Runs an update check for each OS user directory whose installation has a non-blank tenant id,
 * setting up the GtiUpdate singleton with that installation's ids before calling the inherited
 * run. Every offered version is accepted for download. The first download sets agendada, so later
 * user directories are skipped, and schedules an UpdateExecutor to run once after 5000 ms through
 * TimerService.
 */
package br.com.ixvarix.printerproxy.agent.updaterclient;

import br.com.ixvarix.printerproxy.agent.TimerService;
import br.com.ixvarix.printerproxy.agent.jobs.JobUtils;
import br.com.ixvarix.printerproxy.config.InstallationInfo;
import br.com.ixvarix.update.GtiUpdate;
import br.com.ixvarix.update.GtiUpdateTask;
import br.com.ixvarix.update.GtiUpdateVersaoInfo;

import com.obadaro.jinah.common.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtiPrinterProxyAutoUpdateTask extends GtiUpdateTask {

	private static final Logger logger = LoggerFactory.getLogger(GtiPrinterProxyAutoUpdateTask.class);
	
	/**
	 * Set only by onVersaoBaixada and never reset, so once a download happens every later user
	 * directory is skipped, including on any later run of this same instance.
	 */
	private boolean agendada = false;
	
	@Override
	public void run() {
		logger.info("Iniciando " + getClass().getSimpleName());
		logger.debug("Tentará achar instalação para cada um dos usuários do sistema operacional: {}", Arrays.toString( JobUtils.listUsersDirs().toArray()));
		JobUtils.listUsersDirs().forEach(userDir -> {
			if (agendada) {
				logger.info("O update já foi previamente agendado.");
				// Returning from the lambda skips only this directory; forEach still visits the
				// rest, and each one logs this message.
				return;
			}
			
			InstallationInfo installationInfo = JobUtils.getInstallationInfoFromUserDir(userDir);
			if (installationInfo!=null && Strings.isNotBlank(installationInfo.getTenantId())) {
				logger.info("Procurando update para installationId='{}' e tenantId='{}'", installationInfo.getInstallId(), installationInfo.getTenantId());
				GtiUpdate.instance().setup(
						"<APP_ID>", 
						"@app_version@", 
						installationInfo.getTenantId(),
						installationInfo.getInstallId());
				
				super.run();
			}
		});
	}
	
	@Override
	protected boolean devoBaixarVersao(GtiUpdateVersaoInfo versao) {
		return true;
	}
	
	@Override
	protected boolean onVersaoBaixada(GtiUpdateVersaoInfo versao, File file) {
		
		agendada = true;
		TimerService.instance().agendarExecucaoUnica(new TimerTask() {

			@Override
			public void run() {
				new UpdateExecutor(versao, file).update(); 
			}
				
		}, 5000);
		
		return true;
	}
	
}
