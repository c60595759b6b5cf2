package br.com.ixvarix.smart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * API de acesso do cliente ao serviço smart.
 * Esta API pode ser usada por implementações de GtiSmartTask
 * 
 * @see br.com.ixvarix.smart.GtiSmartTask
 * @see br.com.ixvarix.smart.GtiSmartClient
 * @see br.com.ixvarix.smart.CoisaMetadata
 */
public enum GtiSmart {
	/**
	 * Enum singleton: one JVM-wide instance, so the configured task class is shared by every
	 * caller of instance().
	 */
	INSTANCE;
	private static final Logger log = LoggerFactory.getLogger(GtiSmart.class);

	/**
	 * Holds the task class, not an instance; coletar() creates a fresh task each time, so no state
	 * carries over between collections.
	 */
	private Class<? extends GtiSmartTask> smartTaskImpl;

	public static GtiSmart instance() {
		return INSTANCE;
	}

	/**
	 * Replaces any earlier class; until this runs with a non-null class, coletar() only logs an
	 * error.
	 */
	public void setup(Class<? extends GtiSmartTask> gtiSmartTaskImplClass) {
		this.smartTaskImpl = gtiSmartTaskImplClass;
	}

	/**
	 * Cria uma instância de CoisaMetadata com a taxonomia informada.
	 * @param classe Classe da coisa
	 * @param categoria Categoria da coisa
	 * @param tipo Tipo da coisa
	 * @param subtipo Subtipo da coisa
	 * @return metadado com a taxonomia preenchida
	 */
	public CoisaMetadata build(String classe, String categoria, String tipo, String subtipo) {
		CoisaMetadata meta = new CoisaMetadata();
		meta.setTaxonomy(new CoisaMetadata.Taxonomia(classe, categoria, tipo, subtipo));
		return meta;
	}
	
	/**
	 * Aciona uma coleta assíncrona, executando a implementação de GtiSmartTask
	 * configurada em uma nova thread.
	 * O agendamento das coletas fica a cargo da aplicação cliente.
	 * Exemplo:
	 * <pre><code>
	   new Timer().scheduleAtFixedRate(new TimerTask() {
		   public void run() {
			   GtiSmart.instance().coletar();
		   }
	   }, 0, 1000*60*60*24 );
	 </code></pre>
	   Isso dispara indefinidamente uma coleta, uma a cada 24 horas.
	 */
	public void coletar() {
		// Not configured: logs and returns instead of throwing, so a scheduler calling this keeps
		// running.
		if (smartTaskImpl == null) {
			log.error("Implementação de GtiSmartTask não configurada.");
			return;
		}
		try {
			// Needs an accessible no-arg constructor; failures are logged here rather than
			// propagated.
			GtiSmartTask task = smartTaskImpl.newInstance();
			// Each call starts its own thread and returns at once, so overlapping calls can run
			// collections concurrently.
			new Thread(task, "GtiSmartTask-now").start();
		} catch (InstantiationException | IllegalAccessException e) {
			log.error("Erro ao instanciar implementação de GtiSmartTask", e);
		}
	}
}
